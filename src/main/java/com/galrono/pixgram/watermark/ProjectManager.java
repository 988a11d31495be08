/*
 * Keeps the one current project in memory and persists its JSON as the "last project" in private
 * SharedPreferences. Saves and loads run through AsyncTask on a single background thread, so they
 * execute one at a time in the order they were submitted. Their listeners are called back on the
 * main thread. The loading flag stays set until a load delivers its result, and
 * createDefaultProject refuses to run meanwhile, so the pending result cannot replace a freshly
 * built project. The stored JSON also backs hasLastProject and is removed when a default project
 * is created.
 */
package com.galrono.pixgram.watermark;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.player.PlayerUtils;
import com.galrono.glmovie.player.TextOverlay;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.service.clip.Clip;
import com.galrono.pixgram.storyboard.PreviewDurationFragment.DurationStyle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ProjectManager {
    private static final String TAG = ProjectManager.class.getSimpleName();

    private static ProjectManager instance;

    private ExecutorService executor;
    /**
     * True from the start of loadProjectJson until its onPostExecute; only createDefaultProject
     * checks it.
     */
    private boolean loading;

    private Project project;

    public static ProjectManager getInstance() {
        if (instance == null) {
            instance = new ProjectManager();
        }
        return instance;
    }

    private ProjectManager() {
        this.loading = false;
        // A single thread means a save queued after a load cannot run before it, and the reverse
        // also holds.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "ProjectManager");
            }
        });
    }

    public Project getProject() {
        return this.project;
    }

    public boolean createDefaultProject() {
        if (this.loading) {
            return false;
        }

        // Drops the saved JSON first, so hasLastProject is false until the new project is saved.
        this.clearLastProject();

        Context appContext = PGApp.getInstance();
        this.project = new Project();
        this.project.setSpeed(PlayerUtils.getDefaultImageDuration(appContext), DurationStyle.DEFAULT);
        this.project.setFilter(PlayerUtils.getDefaultFilter(appContext));
        this.project.setOutputSize(OutputSize.SQUARE);

        // The watermark part is created only when the service asks for one; otherwise
        // hasWatermark() stays false.
        if (PGApp.getService().needsWatermark()) {
            TextOverlay textParam = PlayerUtils.getWatermarkTextParam(appContext);
            this.project.setWatermark(textParam.text, textParam.color, textParam.typeface);
        }
        return true;
    }

    public void saveProject(Project proj, ProjectSaveListener listener) {
        if (proj == null) {
            if (listener != null) {
                listener.onSaved(new Exception("No project file"));
            }
            return;
        }

        // Serialization runs when the task reaches the worker thread, so it captures the project's
        // state at that moment, not at the time of the call.
        AsyncTask<Object, Long, Exception> task = new AsyncTask<Object, Long, Exception>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Exception doInBackground(Object... params) {
                Project project = (Project) params[0];
                Exception error = null;
                try {
                    String jsonText = project.toJson();
                    saveLastProjectJson(jsonText);
                } catch (Exception e) {
                    error = e;
                    // Prints the error and then each of its causes in turn.
                    for (Throwable throwable = e; throwable != null; throwable = throwable.getCause()) {
                        throwable.printStackTrace();
                    }
                }
                return error;
            }

            @Override
            protected void onProgressUpdate(Long... values) {

            }

            @Override
            protected void onPostExecute(Exception result) {
                if (listener != null) {
                    // The listener gets null on success, or the exception from serializing or
                    // storing.
                    listener.onSaved(result);
                }
                AppUtils.Logger.debug(TAG, "project saved");
            }
        };
        task.executeOnExecutor(this.executor, proj);
    }

    public boolean hasLastProject() {
        return this.hasSavedProject();
    }

    public void loadFromClip(Clip clip, ProjectLoadListener listener) {
        String projectJson = clip.getProjectJson();
        loadProjectJson(projectJson, listener);
    }

    public void loadLastProject(ProjectLoadListener listener) {
        String projectJson = readLastProjectJson();
        loadProjectJson(projectJson, listener);
    }


    private void loadProjectJson(String projectJson, ProjectLoadListener listener) {
        // Set on the calling thread before the task is queued. It is reset only in onPostExecute,
        // which runs even when parsing failed.
        this.loading = true;

        AsyncTask<Object, Long, Object[]> task = new AsyncTask<Object, Long, Object[]>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Object[] doInBackground(Object... params) {
                Project project = null;
                Exception error = null;
                try {
                    // Null covers both a clip without JSON and a missing saved last project; both
                    // end as an error with a null project.
                    if (projectJson == null || projectJson.isEmpty()) {
                        throw new Project.ProjectException("empty project json");
                    }
                    project = parseProject(projectJson);
                } catch (Project.ProjectException e) {
                    error = e;
                    for (Throwable throwable = e; throwable != null; throwable = throwable.getCause()) {
                        throwable.printStackTrace();
                    }
                }
                // AsyncTask returns a single value, so the project and the error travel together
                // in a two-slot array.
                Object[] result = new Object[2];
                result[0] = project;
                result[1] = error;
                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {

            }

            @Override
            protected void onPostExecute(Object[] result) {
                Project project = (Project) result[0];
                Exception error = (Exception) result[1];

                // The current project is replaced even on failure, so a failed load leaves
                // getProject() returning null.
                ProjectManager.this.project = project;
                loading = false;

                if (listener != null) {
                    listener.onLoaded(project, error);
                }
                AppUtils.Logger.debug(TAG, error != null ? "project loaded failed" : "project loaded, ok");
            }
        };
        task.executeOnExecutor(this.executor);
    }

    public Project parseProject(String projectJson) throws Project.ProjectException {
        return Project.fromJson(projectJson);
    }

    public void clearLastProject() {
        // Passing null removes the key rather than storing a null value.
        this.saveLastProjectJson(null);
    }

    private static final String PREF_PROJECT_MANAGER_LAST_PROJECT = "PREF_PROJECT_MANAGER_LAST_PROJECT";
    private static final String KEY_LAST_PROJECT = "KEY_LAST_PROJECT";

    private void saveLastProjectJson(String projectJson) {
        SharedPreferences pref = PGApp.getInstance().getSharedPreferences(PREF_PROJECT_MANAGER_LAST_PROJECT, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        if (projectJson != null) {
            edit.putString(KEY_LAST_PROJECT, projectJson);
        } else {
            edit.remove(KEY_LAST_PROJECT);
        }
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a later read sees the new value.
        edit.apply();
    }

    private String readLastProjectJson() {
        SharedPreferences pref = PGApp.getInstance().getSharedPreferences(PREF_PROJECT_MANAGER_LAST_PROJECT, Context.MODE_PRIVATE);
        String json = pref.getString(KEY_LAST_PROJECT, null);
        return json;
    }

    private boolean hasSavedProject() {
        SharedPreferences pref = PGApp.getInstance().getSharedPreferences(PREF_PROJECT_MANAGER_LAST_PROJECT, Context.MODE_PRIVATE);
        // Checks only that the key is present, not that its JSON parses.
        return pref.contains(KEY_LAST_PROJECT);
    }

    public interface ProjectLoadListener {
        void onLoaded(Project project, Exception error);
    }

    public interface ProjectSaveListener {
        void onSaved(Exception error);
    }
}
