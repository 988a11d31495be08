/*
 * Drives one movie production from encoding to a stored clip. start encodes the slides, title,
 * music, watermark and filter into the output video and a sibling thumbnail file, asks the media
 * scanner to index the video, stores a Clip record, and only then marks the task FINISHED.
 * Progress and completion go to two listener lists, always posted to the main thread through one
 * Handler. A failed path check, encode or clip insert ends in onComplete(false), which deletes the
 * video and thumbnail files. save writes the id, path, clip, state and error text to
 * SharedPreferences, and restore rebuilds a task from them without a project.
 */
package com.galrono.pixgram.service.production;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.encoder.EncodingSettings;
import com.galrono.glmovie.encoder.MovieEncoder;
import com.galrono.glmovie.player.PlayerUtils;
import com.galrono.glmovie.player.SlideshowBuilder;
import com.galrono.glmovie.player.TextOverlay;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.service.clip.Clip;
import com.galrono.pixgram.service.task.ResultCallback;
import com.galrono.pixgram.watermark.Project;
import com.galrono.pixgram.watermark.ProjectManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Manages the complete flow of creating a movie and save it
 */
public class ProductionTask {

    /**
     * Wraps any exception raised while reading or parsing saved task data, so callers of restore
     * handle one checked type.
     */
    public static class TaskRestoreException extends Exception {
        public TaskRestoreException(Exception e) {
            super(e);
        }
    }

    /**
     * Gets the same onProgress and onComplete callbacks as the encoder, so one object can listen
     * to either.
     */
    public interface TaskListener extends MovieEncoder.EncodingListener {
    }

    /**
     * IDLE becomes STARTED in start and FINISHED in onComplete; save stores the ordinal, so
     * reordering these constants changes how saved states come back.
     */
    enum TaskState {IDLE, STARTED, FINISHED}

    private final String taskId;
    private final String videoPath;
    private final Project project;
    /**
     * Built once in the constructor; null when the project passed in is null, as in restore, which
     * makes isValid false.
     */
    private final EncodingSettings renderParams;

    private int progress = 0;
    /**
     * Once FINISHED, null means success: listeners receive errorMessage == null as their success
     * flag.
     */
    private String errorMessage = null;
    private TaskState state = TaskState.IDLE;

    /**
     * Set only after Clip.insertClip returns a record, or from saved JSON in restore.
     */
    private Clip clip = null;
    private String thumbnailPath;
    /**
     * Kept so cancel can reach the running encoder; dropped on completion.
     */
    private MovieEncoder thumbnailTask;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread
     * reports progress.
     */
    private Handler handler;

    /**
     * Both lists are notified the same way, with startedListeners first; this one is reachable
     * only through the protected add and remove methods.
     */
    private List<TaskListener> startedListeners;
    private List<TaskListener> listeners;

    /**
     * Shared by the other constructor and restore; render settings are derived here, so a null
     * project leaves them null.
     */
    private ProductionTask(String uniqueId, Project project,
                           String outputPath, Clip clip,
                           TaskState state, String errorMessage) {
        this.taskId = uniqueId;
        this.project = project;
        this.renderParams = buildRenderParams(project);
        this.videoPath = outputPath;
        this.clip = clip;
        this.state = state;
        this.errorMessage = errorMessage;
        this.startedListeners = new ArrayList<>();
        this.listeners = new ArrayList<>();
        this.handler = new Handler(Looper.getMainLooper());
    }

    protected ProductionTask(String uniqueId, Project project,
                             String outputPath) {
        // A new task starts IDLE, with no clip and no error.
        this(uniqueId, project, outputPath, null, TaskState.IDLE, null);
    }

    /**
     * Needs a non-empty id and built render settings; a restored task has no project and so fails
     * this check.
     */
    public boolean isValid() {
        return taskId != null && !taskId.isEmpty() && renderParams != null;
    }

    public String getTaskId() {
        return taskId;
    }

    public EncodingSettings getRenderParams() {
        return renderParams;
    }

    public void clearThumbnailTask() {
        thumbnailTask = null;
    }

    /* Public methods for outside */

