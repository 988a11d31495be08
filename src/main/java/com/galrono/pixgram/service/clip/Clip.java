/*
 * Keeps one saved video clip's metadata and the static helpers that insert, delete and query clips
 * through a shared ClipDatabase. Each helper wraps the database call in a task built on
 * ExecutorProvider's executor. The task calls the callback's onStart before the work and onResult
 * with the outcome after it. Every task also updates the static cachedClips list: inserts add to
 * its front, deletes remove from it, and a query replaces it. initDatabase must run before any
 * helper, because the tasks read the static database field directly.
 */
package com.galrono.pixgram.service.clip;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.font.FileUtils;
import com.galrono.pixgram.font.LogUtils;
import com.galrono.pixgram.service.ExecutorProvider;
import com.galrono.pixgram.service.task.AsyncTaskBase;
import com.galrono.pixgram.service.task.ResultCallback;
import com.galrono.pixgram.service.task.TaskResult;
import com.vlog.makers.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

public class Clip {
    static final String TAG = Clip.class.getSimpleName();
    /**
     * In-memory list shared by all three tasks, newest insert first; queryClips replaces the whole
     * list rather than merging into it.
     */
    public static List<Clip> cachedClips = new ArrayList<>();

    private long id;
    private String clipPath;
    private String snapshotPath;
    private String title;
    private int photoCount;
    private long duration;
    private Date createdAt;
    private String projectJson;

    public Clip(long id, String title, String clipPath, String snapshot, int count, long duration,
                Date createdAt, String projectJson) {
        this.id = id;
        this.title = title;
        this.clipPath = clipPath;
        this.snapshotPath = snapshot;
        this.photoCount = count;
        this.duration = duration;
        this.createdAt = createdAt;
        this.projectJson = projectJson;
    }

    /**
     * Field-by-field copy so the cache holds its own instance; the createdAt Date reference is
     * shared with the source, not cloned.
     */
    public Clip(Clip clip) {
        id = clip.getId();
        title = clip.getTitle();
        clipPath = clip.getClipPath();
        snapshotPath = clip.getSnapshotPath();
        photoCount = clip.getPhotoCount();
        duration = clip.getDuration();
        createdAt = clip.getCreatedAt();
        projectJson = clip.getProjectJson();
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getClipPath() {
        return clipPath;
    }

    public Uri getUri(Context context) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            uri = FileProvider.getUriForFile(context
                    , context.getPackageName() + ".fileprovider"
                    , new File(clipPath));
        else
            uri = Uri.fromFile((new File(clipPath)));

        return uri;
    }

    public String getSnapshotPath() {return snapshotPath;}

    public int getPhotoCount() {
        return photoCount;
    }

    public long getDuration() {
        return duration;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getProjectJson() {
        return projectJson;
    }

    protected static ClipDatabase database;

    /**
     * Creates the helper only once, so repeated calls reuse the same open database and compiled
     * statements.
     */
    public static void initDatabase() {
        if (database == null)
            database = new ClipDatabase(PGApp.getInstance());
    }

    public static List<Clip> getClips() { return cachedClips; }

    /**
     * Assigns the database row id to the caller's clip object on success, then delivers that same
     * object to callback.onResult; on failure the result clip is null and an error string is set.
     */
    public static void insertClip(Clip clip, final ResultCallback<Clip> callback) {
        InsertTask task = new InsertTask(ExecutorProvider.getExecutor(), callback);
        task.execute(clip);
    }

    private static class InsertTask extends AsyncTaskBase<Object, Long> {
        ResultCallback<Clip> callback = null;
        Clip insertedClip = null;

        InsertTask(Executor executor, ResultCallback<Clip> callback) {
            super(executor);
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            callback.onStart();
        }

        @Override
        protected TaskResult doInBackground(Object... params) {
            Clip clip = (Clip)params[0];
            // ClipDatabase.insert returns -1 both when the insert throws and when its statement
            // was never compiled.
            long retValue = database.insert(clip);
            if (retValue != -1) {
                insertedClip = clip;
                // The row id is written into the caller's instance before the copy is made, so the
                // cached copy carries the same id that delete later binds.
                insertedClip.id = retValue;
                if (cachedClips != null)
                    cachedClips.add(0, new Clip(clip));
            }
            TaskResult ret = new TaskResult();
            if (insertedClip == null) {
                ret.setError(PGApp.getAppString(R.string.clip_db_insertion_failure));
            }
            return ret;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            if (callback != null)
                callback.onResult(insertedClip, result.getError());
        }
    }

    public static void deleteClip(Clip clip, final ResultCallback<Boolean> callback) {
        DeleteTask task = new DeleteTask(ExecutorProvider.getExecutor(), callback);
        task.execute(clip);
    }

    private static class DeleteTask extends AsyncTaskBase<Object, Long> {
        ResultCallback<Boolean> callback = null;
        Boolean deleted = false;

        DeleteTask(Executor executor, ResultCallback<Boolean> callback) {
            super(executor);
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            callback.onStart();
        }

        @Override
        protected TaskResult doInBackground(Object... params) {
            Clip clip = (Clip)params[0];
            // The row is removed before the files, so a file that fails to delete is only logged
            // and does not undo the row removal.
            deleted = database.delete(clip);
            if (deleted) {
                boolean deletion = FileUtils.deleteFile(clip.getClipPath());
                // The &= still runs the snapshot deletion even when the clip file deletion failed,
                // and the result is false if either failed.
                deletion &= FileUtils.deleteFile(clip.getSnapshotPath());
                if (!deletion) {
                    LogUtils.debug(TAG, "File deletion failure.");
                }

                if (cachedClips != null)
                    cachedClips.remove(clip);

            }
            TaskResult ret = new TaskResult();
            if (deleted == null) {
                ret.setError(PGApp.getAppString(R.string.clip_db_deletion_failure));
            }
            return ret;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            if (callback != null)
                callback.onResult(deleted, result.getError());
        }
    }

    public static void queryClips(String[] columns, String selection
            , String[] selectionArgs, String orderBy, final ResultCallback<List<Clip>> callback) {
        QueryTask task = new QueryTask(ExecutorProvider.getExecutor(), callback);
        // Arguments are passed positionally and cast back in doInBackground in this same order:
        // columns, selection, selectionArgs, orderBy.
        task.execute(columns, selection, selectionArgs, orderBy);
    }

    private static class QueryTask extends AsyncTaskBase<Object, Long> {
        ResultCallback<List<Clip>> callback = null;
        List<Clip> clips = null;

        QueryTask(Executor executor, ResultCallback<List<Clip>> callback) {
            super(executor);
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            callback.onStart();
        }

        @Override
        protected TaskResult doInBackground(Object... params) {
            // columns must be null or include every column cursorToClips reads, since a missing
            // column gives index -1 and the cursor read fails.
            String[] columns = (String[]) params[0];
            String selection = (String) params[1];
            String[] selectionArgs = (String[]) params[2];
            String orderBy = (String) params[3];
            clips = database.query(columns, selection, selectionArgs, orderBy);

            TaskResult ret = new TaskResult();
            if (clips == null) {
                ret.setError(PGApp.getAppString(R.string.clip_db_query_failure));
            }
            return ret;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            // The cache is replaced with the fresh result before the callback runs, so the
            // callback already sees Clip.getClips() return the new list.
            Clip.cachedClips = clips;

            if (callback != null)
                callback.onResult(clips, result.getError());
        }
    }
}
