/*
 * Plays a slideshow built from a list of clips through a PlaybackController and draws it with a
 * PlayerRenderer bound to the player mode's output surface. prepare sorts the clips into image,
 * video, two audio and text tracks, padding the audio tracks with silent clips. It then loads the
 * image clips on a single background thread and, on success, prepares the controller.
 * onRenderersBuilt, called back by the controller, hands the sorted lists to the compositor. The
 * preparing and prepared flags gate this flow: start, pause and seekTo throw until preparation
 * succeeds, and progress is polled on the main thread every 30 ms while playing.
 */
package com.galrono.glmovie.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.util.PlayerControl;
import com.galrono.common.util.AppUtils;
import com.galrono.common.widget.MediaControllerView;
import com.galrono.glmovie.PreviewImageManager;
import com.galrono.glmovie.exoplayer.PlaybackController;
import com.galrono.glmovie.exoplayer.clip.AudioClip;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.clip.PhotoClip;
import com.galrono.glmovie.exoplayer.clip.TextClip;
import com.galrono.glmovie.exoplayer.clip.VideoClip;
import com.galrono.glmovie.exoplayer.renderer.ScaleTypeConverter;
import com.galrono.glmovie.filter.FilterFactory;
import com.galrono.glmovie.filter.FilterInfo;
import com.galrono.pixgram.PGApp;
import com.vlog.makers.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 幻灯片播放器,设置媒体数据源后，可以通过prepare加载图片并直接生成合成器render播放
 */
public class SlideshowPlayer implements MediaControllerView.PlayerControl, PlaybackController.RendererBuildCallback {
    private static final String TAG = SlideshowPlayer.class.getSimpleName();

    /**
     * Per-type flags for whether a clip type is viewable and whether it becomes a renderer track;
     * AUDIO is neither, and OBSERVER is a renderer track that is not viewable.
     */
    public enum ClipType {
        VIDEO(true, true),
        IMAGE(true, true),
        TITLE(true, true),
        AUDIO(false, false),
        OBSERVER(false, true);

        ClipType(boolean viewable, boolean rendererTrack) {
            this.viewable = viewable;
            this.rendererTrack = rendererTrack;
        }

        private boolean viewable;
        private boolean rendererTrack;

        public boolean isViewable() {
            return viewable;
        }

        public boolean isRendererTrack() {
            return rendererTrack;
        }
    }

    public interface SlideshowView {
        void setSlideshowRenderer(GlRenderer renderer);

        void seekTo(long positionMs);

        void isPlaying();
    }

    public interface PrepareListener {
        void onPrepared(boolean success, String message);

        void onPrepareProgress(int percent);
    }

    public interface GlRenderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        boolean drawFrame(GL10 gl);

        void release();

