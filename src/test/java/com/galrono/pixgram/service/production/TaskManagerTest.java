/*
 * Tests TaskManager, the singleton that holds at most one ongoing production task, starts
 * ProductionService for it and remembers the last task. Setup gives every test a default project
 * with two media entries, so a task can be built from the activity, that project and an output
 * path. The failure test runs the service by hand with the intent the manager started and waits on
 * the task's listener for the result. It then clears the singleton to check that the last task is
 * read back and that clearLastTask removes it for good.
 */
package com.galrono.pixgram.service.production;

import static com.galrono.pixgram.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galrono.mediapicker.model.Media;
import com.galrono.pixgram.AppTestSupport;
import com.galrono.pixgram.watermark.Project;
import com.galrono.pixgram.watermark.ProjectManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules production rests on: one task at a time, the service runs it, the last task is kept. */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    private Activity activity;
    private TaskManager manager;

    @After
    public void leaveNoState() throws Exception {
        AppTestSupport.leaveNoState();
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcessState();
        manager = TaskManager.getInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProjectManager.getInstance().createDefaultProject();
        List<Media> media = new ArrayList<>();
        media.add(new Media(0, "album", "file:///p1.jpg", "/p1.jpg", 1L));
        media.add(new Media(0, "album", "file:///p2.jpg", "/p2.jpg", 2L));
        ProjectManager.getInstance().getProject().setMediaList(media);
    }

    private ProductionTask newTask(String path) {
        return manager.createTask(activity, ProjectManager.getInstance().getProject(), path);
    }

    @Test
    public void onlyOneTaskRunsAtATimeThroughTheService() {
        ProductionTask first = newTask(activity.getFilesDir() + "/a.mp4");
        ProductionTask second = newTask(activity.getFilesDir() + "/b.mp4");
        // Only the first task's validity is asserted here. The second one is refused further down
        // while the first is ongoing.
        assertTrue(first.isValid());

        assertTrue(manager.startTask(activity, first));
        assertSame(first, manager.getOngoingTask());
        // Reads the next ProductionService start. The manager passes the task id as the
        // PARAM_TASK_ID extra, and getTask must map that id back to the very same object.
        Intent service = AppTestSupport.nextStartedService(activity, ProductionService.class);
        assertEquals(ProductionService.class.getName(), service.getComponent().getClassName());
        assertEquals(first.getTaskId(), service.getStringExtra("PARAM_TASK_ID"));
        assertSame(first, manager.getTask(service.getStringExtra("PARAM_TASK_ID")));

        // While the first task is ongoing, a second start returns false and starts no service, so
        // the next read gives null.
        assertFalse(manager.startTask(activity, second));
        assertNull(AppTestSupport.nextStartedService(activity, ProductionService.class));
    }

    @Test
    public void aTaskWithoutOutputPathFailsAndIsKeptAsTheLastTask() throws Exception {
        // A task with an empty output path still starts. Its failure only shows once the service
        // actually runs it.
        ProductionTask task = newTask("");
        assertTrue(manager.startTask(activity, task));
        Intent intent = AppTestSupport.nextStartedService(activity, ProductionService.class);
        // Creates the service from the manager's intent and delivers one start command with flags
        // 0 and start id 1, the way the system would.
        Robolectric.buildService(ProductionService.class, intent).create().startCommand(0, 1);

        // A one-slot array lets the listener hand out its result: "ok" on success, otherwise the
        // error text.
        final String[] result = new String[1];
        task.addListener(new ProductionTask.TaskListener() {
            @Override
            public void onProgress(int percentage) {
            }

            @Override
            public void onComplete(boolean ret, String err) {
                result[0] = ret ? "ok" : err;
            }
        });
        // Polls until the listener has written. Finishing also clears the ongoing task, which is
        // checked below.
        waitUntil(() -> result[0] != null);
        assertEquals("Invalid output path.", result[0]);
        assertTrue(task.isFinished());
        assertNull(manager.getOngoingTask());

        // a new process restores the last task from its preferences
        AppTestSupport.setStatic(TaskManager.class, "instance", null);
        // With the singleton dropped, getInstance builds a new manager. That manager must restore
        // the finished, not cancelled task under the same id.
        ProductionTask restored = TaskManager.getInstance().getLastTask();
        assertNotNull(restored);
        assertEquals(task.getTaskId(), restored.getTaskId());
        assertTrue(restored.isFinished());
        assertFalse(restored.isCancelled());

        // Clearing must reach storage as well, so a further new instance finds no last task.
        TaskManager.getInstance().clearLastTask();
        AppTestSupport.setStatic(TaskManager.class, "instance", null);
        assertNull(TaskManager.getInstance().getLastTask());
    }
}
