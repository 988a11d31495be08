/*
 * Keeps the process-wide registry of ProductionTasks and lets only one task run at a time.
 * createTask registers a task under a random UUID. startTask checks the task, marks it ongoing and
 * starts ProductionService with its id, and the service looks the task up again through getTask.
 * On completion, a listener saves the task to shared preferences as the last task and frees the
 * ongoing slot. getLastTask reads that record back lazily, and a record that cannot be restored is
 * erased.
 */
package com.galrono.pixgram.service.production;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galrono.common.util.AppUtils;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.watermark.Project;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TaskManager {
    private static final String TAG = TaskManager.class.getSimpleName();

    /**
     * Created on the first getInstance call.
     */
    private static TaskManager instance;

    /**
     * Keyed by the UUID from createTask; ProductionService finds its task here by the id in its
     * intent.
     */
    private Map<String, ProductionTask> tasks = new HashMap<>();
    private ProductionTask lastTask;
    private ProductionTask ongoingTask;

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    public ProductionTask createTask(Context context, Project project, String inputFile) {
        String uid = UUID.randomUUID().toString();
        // Any exception from the ProductionTask constructor is swallowed, so the caller gets null
        // and nothing is registered.
        ProductionTask task = null;
        try {
            task = new ProductionTask(uid, project, inputFile);
            tasks.put(uid, task);
        } catch (Exception e) {
            task = null;
        }
        return task;
    }

    public ProductionTask getTask(String uid) {
        return tasks.containsKey(uid) ? tasks.get(uid) : null;
    }

    /**
     *
     * @return Task if it is ongoing, otherwise, null
     */
    public ProductionTask getOngoingTask() {
        return ongoingTask;
    }

    /**
     * last finished task.
     */
    public ProductionTask getLastTask() {
        // Once a task is cached, later calls return it without reading shared preferences again.
        ProductionTask task = loadLastTask();
        return task;
    }

    public void clearLastTask() {
        clearSavedTask();
    }

    public boolean startTask(final Activity activity, final ProductionTask task) {
        /* check task */
        if (task.isRunning() || task.isFinished()) {
            AppUtils.Logger.debug(TAG, String.format("Task has been started or finished, %s", task.getTaskId()));
            return false;
        }
        if (!task.isValid()) {
            AppUtils.Logger.debug(TAG, String.format("Invalid task, %s", task.getTaskId() != null ? task.getTaskId() : "no id"));
            return false;
        }
        // A second task is refused until the first task's completion listener clears ongoingTask.
        if (ongoingTask != null) {
            AppUtils.Logger.debug(TAG, String.format("another task is ongoing, %s", task.getTaskId()));
            return false;
        }

        /* mark as ongoing */
        ongoingTask = task;

        /* save the task and clear the ongoing slot when completed */
        ProductionTask.TaskListener listener = new ProductionTask.TaskListener() {
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onComplete(boolean ret, String errMessage) {
                task.removeStartedListener(this);
                // ongoingTask is this same task here, because the checks above stop any other task
                // from taking the slot until this line clears it.
                saveLastTask(ongoingTask);
                ongoingTask = null;
            }
        };
        task.addStartedListener(listener);
        // The service receives only the task id. A task not created through createTask will not be
        // in tasks, and the service will stop without running it.
        Intent intent = new Intent(activity, ProductionService.class);
        intent.putExtra("PARAM_TASK_ID", task.getTaskId());
        activity.startService(intent);

        return true;
    }

    public void cancelTask(ProductionTask task) {
        task.cancel();
    }

    protected ProductionTask loadLastTask() {
        if (lastTask == null) {
            // A null result from restore leaves lastTask null, so the next call tries again. A
            // restore failure erases the stored record, which also leaves lastTask null.
            SharedPreferences pref = PGApp.getInstance().getSharedPreferences("PREF_PRODUCTION_LAST_TASK", Context.MODE_PRIVATE);
            try {
                lastTask = ProductionTask.restore(pref);
            } catch (ProductionTask.TaskRestoreException e) {
                e.printStackTrace();
                clearSavedTask();
            }
        }
        return lastTask;
    }

    protected void saveLastTask(ProductionTask task) {
        SharedPreferences pref = PGApp.getInstance().getSharedPreferences("PREF_PRODUCTION_LAST_TASK", Context.MODE_PRIVATE);

        // A null task erases the stored record instead of writing one, and in both cases the
        // in-memory cache is updated to match.
        if (task != null) {
            task.save(pref);
        } else {
            ProductionTask.clear(pref);
        }

        lastTask = task;
    }

    protected void clearSavedTask() {
        saveLastTask(null);
    }

}