        Bitmap getBitmap();
    }

    private Context context;
    private BaseSlideshowPlayer playerMode;
    private RendererBuilder compositor;

    /**
     * Bound to the main looper, so progress polling and its listener callbacks run on the UI
     * thread.
     */
    private volatile Handler handler = new Handler(Looper.getMainLooper());
    private SlideshowView view;
    private PlayerRenderer renderer;
    private PlaybackController exoPlayer;
    private PlayerControl mediaPlayer;
    /**
     * Single worker thread, so image loading for successive prepare calls runs one at a time.
     */
    private ExecutorService executor;

    /**
     * Set while the background load runs; a second prepare in that window is refused.
     */
    private boolean preparing = false;
    /**
     * True only after the images loaded and the controller was prepared; start, pause and seekTo
     * require it.
     */
    private boolean prepared = false;

    private List<Clip> clips;
    private List<Clip> imageClips;
    private List<Clip> videoClips;
    /**
     * Video clips interleaved with silent gaps, so this track spans the whole timeline alongside
     * the videos.
     */
    private List<Clip> audioClips1;
    /**
     * Standalone audio clips, rebuilt in sortClips with silent gaps so they cover the timeline.
     */
    private List<Clip> audioClips2;
    private List<Clip> textClips;
    /**
     * End of the latest clip in microseconds, computed by totalDurationUs.
     */
    private long durationUs;

    private TextOverlay watermark;
    private boolean watermarkEnabled;
    private FilterInfo filter;
    /**
     * 0 keeps every track, 1 drops the audio tracks, and 2 keeps only the audio tracks; applied in
     * sortClips.
     */
    private int trackType;

    private PlaybackListener listener;
    private MediaControllerView.ControllerListener statusListener;
    private final int updateIntervalMs = 30;

    public interface PlaybackListener {
        void onProgress(int quadPermils);

        void onError(Exception e);
    }

    public SlideshowPlayer(Context context,
                           BaseSlideshowPlayer playerMode,
                           TextOverlay watermark,
                           FilterInfo filter) {
        this.playerMode = playerMode;
        this.context = context;
        this.view = playerMode.getOutputSurface();
        // The enabled state is taken before the null fallback below, so a caller passing null gets
        // the app watermark loaded into the renderer but switched off.
        this.watermarkEnabled = watermark != null;
        if(watermark == null) {
            watermark = PlayerUtils.createAppWatermark(context);
        }
        this.watermark = watermark;
        // A null filter becomes the filter FilterFactory builds for the name "none".
        if(filter == null) {
            filter = FilterFactory.createFilter("none");
        }
        this.filter = filter;
        // initPlayer reads watermark, watermarkEnabled and filter, so they must be assigned first.
        initPlayer();
        trackType = 0;
    }

    public SlideshowPlayer(Context context, BaseSlideshowPlayer playerMode) {
        // Passes a non-null app watermark, so with this constructor the watermark starts enabled.
        this(context, playerMode, PlayerUtils.createAppWatermark(context), FilterFactory.createFilter("none"));
    }

    /**
     * Creates only the parts that are null, so it builds the player the first time and rebuilds
     * the controller and executor after release nulls them; the renderer and compositor survive
     * release and are reused.
     */
    private void initPlayer() {
        if (exoPlayer == null) {
            // 初始化ExoPlayer
            exoPlayer = new PlaybackController(this, 1000, 1000);
            exoPlayer.addListener(playbackListener);
            mediaPlayer = exoPlayer.getPlayerControl();
            prepared = false;
        }

        if (renderer == null) {
            // 初始化数据源渲染器
            renderer = new PlayerRenderer(context, playerMode);
            view.setSlideshowRenderer(renderer); // 绑定数据源渲染器和播放器画面呈现界面
            renderer.enableWatermark(watermarkEnabled, false);
            renderer.updateWatermark(watermark, false);
        }

        // Runs on every call to undo release, which turns playback off on the kept renderer.
        renderer.setPlaybackEnabled(true);
        renderer.setFilter(filter, false);

        if (compositor == null) {
            // 初始化合成器和数据源
            compositor = playerMode.createDataSourceFactory(context);
        }

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "PlayerBackgroundLoadingThread");
                }
            });
        }
    }

    /**
     * Same as the three-argument form with track mode 0, keeping every track.
     */
    public boolean prepare(List<Clip> clips, final PrepareListener listener) {
        return prepare(clips, listener, 0);
    }

    /**
     * Returns true only when loading has started; the outcome arrives later through
     * listener.onPrepared on the main thread. Returns false without calling the listener while a
     * load is already running, and false after reporting an error when the clip list is empty.
     */
    public boolean prepare(List<Clip> clips, final PrepareListener listener, int trackType) {
        AppUtils.Logger.debug(TAG, "prepareAsync");

        if (preparing) {
            AppUtils.Logger.debug(TAG, "prepareAsync, skip, already under preparing");
            return false;
        }

        // A prepared player is stopped and rewound so the new clips start from zero.
        if (prepared) {
            if (exoPlayer != null) {
                exoPlayer.stop();
                exoPlayer.seekTo(0L);
            }
            prepared = false;
        }

        initPlayer();

        // Must precede sortClips, which pads the audio tracks with silence up to durationUs; for
        // clips ending at 3 s and 5 s it is 5,000,000.
        durationUs = totalDurationUs(clips);

        // A copy, so later changes to the caller's list do not affect the sorted tracks.
        this.clips = new ArrayList<>(clips);
        this.trackType = trackType;
        if (clips == null || clips.isEmpty()) {
            if (listener != null) {
                listener.onPrepared(false, context.getString(R.string.error_message_no_source));
            }
            return false;
        }
        preparing = true;
        sortClips();

        // 在后台线程加载图片片段
        new AsyncTask<Object, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                // Runs on the executor thread; onProgressUpdate and onPostExecute run on the main
                // thread.
                return loadClips(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                finishPrepare(result);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                reportProgress(values);
            }

            @Override
            protected void onPreExecute() {
            }

            protected void reportProgress(Integer... progress) {
                if (listener != null) {
                    listener.onPrepareProgress(progress[0]);
                }
            }

            // The parameter is not read; the image list comes from the imageClips field filled by
            // sortClips. Progress from the player mode is forwarded through publishProgress to the
            // main thread.
            protected Boolean loadClips(Object[] clips) {
                // 加载图片片段
                boolean success = playerMode.loadImageClips(imageClips, new BaseSlideshowPlayer.ProgressListener() {
                    @Override
                    public void onProgress(int percent) {
                        publishProgress(percent);
                    }
                });
                return success;
            }

            protected void finishPrepare(Boolean success) {
                // The image memory cache is cleared whatever the outcome.
                Glide.get(PGApp.getInstance()).clearMemory(); // clear memory cache
                if (success) {
                    // applyVolumes returns false when release ran during loading, leaving the
                    // player unprepared.
                    prepared = applyVolumes();
                }
                preparing = false;
                if (listener != null) {
                    // 100 is always sent before onPrepared, even on failure.
                    listener.onPrepareProgress(100); // notify done
                    listener.onPrepared(prepared, "");
                }
            }
        }.executeOnExecutor(executor);

        return true;
    }

    /**
     * Tears down the controller and executor but keeps the renderer and compositor for a later
     * initPlayer. Executor shutdown lets a running load finish; its finishPrepare then finds no
     * controller and reports failure.
     */
    public void release() {
        if (renderer != null) {
            renderer.onExoRendererTrackDestroyed();
            renderer.setPlaybackEnabled(false);
        }

        if (exoPlayer != null) {
            exoPlayer.removeListener(playbackListener);
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
            mediaPlayer = null;
            prepared = false;
        }

        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        // Cleared so a later prepare is not refused while an abandoned load finishes.
        preparing = false;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isReady() {
        return isPrepared();
    }

    /**
     * Ends playback for good: progress stops and the controller is released. A later prepare
     * builds a new one.
     */
    public void stop() {
        cancelProgress();
        release();
    }

    public void stopPlayback() {
        stop();
    }

    /**
     * Frees image memory only while not prepared, so a ready slideshow keeps its caches.
     */
    public void trimMemory() {
        if(!isPrepared()) {
            Glide.get(context.getApplicationContext()).clearMemory();
            System.gc();
        }
    }

    public static void clearCaches() {
        // Clears the disk cache of preview images; static, so it needs no player instance.
        PreviewImageManager.getInstance(PGApp.getInstance()).clearDiskCache();
    }

    @Override
    public long getDuration() {
        // Microseconds: the largest clip end from the last prepare.
        return durationUs;
    }

    @Override
    public long getCurrentPosition() {
        // Zero once release has dropped the controller.
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void start() {
        if (!isPrepared()) {
            throw new IllegalStateException("Play error: the slideshow is not prepared");
        }
        if (null != mediaPlayer) {
            mediaPlayer.start();
        }
        // Starts the 30 ms progress polling, which stops by itself once the player is no longer
        // playing.
        scheduleProgress();
    }

    @Override
    public void pause() {
        if (!isPrepared()) {
            throw new IllegalStateException("Play error: the slideshow is not prepared");
        }
        if (null != mediaPlayer) {
            mediaPlayer.pause();
        }
        cancelProgress();
    }

    @Override
    public void seekTo(long msec) {
        if (!isPrepared()) {
            throw new IllegalStateException("Play error: the slideshow is not prepared");
        }
        if (null != mediaPlayer) {
            // The player control takes an int, so the long is narrowed.
            mediaPlayer.seekTo((int) msec);
        }
    }

    @Override
    public boolean isPlaying() {
        return null != mediaPlayer && mediaPlayer.isPlaying();
    }

    @Override
    public void setListener(MediaControllerView.ControllerListener listener) {
        statusListener = listener;
    }

    public void setWatermarkEnabled(boolean enabled) {
        this.watermarkEnabled = enabled;
        // renderer is created in the constructor and never cleared, so this call works after
        // release too.
        renderer.enableWatermark(enabled, true);
    }

    public void setWatermark(TextOverlay watermark) {
        this.watermark = watermark;
        // Enabled only for non-null, non-empty text; a null overlay disables the watermark.
        this.setWatermarkEnabled(watermark != null && watermark.text != null && !watermark.text.isEmpty());
        renderer.updateWatermark(watermark, true);
    }

    public TextOverlay getWatermark() {
        return this.watermark;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
        renderer.setFilter(filter, true);
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    // The slideshow plays once and stops at its end; the video trim screen asks for no looping.
    public void setLooping(boolean looping) {
    }

    /**
     * A null exception signals normal completion: the status listener gets onCompletion, but the
     * playback listener still gets onError with null, so it must accept null.
     */
    private void notifyError(Exception e) {
        if (listener != null) {
            listener.onError(e);
        }

        if (statusListener != null) {
            if (e == null) {
                statusListener.onCompletion();
            } else {
                statusListener.onError(e);
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Copied to a local so a concurrent setPlaybackListener cannot swap it between the
            // check and the call.
            PlaybackListener listener = SlideshowPlayer.this.listener;
            // With no listener, or after release has dropped the controller, the loop ends here.
            if (listener == null || mediaPlayer == null) {
                return;
            }

            long curTime = mediaPlayer.getCurrentPosition();
            // Rescheduling only while playing ends the loop on pause or at the end without an
            // explicit cancel.
            if (mediaPlayer.isPlaying()) {
                // Position scaled to 0..10000 of the player's own duration and capped there; 2,500
                // ms of 10,000 ms gives 2500.
                int progress = (int) Math.min((float) (10000 * curTime) / mediaPlayer.getDuration(), 10000);
                listener.onProgress(progress);
                scheduleProgress();
            }
        }
    };

    private void scheduleProgress() {
        handler.postDelayed(progressRunnable, updateIntervalMs);
    }

    private void cancelProgress() {
        handler.removeCallbacks(progressRunnable);
    }

    // last playback state reported by the player, -1 before the first report
    private int lastPlaybackState = -1;

    private PlaybackController.PlayerListener playbackListener = new PlaybackController.PlayerListener() {
        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState) {
            AppUtils.Logger.debugWithThread(TAG, String.format("onStateChanged, playWhenReady %s, playbackState %d", playWhenReady ? "true" : "false", playbackState));
            // Compared with the last report so that repeated ended reports act only once.
            final boolean stateChanged = lastPlaybackState != playbackState;
            lastPlaybackState = playbackState;
            switch (playbackState) {
                case 1: // idle
                    if (isPrepared()) {
                    }
                    break;
                case 5: // ended
                    if (stateChanged) {
                        // pause stops the player and the progress polling, then completion is
                        // reported through notifyError with null.
                        pause();
                        notifyError(null);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(Exception e) {
            notifyError(e);
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        }

    };

    /**
     * Splits clips by class; a clip of none of the four types is dropped. Gaps are added only when
     * a clip starts after the previous end, so clips are expected in timeline order and
     * overlapping clips get no gap.
     */
    private void sortClips() {
        imageClips = new ArrayList<>();
        videoClips = new ArrayList<>();
        audioClips1 = new ArrayList<>();
        audioClips2 = new ArrayList<>();
        textClips = new ArrayList<>();
        if (clips != null) {
            for (Clip clip : clips) {
                if (clip instanceof VideoClip) {
                    videoClips.add(clip);
                } else if (clip instanceof PhotoClip) {
                    imageClips.add(clip);
                } else if (clip instanceof AudioClip) {
                    audioClips2.add(clip);
                } else if (clip instanceof TextClip) {
                    textClips.add(clip);
                }
            }

            if (!videoClips.isEmpty()) {
                // split 音频
                long accessTime = 0;
                // For a video at 2 s lasting 3 s with durationUs 8 s: a silent gap from 0 to 2 s,
                // the video, then a gap from 5 to 8 s.
                for (Clip videoClip : videoClips) {
                    if (videoClip.getPlaybackPositionUs() > accessTime) {
                        audioClips1.add(createSilentGap(accessTime, videoClip.getPlaybackPositionUs() - accessTime));
                    }
                    // Each video is chained to a silent clip over the same span.
                    videoClip.setNextClip(createAudioPlaceholder(videoClip));
                    audioClips1.add(videoClip);
                    accessTime = videoClip.getPlaybackPositionUs() + videoClip.getDurationUs();
                }

                // Pads the end so the track reaches durationUs.
                if (accessTime < durationUs) {
                    audioClips1.add(createSilentGap(accessTime, durationUs - accessTime));
                }
            }

            if (!audioClips2.isEmpty()) {
                List<Clip> fullAudioClips = new ArrayList<>();
                long accessTime = 0;
                for (Clip clip : audioClips2) {
                    if (clip.getPlaybackPositionUs() > accessTime) {
                        fullAudioClips.add(createSilentGap(accessTime, clip.getPlaybackPositionUs() - accessTime));
                    }
                    fullAudioClips.add(clip);
                    accessTime = clip.getPlaybackPositionUs() + clip.getDurationUs();
                }

                if (accessTime < durationUs) {
                    fullAudioClips.add(createSilentGap(accessTime, durationUs - accessTime));
                }
                audioClips2 = fullAudioClips;
            }

            // Applied after padding, so mode 1 also discards the silent gaps.
            switch (trackType) {
                case 1: // drop the audio tracks
                    audioClips1.clear();
                    audioClips2.clear();
                    break;
                case 2: // keep only the audio tracks
                    videoClips.clear();
                    imageClips.clear();
                    textClips.clear();
                    break;
                default:
                    break;
            }
            dumpClips("imageClips", imageClips);
            dumpClips("videopClips", videoClips);
            dumpClips("audioClips1", audioClips1);
            dumpClips("audioClips2", audioClips2);
            dumpClips("textClips", textClips);
        }
    }

    /**
     * Prepares the controller and sets the volume of tracks 1 and 3 to 1; returns false if release
     * already dropped the controller.
     */
    private boolean applyVolumes() {
        if (exoPlayer == null) {
            return false;
        }

        exoPlayer.prepare();

        exoPlayer.setTrackVolume(1, 1);
        exoPlayer.setTrackVolume(3, 1);

        return true;
    }

    /**
     * Silent clip with the video clip's position and duration, using the same empty asset as the
     * gaps.
     */
    private AudioClip createAudioPlaceholder(Clip videoClip) {
        Uri audioSource = Uri.parse("file:///android_asset/music/audio_empty.m4a");
        return new AudioClip(videoClip.getPlaybackPositionUs(), 1, videoClip.getDurationUs(), videoClip.getPlaybackPositionUs(), audioSource);
    }

    /**
     * Plays the bundled empty audio asset over the given span to fill gaps in an audio track.
     */
    private AudioClip createSilentGap(long positionUs, long durationUs) {
        Uri audioSource = Uri.parse("file:///android_asset/music/audio_empty.m4a");
        return new AudioClip(positionUs, 1, durationUs, positionUs, audioSource);
    }

    /**
     * Timeline length is the latest clip end, not a sum: clips at 0 s for 3 s and at 1 s for 4 s
     * give 5 s. An empty list gives 0.
     */
    private long totalDurationUs(List<Clip> clips) {
        long totalDurationUs = 0;
        for (Clip clip : clips) {
            totalDurationUs = Math.max(totalDurationUs, clip.getPlaybackPositionUs() + clip.getDurationUs());
        }
        return totalDurationUs;
    }

    // ================================= PlaybackController.RendererBuildCallback methods

    @Override
    public void onRenderersBuilt(PlaybackController player) {
        // Uses the lists from the last sortClips and passes a null scale type when the player mode
        // has none. The renderer gets the player only after the compositor has built its tracks.
        compositor.buildRenderers(player, durationUs, videoClips, imageClips, audioClips1, audioClips2, textClips,
                playerMode.getScaleType() != null
                        ? ScaleTypeConverter.fromPlayerScaleType(playerMode.getScaleType())
                        : null);
        renderer.setExoPlayerRenderer(player);
    }

    @Override
    public void onRendererBuildingFailed() {
    }

    /**
     * Debug log of each clip's uri, seek start, position and duration in microseconds.
     */
    private void dumpClips(String name, List<Clip> clips) {
        AppUtils.Logger.debug(TAG, String.format("==== %s BEGIN ====", name));
        for (Clip clip : clips) {
            AppUtils.Logger.debug(TAG, String.format("clip: %s, seekStart %d , playbackPos %d, duration %d",
                clip.getUri() != null ? clip.getUri().toString() : "no uri", clip.getSeekStartTimeUs(), clip.getPlaybackPositionUs(), clip.getDurationUs()))
            ;
        }
        AppUtils.Logger.debug(TAG, String.format("==== %s END====", name));
    }

    /**
     * Warms the codec info cache for three video MIME types with secure decoders off; static and
     * independent of any player instance.
     */
    public static void disableSecureDecoders() {
        MediaCodecUtil.warmDecoderInfoCache("video/avc", false);
        MediaCodecUtil.warmDecoderInfoCache("video/3gpp", false);
        MediaCodecUtil.warmDecoderInfoCache("video/mp4v-es", false);
    }
}