    public boolean isRunning() {
        // True for both STARTED and FINISHED; notifyListeners depends on this to deliver the final
        // onComplete.
        return !getState().equals(TaskState.IDLE);
    }

    public boolean isFinished() {
        return getState().equals(TaskState.FINISHED);
    }

    public Clip getClip() {
        return clip;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isCancelled() {
        return errorMessage != null && errorMessage.equalsIgnoreCase("CANCEL_MESSAGE");
    }

    /**
     * A listener added after the task finished gets onComplete at once, so late subscribers still
     * learn the result.
     */
    public void addListener(TaskListener listener) {
        listeners.add(listener);
        if (isFinished()) {
            notifyListeners(Arrays.asList(listener));
        }
    }

    public void removeListener(TaskListener listener) {
        listeners.remove(listener);
    }

    /**
     * Same late-delivery rule as addListener, for the protected list.
     */
    protected void addStartedListener(TaskListener listener) {
        startedListeners.add(listener);
        if (isFinished()) {
            notifyListeners(Arrays.asList(listener));
        }
    }

    protected void removeStartedListener(TaskListener listener) {
        startedListeners.remove(listener);
    }

    /* Private methods */

    private void onProgress(int progress) {
        // The value is stored before notifying because the posted runnables read getProgress when
        // they run, not when they were posted.
        this.progress = progress;
        notifyListeners(startedListeners);
        notifyListeners(listeners);
    }

    private void onComplete(boolean ret, String errorMessage) {
        // Success always clears the error text, so an old message can't mark a completed task as
        // failed.
        this.errorMessage = ret ? null : errorMessage;
        // FINISHED is set before notifying so the queued runnables call onComplete instead of
        // onProgress.
        setState(TaskState.FINISHED);
        clearThumbnailTask();
        if (!ret) {
            // Partial output from a failed run is removed from disk.
            deleteFiles();
        }
        notifyListeners(startedListeners);
        notifyListeners(listeners);
    }

    private void notifyListeners(final List<TaskListener> listeners) {
        // Nothing is sent while IDLE. Each runnable chooses between onComplete and onProgress when
        // it runs, so a progress post still queued when the task finishes delivers the completion
        // instead.
        if (isRunning()) {
            for (final TaskListener listener : listeners) {
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinished()) {
                                listener.onComplete(
                                        errorMessage == null
                                        , errorMessage);
                            } else {
                                listener.onProgress(getProgress());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Synchronized so reads and writes of the state from different threads see a single value.
     */
    private synchronized void setState(TaskState state) {
        this.state = state;
    }

    private synchronized TaskState getState() {
        return state;
    }

    /**
     * The argument only decides whether settings are built; title, slides, duration, music,
     * watermark, output size and filter are all read from ProjectManager's current project.
     */
    private EncodingSettings buildRenderParams(Project project) {
        EncodingSettings parms = null;
        if (project != null) {

            Project current = ProjectManager.getInstance().getProject();

            TextOverlay titleParam;
            if (current.hasTitle()) {
                // A null title becomes an empty string, so the overlay always gets text.
                titleParam = new TextOverlay(current.getTitleInfo().title != null ? current.getTitleInfo().title : ""
                        , current.getTitleInfo().color
                        , current.getTitleInfo().font);
            } else {
                // Without a title a blank overlay from PlayerUtils is used, so the encoder always
                // receives a TextOverlay.
                titleParam = PlayerUtils.createBlankText(PGApp.getInstance());
            }

            SlideshowBuilder clipsBuilder = new SlideshowBuilder()
                    .setSlides(current.getMediaList())
                    .setImageDurationMs(current.getDurationPerSlideMs())
                    .setTitleText(titleParam);
            // Music and its start offset are set only when the project has music; otherwise the
            // builder keeps its own values.
            if (current.hasMusic()) {
                clipsBuilder.setMusic(current.getMusicPath(), current.getMusicTitle(), current.getMusicDurationMs());
                clipsBuilder.setMusicStartMs(current.getMusicStartPos());
            }

            // Starts from the app watermark, so styling not overridden below comes from it;
            // without a custom watermark only the text is emptied.
            TextOverlay watermarkParam = PlayerUtils.createAppWatermark(PGApp.getInstance());
            if (current.hasWatermark()) {
                watermarkParam.text = current.getWatermarkInfo().title != null ? current.getWatermarkInfo().title : "";
                watermarkParam.color = current.getWatermarkInfo().color;
                watermarkParam.typeface = current.getWatermarkInfo().font;
            } else {
                watermarkParam.text = "";
            }

            // A project without a filter falls back to the default filter from PlayerUtils.
            parms = new EncodingSettings(clipsBuilder
                    , current.getOutputSize()
                    , watermarkParam
                    , current.hasFilter() ? current.getFilter() : PlayerUtils.getDefaultFilter(PGApp.getInstance()));
        }
        return parms;
    }

    /**
     * Returns true when this call launched the task, even when an empty path fails it at once;
     * returns false if it already started or finished, so a task runs only once.
     */
    protected boolean start(final Context context) {
        if (!isRunning() && !isFinished()) {

            if (videoPath != null && !videoPath.isEmpty()) {
                setState(TaskState.STARTED);

                // The thumbnail path comes from the video path, e.g. /x/movie.mp4 gives
                // /x/movie.mp4.thumb, so deleteFiles can find both.
                thumbnailPath = videoPath + ".thumb";

                // Notify encoding started
                onProgress(0);

                thumbnailTask = new MovieEncoder(context, getRenderParams().outputSize
                        , videoPath, thumbnailPath);

                thumbnailTask.startEncoding(getRenderParams(), new MovieEncoder.EncodingListener() {
                    @Override
                    public void onProgress(int progress) {
                        ProductionTask.this.onProgress(progress);
                    }

                    @Override
                    public void onComplete(boolean ret, String errMessage) {
                        // A successful encode is not yet completion: the task stays STARTED
                        // through the media scan and the clip insert.
                        if (ret) {
                            // Scan the new video before saving the clip
                            scanMedia(context);
                        } else {
                            ProductionTask.this.onComplete(ret, errMessage);
                        }
                    }
                });
            } else {
                // A null or empty path fails at once; thumbnailPath is still null here, so
                // deleteFiles only looks at videoPath.
                onComplete(false, "Invalid output path.");
            }

            return true; // Launched

        } else {
            return false; // Not launched
        }
    }

    /**
     * Invokes media scan.
     *
     * @param context the context
     */
    private void scanMedia(final Context context) {
        // No MIME types are given, so the scanner works out the type itself; saveClip runs from
        // the scan callback whatever uri is returned.
        MediaScannerConnection.scanFile(context, new String[]{videoPath}, null
                , new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        saveClip(context);    // When media scan is completed
                    }
                });
    }

    /**
     * Builds the record with id 0, an empty name, image count and total duration from the render
     * settings, the current date and the project as JSON; a ProjectException leaves the JSON empty
     * instead of failing the task.
     */
    private void saveClip(Context context) {
        // Store the new clip
        List<String> imgThumbList = new ArrayList<>();

        String json = "";
        try {
            json = project.toJson();
        } catch (Project.ProjectException e) {
            e.printStackTrace();
        }
        Clip clip = new Clip(0L, "", videoPath
                , thumbnailPath
                , getRenderParams().clipsBuilder.countImages()
                , getRenderParams().clipsBuilder.getTotalDurationUs(context)
                , new Date(), json);

        Clip.insertClip(clip, new ResultCallback<Clip>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(Long... progress) {
            }

            @Override
            public void onResult(Clip retValue, String errorMessage) {
                if (retValue != null) {
                    // The returned record, not the local one, becomes the task's clip, so getClip
                    // gives what insertClip handed back.
                    ProductionTask.this.clip = retValue;
                    ProductionTask.this.onComplete(true, null);
                } else {
                    ProductionTask.this.onComplete(false, errorMessage);
                }
            }
        });
    }

    /**
     * Only stops an encoder that is still encoding; once encoding has ended, the scan and clip
     * insert carry on.
     */
    protected void cancel() {
        if (!isFinished()) {
            if (thumbnailTask != null
                    && thumbnailTask.isEncoding()) {
                thumbnailTask.cancel();
            }
        }
    }

    /**
     * Each path is checked separately because thumbnailPath stays null until start sets it.
     */
    private void deleteFiles() {
        if (videoPath != null) {
            AppUtils.deleteFile(videoPath);
        }
        if (thumbnailPath != null) {
            AppUtils.deleteFile(thumbnailPath);
        }
    }

    /* Save restore code */

    private static final String PRODUCTION_TASK_PREF_KEY_UNIQUE_ID = "PRODUCTION_TASK_PREF_KEY_UNIQUE_ID";
    /**
     * Keys under which save writes and restore reads each field; clear removes the same five.
     */
    private static final String PRODUCTION_TASK_PREF_LEY_VIDEO_PATH = "PRODUCTION_TASK_PREF_LEY_VIDEO_PATH";
    private static final String PRODUCTION_TASK_PREF_KEY_CLIP = "PRODUCTION_TASK_PREF_KEY_CLIP";
    private static final String PRODUCTION_TASK_PREF_KEY_STATE = "PRODUCTION_TASK_PREF_KEY_STATE";
    private static final String PRODUCTION_TASK_PREF_KEY_ERROR_MESSAGE = "PRODUCTION_TASK_PREF_KEY_ERROR_MESSAGE";

    /**
     * Written with apply, so the commit happens in the background. The clip goes in as Gson JSON
     * ("null" before a clip exists) and the state as its ordinal; project, progress and listeners
     * are not saved.
     */
    protected void save(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Gson gson = new Gson();

        String clip = gson.toJson(getClip());
        editor.putString(PRODUCTION_TASK_PREF_KEY_UNIQUE_ID, getTaskId());
        editor.putString(PRODUCTION_TASK_PREF_LEY_VIDEO_PATH, videoPath);
        editor.putString(PRODUCTION_TASK_PREF_KEY_CLIP, clip);
        editor.putInt(PRODUCTION_TASK_PREF_KEY_STATE, getState().ordinal());
        editor.putString(PRODUCTION_TASK_PREF_KEY_ERROR_MESSAGE, errorMessage);

        editor.apply();
    }

    /**
     * Removes every saved field, after which restore returns null.
     */
    protected static void clear(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove(PRODUCTION_TASK_PREF_KEY_UNIQUE_ID);
        editor.remove(PRODUCTION_TASK_PREF_LEY_VIDEO_PATH);
        editor.remove(PRODUCTION_TASK_PREF_KEY_CLIP);
        editor.remove(PRODUCTION_TASK_PREF_KEY_STATE);
        editor.remove(PRODUCTION_TASK_PREF_KEY_ERROR_MESSAGE);

        editor.apply();
    }

    /**
     * Returns null, not a task, when no id or path was saved. Any failure while parsing, including
     * a saved ordinal outside the enum's range, is wrapped in TaskRestoreException.
     */
    protected static ProductionTask restore(SharedPreferences sharedPreferences) throws TaskRestoreException {
        ProductionTask productionTask;

        try {
            String uniqueId = sharedPreferences.getString(PRODUCTION_TASK_PREF_KEY_UNIQUE_ID, null);
            String videoPath = sharedPreferences.getString(PRODUCTION_TASK_PREF_LEY_VIDEO_PATH, null);
            String clipJson = sharedPreferences.getString(PRODUCTION_TASK_PREF_KEY_CLIP, null);
            // A missing state counts as IDLE.
            int state = sharedPreferences.getInt(PRODUCTION_TASK_PREF_KEY_STATE, TaskState.IDLE.ordinal());
            String errorMessage = sharedPreferences.getString(PRODUCTION_TASK_PREF_KEY_ERROR_MESSAGE, null);

            Clip clip = null;
            ProductionTask task = null;

            Gson gson = new Gson();

            if (clipJson != null) {
                // A saved "null" parses back to a null clip.
                clip = gson.fromJson(clipJson, Clip.class);
            }

            if (uniqueId != null && videoPath != null) {
                // The task is rebuilt with a null project, so its render settings are null.
                task = new ProductionTask(uniqueId, null,
                        videoPath, clip, TaskState.values()[state], errorMessage);
            }

            productionTask = task;
        } catch (Exception e) {
            throw new TaskRestoreException(e);
        }

        return productionTask;
    }
}
