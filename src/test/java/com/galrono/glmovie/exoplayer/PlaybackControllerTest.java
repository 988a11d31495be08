package com.galrono.glmovie.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.galrono.glmovie.exoplayer.clip.AudioClip;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.clip.PhotoClip;
import com.galrono.glmovie.exoplayer.clip.VideoClip;
import com.galrono.glmovie.exoplayer.renderer.ClipTrackRenderer;
import com.galrono.glmovie.player.PlaybackRendererBuilder;
import com.galrono.glmovie.player.SlideshowPlayer;
import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.model.Roi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * PlaybackController as SlideshowPlayer drives it: renderers built by PlaybackRendererBuilder,
 * surfaces and clip listeners pushed, then played, sought and released. Time is Robolectric's
 * clock, moved forward in small steps; the player runs on its own playback thread. The video
 * and music clips open through Robolectric's MediaExtractor, which has no decoders for them, so
 * their renderers drop out and the photos and the clock play on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {

    private static final long CLIP_US = 500_000;

    private Context context;
    private PlaybackController controller;
    private final List<Clip> photoClips = new ArrayList<>();
    private final List<Clip> videoClips = new ArrayList<>();
    private final List<Clip> musicClips = new ArrayList<>();
    private final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<Clip> clipChanges = Collections.synchronizedList(new ArrayList<Clip>());
    private final List<Long> frames = Collections.synchronizedList(new ArrayList<Long>());
    private final Set<Thread> earlierPlaybackThreads = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        earlierPlaybackThreads.addAll(playbackThreads());
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            File file = new File(context.getCacheDir(), "photo" + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Media photo = new Media(0, "album", file.getAbsolutePath(), file.getAbsolutePath(), 0);
            photoClips.add(new PhotoClip(CLIP_US, i * CLIP_US, photo));
        }
        File video = new File(context.getCacheDir(), "video.mp4");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()),
                MediaFormat.createVideoFormat("video/avc", 64, 48), new byte[64]);
        videoClips.add(new VideoClip(0, CLIP_US, 3 * CLIP_US, new Media(1, "album", video.getAbsolutePath(), "", 0)));
        File music = new File(context.getCacheDir(), "music.m4a");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(music.getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[64]);
        musicClips.add(new AudioClip(0, 1, 4 * CLIP_US, 0, Uri.fromFile(music)));
        final long durationUs = 4 * CLIP_US;
        final PlaybackRendererBuilder builder = new PlaybackRendererBuilder(context, "test");
        controller = new PlaybackController(new PlaybackController.RendererBuildCallback() {
            @Override
            public void onRenderersBuilt(PlaybackController player) {
                builder.buildRenderers(player, durationUs, videoClips, photoClips, null, musicClips, null, null);
            }

            @Override
            public void onRendererBuildingFailed() {
            }
        }, 1000, 1000);
        controller.addListener(new PlaybackController.PlayerListener() {
            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState) {
                states.add(playbackState);
            }

            @Override
            public void onError(Exception exception) {
                throw new AssertionError(exception);
            }

            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            }
        });
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.release();
        }
    }

    @Test
    public void playsPhotosToTheEndSeeksAndReleases() throws Exception {
        controller.prepare();
        pushTargets();

        // Paused: the first photo is drawn once the bitmaps are in, and the player gets ready.
        runUntil(() -> states.contains(4) && !clipChanges.isEmpty(), 10_000);
        assertEquals(photoClips.get(0), clipChanges.get(0));
        assertEquals(2000, controller.getPlayerControl().getDuration());
        assertEquals(0, controller.getPlayerControl().getCurrentPosition());

        // Playing: the position moves with the clock and each photo takes its turn.
        controller.getPlayerControl().start();
        runUntil(() -> clipChanges.contains(photoClips.get(1)), 10_000);
        assertTrue(controller.getPlayerControl().getCurrentPosition() >= 500);

        runUntil(() -> states.contains(5), 10_000);
        assertEquals(5, controller.getPlaybackState());
        assertTrue(controller.getPlayerControl().getCurrentPosition() >= 2000);
        assertEquals(photoClips, new ArrayList<>(clipChanges).subList(0, 3));
        assertFalse(frames.isEmpty());

        // Seeking back into the middle photo shows it again and plays on from there.
        controller.getPlayerControl().pause();
        clipChanges.clear();
        controller.seekTo(700);
        // reported at once, while the seek waits for the playback thread
        assertEquals(700, controller.getPlayerControl().getCurrentPosition());
        runUntil(() -> clipChanges.contains(photoClips.get(1)), 10_000);
        assertEquals(700, controller.getPlayerControl().getCurrentPosition());
        controller.getPlayerControl().start();
        runUntil(() -> clipChanges.contains(photoClips.get(2)), 10_000);

        // Release stops the playback thread.
        controller.release();
        controller = null;
        runUntil(() -> playbackThreads().equals(earlierPlaybackThreads), 5_000);
    }

    private void pushTargets() {
        int types = SlideshowPlayer.ClipType.values().length;
        ExoSurfaceHolder[] surfaces = new ExoSurfaceHolder[types];
        ClipTrackRenderer.RendererListener[] listeners = new ClipTrackRenderer.RendererListener[types];
        int image = SlideshowPlayer.ClipType.IMAGE.ordinal();
        surfaces[image] = new ExoSurfaceHolder(new Surface(new SurfaceTexture(0)), 320, 240);
        listeners[image] = new ClipTrackRenderer.RendererListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFrame(long positionUs) {
                frames.add(positionUs);
            }

            @Override
            public void onFrameAvailable3(Clip clipInfo, float frameAspectRatio, ClipTrackRenderer.ScaleType scaleType, Roi roi, float unappliedRotationDegreeCW, long presentationTimeUs) {
            }

            @Override
            public void onClipChanged(Clip clipInfo, long positionUs) {
                if (clipInfo != null) {
                    clipChanges.add(clipInfo);
                }
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onSeek(long positionUs) {
            }

            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }
        };
        assertTrue(controller.pushRendererTargets(surfaces, listeners, true));
    }

    /** Moves the clock 20 ms at a time, letting the playback and loader threads catch up. */
    private static void runUntil(BooleanSupplier condition, long realTimeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + realTimeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The live playback threads; this test's player adds one until it is released. */
    private static Set<Thread> playbackThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("ExoPlayerImplInternal") && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }
}
