/*
 * Renders a slideshow into a movie file through a SlideshowPlayer that calls back into this class
 * as its view. With any video clip present, a first pass encodes the mixed audio into a temporary
 * track file, and a second pass encodes video frames with that track; otherwise only the video
 * pass runs. Each seekTo callback runs one frame or audio task on a single-thread executor and
 * blocks on it, which keeps every encoder call on one thread and in order. Task errors gather in a
 * shared list and surface as an EncodingException or a failed completion; onEncodingComplete
 * releases everything and tells the listener once.
 */
package com.galrono.glmovie.encoder;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.clip.PhotoClip;
import com.galrono.glmovie.exoplayer.clip.TextClip;
import com.galrono.glmovie.exoplayer.clip.VideoClip;
import com.galrono.glmovie.player.EncoderSlideshowPlayer;
import com.galrono.glmovie.player.SlideshowPlayer;
import com.galrono.glmovie.player.TextOverlay;
import com.galrono.pixgram.config.AppConfig;
import com.galrono.pixgram.watermark.OutputSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class MovieEncoder
        implements SlideshowPlayer.SlideshowView {
    private static final String TAG = MovieEncoder.class.getSimpleName();

    /**
     * onProgress receives values from scaleProgress, and onComplete is called at most once per
     * listener because onEncodingComplete clears the listener right after calling it.
     */
    public static interface EncodingListener {
        public void onProgress(int percentage);

        public void onComplete(boolean ret, String err);
    }

    /**
     * A single-thread pool that each startEncoding recreates and safeRelease shuts down and nulls;
     * every encoder prepare, encode, finish and release call runs on it.
     */
    private ExecutorService executor;
    /**
     * Bound to the main looper, it carries the early format failures in startEncoding and the
     * delayed retry in prepareVideoStage.
     */
    private volatile Handler mainHandler;
    private Context context;

    private EncodingSettings settings;
    private EncodingListener listener;
    /**
     * Messages returned by executor tasks, guarded by synchronizing on the list itself; addError
     * appends to it and takeErrors drains it.
     */
    private List<String> errors;

    private SlideshowPlayer player;

    private final int STAGE_NONE = 0;
    private final int STAGE_VIDEO = 1;
    private final int STAGE_AUDIO = 2;
    /**
     * Read from the player's callback thread in seekTo, scaleProgress and logEncodingState to
     * choose audio or video work, hence volatile; startEncoding sets STAGE_NONE until the first
     * pass is prepared.
     */
    private volatile int stage = STAGE_VIDEO;
    /**
     * startEncoding sets these to 0.7 and 0.3 when video clips exist and to 1.0 and 0.0 otherwise;
     * scaleProgress combines them.
     */
    private float progressWeight = 1.0f;
    private float progressOffset = 0.0f;

    /**
     * encoding is true from startEncoding until onEncodingComplete, and only cancel sets canceled;
     * seekTo does no work unless encoding is true and canceled is false.
     */
    private volatile boolean encoding;
    private volatile boolean canceled = false;

    private volatile VideoEncoder videoEncoder;  //for encoding the final result
    /**
     * The encoders, mixer and formats are created on the calling thread and used or cleared inside
     * executor tasks, hence volatile.
     */
    private volatile SlideshowAudioEncoder audioEncoder;
    private volatile AudioMixer audioSource;
    /**
     * Set by the player through setSlideshowRenderer; whatever value is present when
     * prepareVideoEncoder's task runs is passed to the video encoder.
     */
    private volatile SlideshowPlayer.GlRenderer slideshowRenderer;
    private volatile AudioFormat audioFormat;
    private volatile VideoFormat videoFormat;

    private OutputSize outputSize;
    /**
     * Null until the audio pass picks a file, so a video-only run hands the video encoder a null
     * path; safeRelease deletes the file whenever this is set.
     */
    private String audioTrackPath;
    private String outputPath;
    private String thumbPath;

    /**
     * Only stores the output targets; the Handler is bound to the main looper whatever thread
     * calls this.
     */
    public MovieEncoder(Context context,
                        OutputSize outputSize,
                        String outputPath,
                        String thumbPath) {
        this.context = context;
        this.outputSize = outputSize;
        this.outputPath = outputPath;
        this.thumbPath = thumbPath;
        this.errors = new ArrayList<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public boolean isEncoding() {
        return encoding;
    }

    private boolean isCanceled() {
        return canceled;
    }

    /**
     * Resets per-run state and starts the first pass. Format selection failures are posted to the
     * main looper rather than reported inline, so the listener hears of them only after this
     * method returns.
     */
    public void startEncoding(final EncodingSettings settings, final EncodingListener listener) {
        encoding = true;
        canceled = false;
        stage = STAGE_NONE;
        audioTrackPath = null;
        // shutdown lets a previous run's queued tasks finish before its thread ends, while new
        // work goes to the fresh executor.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        // One thread, so encoder tasks execute one at a time in submission order.
        executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "EncodingThread");
            }
        });

        this.settings = settings;
        this.listener = listener;

        videoFormat = VideoFormatSelector.selectVideoFormat(this.outputSize);
        if (videoFormat == null) {
            //send some notice
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onEncodingComplete(false, "No video format supported for encoding.", null);
                }
            });
            return;
        }
        AppUtils.Logger.debug(TAG, String.format("OutVideoFormat %s (%d, %d), bitrate %d, framerate %d",
                videoFormat.getMimeType(), videoFormat.getWidth(), videoFormat.getHeight(),
                videoFormat.getBitrate(), videoFormat.getFrameRate()));

        audioFormat = VideoFormatSelector.audioFormat();
        if (audioFormat == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onEncodingComplete(false, "No audio format supported for encoding.", null);
                }
            });
            return;
        }
        AppUtils.Logger.debug(TAG, String.format("OutAudioFormat %s, samplerate %d, channel %d",
                audioFormat.getMimeType(), audioFormat.getSampleRate(), audioFormat.getChannelCount()));


        // Audio gets its own pass only when video clips exist; that pass covers the first 30% of
        // the progress scale and the video pass the remaining 70%.
        boolean anyVideoClipExists = this.settings.clipsBuilder.hasVideoClips();
        if (anyVideoClipExists) {
            progressOffset = 0.3f;
            progressWeight = 0.7f;
            prepareAudioStage();
        } else {
            progressOffset = 0.0f;
            progressWeight = 1.0f;
            prepareVideoStage();
        }

    }

    /**
     * Does nothing when no run is active. Completion with CANCEL_MESSAGE is reported at once;
     * callbacks that arrive later check canceled as well, and any second completion finds the
     * listener already cleared.
     */
    public void cancel() {
        if (isEncoding()) {
            canceled = true;
            if (player != null) {
                player.stop();
            }
            onEncodingComplete(false, "CANCEL_MESSAGE", null);
        }
    }

    /**
     * Stops any earlier player and builds a fresh player, mixer and audio encoder. It picks the
     * temporary file, prepares the encoder on the executor, then prepares the clips;
     * renderAudioFrames starts only after a prepare that succeeded and was not canceled.
     */
    private void prepareAudioStage() {
        AppUtils.Logger.debug(TAG, "prepareAudioPlayer");
        stage = STAGE_AUDIO;
        if (player != null) {
            player.stop();
        }
        player = new SlideshowPlayer(context, new EncoderSlideshowPlayer(this),
                settings.watermark, settings.filter);

        // The mixer and the encoder both take their sample rate from audioFormat.
        audioSource = new AudioMixer(audioFormat.getSampleRate());
        audioEncoder = new SlideshowAudioEncoder(audioSource, audioFormat);
        // An IOException leaves audioTrackPath null, and the check below turns that into a failed
        // completion.
        try {
            audioTrackPath = AppConfig.getProductionTempFolder().toString() + "/production_audio_track.m4a";
        } catch (IOException e) {
            e.printStackTrace();
            logEncodingState("failed to call getProducionTempFolder", e);
        }

        if (audioTrackPath == null) {
            String err = String.format("Failed to create audio track file.");
            onEncodingComplete(false, err, null);
        } else {
            // Blocks until the prepare task ends; a failure is only queued in errors, and the
            // first seekTo of the pass throws it.
            prepareAudioEncoder();

            List<Clip> clips = settings.clipsBuilder.buildClips(context);
            player.prepare(clips, new SlideshowPlayer.PrepareListener() {
                @Override
                public void onPrepareProgress(int percentage) {

                }

                @Override
                public void onPrepared(boolean ret, String errorMessage) {
                    if (isCanceled()) {
                        onEncodingComplete(false, "CANCEL_MESSAGE", null);
                        return;
                    }
                    if (!ret) {
                        onEncodingComplete(false, errorMessage, null);
                        return;
                    }
                    renderAudioFrames();
                }
            }, STAGE_AUDIO);
        }

    }

    /**
     * onError doubles as the end signal. A null exception means playback finished, so the audio
     * encoder is stopped and reset before the video pass begins; a non-null exception fails the
     * run.
     */
    private void renderAudioFrames() {
        AppUtils.Logger.debug(TAG, "startPlayerToRenderAudioFrame");
        player.setPlaybackListener(new SlideshowPlayer.PlaybackListener() {
            @Override
            public void onProgress(int progress) {
                if (listener != null) {
                    listener.onProgress(scaleProgress(progress));
                }
            }

            @Override
            public void onError(Exception e) {
                if (isCanceled()) {
                    onEncodingComplete(false, "CANCEL_MESSAGE", null);
                    return;
                }
                if (e != null) {
                    String err = "Audio encoding error";
                    onEncodingComplete(false, err, e);
                    return;
                }

                // Both run as blocking executor tasks, so they have finished before
                // prepareVideoStage submits anything.
                stopAudioEncoder();
                releaseAudioEncoder();

                prepareVideoStage();
            }
        });
        player.start();
    }

    /**
     * A player that still exists is stopped and dropped, and this method is posted again 100 ms
     * later on the main looper; the second call finds player null and continues. Callers therefore
     * cannot assume the video pass has started when this returns.
     */
    private void prepareVideoStage() {
        if (player != null) {
            player.stop();
            player = null;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    prepareVideoStage();
                }
            }, 100L);
            return;
        }

        // A cancel during the delay ends the run here, since cancel has already reported
        // completion.
        if (isCanceled()) {
            return;
        }

        AppUtils.Logger.debug(TAG, "prepareVideoPlayer");
        stage = STAGE_VIDEO;
        player = new SlideshowPlayer(context, new EncoderSlideshowPlayer(this),
                settings.watermark, settings.filter);
        // Each run gets a new VideoEncoder writing to outputPath and thumbPath;
        // prepareVideoEncoder prepares it on the executor with the renderer and the audio track
        // path.
        videoEncoder = new VideoEncoder(videoFormat, outputPath, thumbPath);

        prepareVideoEncoder();

        List<Clip> clips = settings.clipsBuilder.buildClips(context);
        player.prepare(clips, new SlideshowPlayer.PrepareListener() {
            @Override
            public void onPrepareProgress(int percentage) {

            }

            @Override
            public void onPrepared(boolean ret, String errorMessage) {
                if (isCanceled()) {
                    onEncodingComplete(false, "CANCEL_MESSAGE", null);
                    return;
                }
                if (!ret) {
                    onEncodingComplete(false, errorMessage, null);
                    return;
                }
                renderVideoFrames();
            }
        }, STAGE_VIDEO);
    }

    /**
     * On a normal end (null exception) the encoder is finished and released on the executor. Any
     * error queued by those steps or earlier then fails the run with the most recent message, and
     * only an empty list gives success.
     */
    private void renderVideoFrames() {
        AppUtils.Logger.debug(TAG, "startPlayerToRenderVideoFrame");
        player.setPlaybackListener(new SlideshowPlayer.PlaybackListener() {
            @Override
            public void onProgress(int progress) {
                if (listener != null) {
                    listener.onProgress(scaleProgress(progress));
                }
            }

            @Override
            public void onError(Exception e) {
                if (isCanceled()) {
                    onEncodingComplete(false, "CANCEL_MESSAGE", e);
                    return;
                }
                if (e != null) {
                    String err = "Video encoding error";
                    onEncodingComplete(false, err, e);
                    return;
                }

                drainVideoEncoder();
                releaseVideoEncoder();

                List<String> finishErrors = takeErrors();
                // takeErrors also empties the list, so no message carries into a later run.
                if (!finishErrors.isEmpty()) {
                    onEncodingComplete(false, finishErrors.get(finishErrors.size() - 1), null);
                    return;
                }
                onEncodingComplete(true, null, null);
            }
        });
        player.start();
    }

    /**
     * Single exit for success, failure and cancel. Encoders and player are released before
     * onComplete fires, and clearing the listener afterwards stops a later callback, for example
     * one after cancel, from notifying twice.
     */
    private void onEncodingComplete(boolean ret, String err, Exception e) {
        AppUtils.Logger.debug(TAG, String.format("encodingComplete, ret %s, err %s",
                (ret? "OK" : "FAILED"),
                (err != null ? err : "null")));
        // Cancels and message-less failures skip crash logging.
        if (!ret && err != null && !err.equals("CANCEL_MESSAGE")) {
            logEncodingState(err, e);
        }
        safeRelease();
        encoding = false;
        if (listener != null) {
            listener.onComplete(ret, err);
            listener = null;
        }

    }

    /**
     * Submits the prepare and waits on it. The task turns exceptions into a message instead of
     * throwing, and interruption or an execution failure leaves err null; either way the pass goes
     * on, and the message waits in errors.
     */
    private void prepareVideoEncoder() {
        Future<String> finalFuture =
                executor.submit(new Callable<String>() {
                    @Override
                    public String call()
                            throws Exception {
                        String err = null;
                        try {
                            // The prepare is skipped when the encoder already reports encoding, so
                            // a repeated call does not prepare twice.
                            if (!videoEncoder.isEncoding())
                                videoEncoder.prepareEncoder(slideshowRenderer, audioTrackPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                            err = "Failed to prepare video encoder: "+e.getMessage();
                            logEncodingState(err, e);
                        }
                        return err;
                    }
                });

        String err = null;
        try {
            err = finalFuture.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        addError(err);
    }

    /**
     * finish is queued behind every frame task already submitted, and the single thread runs those
     * frames first.
     */
    private void drainVideoEncoder() {
        AppUtils.Logger.traceThread(TAG);
        Callable<String> finalTask = createFinalVideoTask();
        Future<String> finalFuture = executor.submit(finalTask);
        String err = null;
        try {
            err = finalFuture.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        addError(err);
    }

    /**
     * The field is nulled inside the task and again after it, so it ends null even if release
     * threw or the wait was interrupted.
     */
    private void releaseVideoEncoder() {
        AppUtils.Logger.debugWithThread(TAG, "cleanVideoEncoder");
        Future<String> finalFuture =
                executor.submit(new Callable<String>() {
                    @Override
                    public String call()
                            throws Exception {

                        try {
                            if (videoEncoder != null) {
                                videoEncoder.release();
                                videoEncoder = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            logEncodingState("exception in mVideoEncoder.release();", e);
                        }

                        return null;
                    }
                });

        String err = null;
        try {
            err = finalFuture.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        addError(err);

        videoEncoder = null;
    }

    /**
     * Follows the same blocking pattern as prepareVideoEncoder and skips the prepare when the
     * encoder is already prepared. The task reads audioTrackPath when it runs, so
     * prepareAudioStage calls this only after the null check on the path.
     */
    private void prepareAudioEncoder() {
        Future<String> finalFuture =
                executor.submit(new Callable<String>() {
                    @Override
                    public String call()
                            throws Exception {
                        String err = null;
                        try {
                            if (!audioEncoder.isPrepared())
                                audioEncoder.prepare(audioTrackPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                            err = "Failed to prepare video encoder: "+e.getMessage();
                            logEncodingState(err, e);
                        }
                        return err;
                    }
                });

        String err = null;
        try {
            err = finalFuture.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        addError(err);
    }

    /**
     * Runs stopAndRelease as a blocking executor task; a failure surfaces at the next seekTo or at
     * the end of the video pass.
     */
    private void stopAudioEncoder() {
        Callable<String> finalTask = createAudioStopTask();
        Future<String> finalFuture = executor.submit(finalTask);
        String err = null;
        try {
            err = finalFuture.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        addError(err);
    }

    /**
     * Resets the encoder on the executor, then nulls the encoder and the mixer on the caller
     * thread, so getAudioSource returns null after the audio pass.
     */
    private void releaseAudioEncoder() {
        AppUtils.Logger.debugWithThread(TAG, "cleanAudioEncoder");
        Future<String> finalFuture =
                executor.submit(new Callable<String>() {
                    @Override
                    public String call()
                            throws Exception {

                        try {
                            if (audioEncoder != null) {
                                audioEncoder.reset();
                                audioEncoder = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            logEncodingState("failed in mAudioEncode.release()", e);
                        }

                        return null;
                    }
                });

        String err = null;
        try {
            err = finalFuture.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        addError(err);

        audioEncoder = null;
        audioSource = null;
    }

    /**
     * Encoder release happens only while the executor is live, so a repeat call after shutdown
     * skips it. Shutting down and nulling the executor makes later seekTo calls return without
     * work. The player is released and the temporary audio track deleted on every call where they
     * exist, including after success.
     */
    private void safeRelease() {
        AppUtils.Logger.debug(TAG, "safeRelease");
        if (executor != null && !executor.isShutdown()) {
            releaseAudioEncoder();
            releaseVideoEncoder();

            executor.shutdown();
            executor = null;
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        if (audioTrackPath != null) {
            AppUtils.deleteFile(audioTrackPath);
        }
    }

    /**
     * Maps a pass's progress onto one scale for the whole run, then multiplies by 0.999. With
     * video clips, audio progress 5000 gives 1500 and then 1498; video progress 5000 gives 3000 +
     * 3500 = 6500 and then 6493, and video 10000 gives 9990. Without video clips the offset is 0,
     * so video progress is only multiplied by 0.999. STAGE_NONE gives 0.
     */
    private int scaleProgress(final int progress) {
        int newProgress = 0;

        if (stage == STAGE_AUDIO) {
            //audio max progress is a constant 10000
            newProgress = (int) (progress * progressOffset);
        } else if (stage == STAGE_VIDEO) {
            newProgress = (int) (10000.0f * progressOffset + progress * progressWeight);
        }

        return (int)(newProgress * 0.999f);
    }

    /**
     * Copies and empties the list under the same lock as addError, so each message is handed out
     * once; it returns an empty list, never null, when nothing is queued.
     */
    public List<String> takeErrors() {
        synchronized (errors) {
            List<String> prevErrors = new ArrayList<>(errors);
            errors.clear();
            return prevErrors;
        }
    }



    //SlideshowPlayer.SlideshowView implementation

    public SlideshowPlayer.SlideshowView asRenderer() {
        return this;
    }

    /**
     * Encodes one frame at frameTimeUs on the executor thread; an exception becomes a returned
     * message, which seekTo queues and throws as EncodingException.
     */
    private Callable<String> createFrameTask(final long frameTimeUs) {
        Callable<String> frameEncodingTask = new Callable<String>() {
            @Override
            public String call()
                    throws Exception {

                AppUtils.Logger.debug(TAG, String.format("frameEncodingTask: %d", frameTimeUs));
                String errMsg = null;
                try {
                    videoEncoder.encodeFrame(frameTimeUs);
                } catch (Exception e) {
                    errMsg = String.format("encoding frame error: %s", (e.getMessage() != null ? e.getMessage() : "null"));
                    AppUtils.Logger.errorThrowable(TAG, errMsg, e);
                    logEncodingState(errMsg, e);
                }

                return errMsg;
            }
        };

        return frameEncodingTask;
    }

    /**
     * Calls finish on the video encoder and turns a failure into a returned message instead of an
     * exception.
     */
    private Callable<String> createFinalVideoTask() {
        Callable<String> finalEncodingTask =
                new Callable<String>() {
                    @Override
                    public String call()
                            throws Exception {

                        String err = null;
                        try {
                            videoEncoder.finish();
                        } catch (Exception e) {
                            AppUtils.Logger.errorThrowable(TAG, "innerDrainEncoder exception", e);
                            err = String.format("Video final encoding failed, %s", (e.getMessage() != null ? e.getMessage() : "null"));
                            logEncodingState(err, e);
                        }
                        return err;
                    }
                };
        return finalEncodingTask;
    }

    /**
     * seekTo uses this outside the video stage; each run drains the audio encoder and muxes its
     * output.
     */
    private Callable<String> createAudioDrainTask(final long positionUs) {
        Callable<String> task = new Callable<String>() {
            @Override
            public String call()
                    throws Exception {
                String err = null;
                try {
                    audioEncoder.drainAndMux();
                } catch (Exception e) {
                    AppUtils.Logger.errorThrowable(TAG, "drainEncoderAndMuxFrames exception", e);
                    err = String.format("Audio encoding failed, %s", (e.getMessage() != null ? e.getMessage() : "null"));
                    logEncodingState(err, e);
                }
                return err;
            }
        };
        return task;
    }

    /**
     * Stops and releases the audio encoder; releaseAudioEncoder resets it afterwards in a separate
     * task.
     */
    private Callable<String> createAudioStopTask() {
        Callable<String> finalEncodingTask =
                new Callable<String>() {
                    @Override
                    public String call()
                            throws Exception {

                        String err = null;
                        try {
                            audioEncoder.stopAndRelease();
                        } catch (Exception e) {
                            AppUtils.Logger.errorThrowable(TAG, "mAudioEncoder.stop(): exception", e);
                            err = String.format("Audio encoding failed, %s", (e.getMessage() != null ? e.getMessage() : "null"));
                            logEncodingState(err, e);
                        }
                        return err;
                    }
                };
        return finalEncodingTask;
    }

    /**
     * Null and empty messages are dropped, so a task returns null to mean success.
     */
    private void addError(String errorMessage) {
        if (errorMessage != null && !errorMessage.isEmpty()) {
            synchronized (errors) {
                errors.add(errorMessage);
            }
        }
    }

    /**
     * Always throws UnsupportedOperationException, so any player path that calls it fails while
     * encoding.
     */
    @Override
    public void isPlaying() {
        throw new UnsupportedOperationException("Call requestDrawBlocking instead of requestDraw");
    }

    /**
     * Blocks the calling thread until the task for timestampsUs finishes on the executor, so the
     * player cannot run ahead of the encoder.
     */
    @Override
    public void seekTo(final long timestampsUs) {
        if (!isEncoding() || isCanceled()) {
            AppUtils.Logger.debugWithThread(TAG,
                    String.format("requestDrawBlocking, ignore, encoding %s, canceled %s",
                            (isEncoding() ? "T" : "F"),
                            (isCanceled() ? "T" : "F")));
            return;
        }

        Callable<String> task;
        // Every stage other than video, including STAGE_NONE, takes the audio drain path.
        if (stage == STAGE_VIDEO)
            task = createFrameTask(timestampsUs);
        else
            task = createAudioDrainTask(timestampsUs);

        // The field is read once into a local because safeRelease may null it on another thread; a
        // null or shut-down executor means the run has ended, and the call returns quietly.
        ExecutorService currentExecutor = executor;
        if (currentExecutor == null) {
            return;
        }
        Future<String> future;
        try {
            future = currentExecutor.submit(task);
        } catch (RejectedExecutionException e) {
            return;
        }
        // Interruption and execution failures are only logged, and errorMessage stays null for
        // them.
        String errorMessage = null;
        try {
            errorMessage = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            logEncodingState(null, e);
        } catch (ExecutionException e) {
            e.printStackTrace();
            logEncodingState(null, e);
        }
        addError(errorMessage);

        // Drains every queued error, not just this task's, so a failure from an earlier prepare or
        // stop also throws here with the latest message.
        List<String> errors = takeErrors();
        if (errors != null && !errors.isEmpty()) {
            String lastError = errors.get(errors.size() - 1);
            throw new EncodingException(lastError);
        }
    }

    /**
     * Stored for the next prepareVideoEncoder task; the field is volatile because it is written
     * and read on different threads.
     */
    @Override
    public void setSlideshowRenderer(SlideshowPlayer.GlRenderer renderer) {
        slideshowRenderer = renderer;
    }

    /**
     * Returns the MediaClock of the active pass: the video encoder's in the video stage and the
     * audio encoder's source in the audio stage; STAGE_NONE throws IllegalStateException.
     */
    public com.google.android.exoplayer.MediaClock getCurrentMediaFormat() {
        com.google.android.exoplayer.MediaClock format;
        if (stage == STAGE_VIDEO)
            format = videoEncoder.getEncoder();
        else if (stage == STAGE_AUDIO)
            format = audioEncoder.getSource();
        else
            throw new IllegalStateException("Incorrect encoding stage");
        return format;
    }

    /**
     * Null before any audio pass, in a video-only run, and after releaseAudioEncoder.
     */
    public AudioMixer getAudioSource() {
        return audioSource;
    }


    /**
     * Does nothing unless crash reporting is enabled. It logs the stage and encoder position,
     * memory figures, output format, every clip, filter, watermark, output size and message, then
     * records one exception.
     */
    private void logEncodingState(final String message, final Exception e) {
        if (!AppConfig.isCrashReportingEnabled()) {
            return;
        }

        // A position of -1 means the encoder for that stage was already null.
        switch (stage) {
            case STAGE_VIDEO: {
                Crashlytics.getInstance();
                Crashlytics.log(String.format("stage: STAGE_ENCODING_VIDEO, positionUs %d", (videoEncoder != null ? videoEncoder.getPositionUs() : -1L)));
            }
            break;

            case STAGE_AUDIO: {
                Crashlytics.getInstance();
                Crashlytics.log(String.format("stage: STAGE_ENCODING_AUDIO, positionUs %d", (audioEncoder != null ? audioEncoder.getPositionUs() : -1L)));
            }
            break;

            default: {
                Crashlytics.getInstance();
                Crashlytics.log(String.format("stage: STAGE_ENCODING_NONE"));
            }
            break;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        Crashlytics.getInstance();
        Crashlytics.log(String.format("MemInfo memoryClass %d, lagerMemoryClass %d, totalMem %d, availableMem %d, lowMemThreshold %d"
                , am.getMemoryClass()
                , am.getLargeMemoryClass()
                , mi.totalMem
                , mi.availMem
                , mi.threshold
        ));

        if (videoFormat != null) {
            Crashlytics.getInstance();
            Crashlytics.log(String.format("OutVideoFormat (%d, %d), bitrate %d, framerate %d",
                    videoFormat.getWidth(), videoFormat.getHeight(),
                    videoFormat.getBitrate(), videoFormat.getFrameRate()));
        } else {
            Crashlytics.getInstance();
            Crashlytics.log(String.format("OutVideoFormat null"));
        }

        // Clips are rebuilt from the builder only for logging; text clips also log their text and
        // font.
        List<Clip> clipInfos = settings.clipsBuilder.buildClips(context);
        for (Clip clipInfo : clipInfos) {
            if (clipInfo instanceof TextClip) {
                TextClip textClip = (TextClip) clipInfo;
                TextOverlay param = textClip.getTextParam();
                Crashlytics.getInstance();
                Crashlytics.log(String.format("Title Clip, text %s, font %s"
                        , (param.text != null ? param.text : "null")
                        , param.typeface.toString()));
            } else if (clipInfo instanceof PhotoClip) {
                //do nothing
            } else if (clipInfo instanceof VideoClip) {
                //do nothing
            }

            Crashlytics.getInstance();
            Crashlytics.log(String.format("Uri %s, playbackPosUs %d, durationUs %d, seekStartTimeUs %d",
                    (clipInfo.getUri() != null ? clipInfo.getUri().toString() : "none"),
                    clipInfo.getPlaybackPositionUs(),
                    clipInfo.getDurationUs(),
                    clipInfo.getSeekStartTimeUs()));
        }

        if (settings.filter == null) {
            Crashlytics.getInstance();
            Crashlytics.log(String.format("filter %s", "null"));
        } else {
            Crashlytics.getInstance();
            Crashlytics.log(String.format("filter %s", settings.filter.getName()));
        }

        // A null watermark, or one whose text is null or empty, is logged as none.
        if (settings.watermark == null ||
                settings.watermark.text == null || settings.watermark.text.isEmpty())
        {
            Crashlytics.getInstance();
            Crashlytics.log("Watermark none");
        } else {
            Crashlytics.getInstance();
            Crashlytics.log(String.format("Watermark %s, font %s",
                    settings.watermark.text, settings.watermark.typeface.toString()));
        }

        Crashlytics.getInstance();
        Crashlytics.log(String.format("Output size %s", settings.outputSize.name()));

        if (message != null && !message.isEmpty()) {
            Crashlytics.getInstance();
            Crashlytics.log(message);
        }
        // Walks the cause chain and logs each non-null message; e1 ends as the innermost cause, so
        // the deepest exception is recorded, or a new Exception holding message when e is null.
        Throwable e1 = null;
        Throwable currCause = e;
        while(currCause != null)
        {
            e1 = currCause;
            if(currCause.getMessage()!=null)
            {
                Crashlytics.getInstance();
                Crashlytics.log(currCause.getMessage());
            }
            currCause = currCause.getCause();
        }
        Crashlytics.getInstance();
        Crashlytics.logException((e1 == null ? new Exception(message) : e1));
    }
}
