/*
 * Robolectric tests of the production screen. Two of them run a real production task over a
 * project built in the before method; the third checks the screen restoring a finished task from
 * saved preferences. Setup writes two small JPEGs and copies a bundled music asset into the files
 * directory, then loads them into the default project that ProductionActivityV2 hands to
 * TaskManager. The screen starts ProductionService, and the tests build and start that service
 * from its started intent themselves, then poll the task and TaskManager until the run is over.
 * Results are read from the screen's views, the output files, the clip table and the service's
 * stop state.
 */
package com.galrono.pixgram.activity;

import static com.galrono.pixgram.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrono.common.util.AppUtils;
import com.galrono.mediapicker.model.Media;
import com.galrono.pixgram.AppTestSupport;
import com.galrono.pixgram.service.clip.Clip;
import com.galrono.pixgram.service.music.Track;
import com.galrono.pixgram.service.production.ProductionService;
import com.galrono.pixgram.service.production.ProductionTask;
import com.galrono.pixgram.service.production.TaskManager;
import com.galrono.pixgram.storyboard.PreviewDurationFragment.DurationStyle;
import com.galrono.pixgram.watermark.Project;
import com.galrono.pixgram.watermark.ProjectManager;
import com.google.gson.Gson;
import com.vlog.makers.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The production screen: a project of two photos and a music track goes to TaskManager,
 * ProductionService runs its ProductionTask, which drives MovieEncoder. Robolectric's MediaCodec
 * gives the video pass no input surface, so here a run ends after the audio pass (30%).
 */
@RunWith(RobolectricTestRunner.class)
public class ProductionTest {

    /**
     * Application context, used for the files directory and shared preferences.
     */
    private Context context;

    @After
    public void leaveNoState() throws Exception {
        AppTestSupport.leaveNoState();
    }

    @Before
    public void twoPhotosAndMusic() throws Exception {
        AppTestSupport.freshProcessState();
        context = RuntimeEnvironment.getApplication();
        // The AVC encoder is registered before any test opens the production screen that ends up
        // creating one.
        AppTestSupport.addAvcEncoder();

        List<Media> photos = new ArrayList<>();
        for (String name : new String[]{"p1.jpg", "p2.jpg"}) {
            File file = new File(context.getFilesDir(), name);
            // One colour at 64 by 48 pixels keeps each photo tiny while still giving a real
            // decodable JPEG on disk.
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Both path arguments of Media point at the same file, so whichever one the production
            // reads, the photo is there.
            photos.add(new Media(0, "album", file.getPath(), file.getPath(), 0));
        }
        File music = new File(context.getFilesDir(), "happy_steps.m4a");
        // Copying the asset gives the track a real file path for the audio pass to read.
        AppUtils.copyAssetToFile(context, "music/happy_steps.m4a", music.getPath());

        ProjectManager.getInstance().createDefaultProject();
        Project project = ProjectManager.getInstance().getProject();
        project.setMediaList(photos);
        project.setMusicTrack(new Track("Happy Steps", music.getPath(), "", "", "", "", true));
        project.setMusicTiming(0, 1000);
        project.setSpeed(500, DurationStyle.DEFAULT);   // a one-second movie keeps the run short
    }

    /** Opens the screen and runs the service it starts, as the system would. */
    private ServiceController<ProductionService> startService(ProductionActivityV2 screen) {
        Intent intent = AppTestSupport.nextStartedService(screen, ProductionService.class);
        assertNotNull("no production service started", intent);
        // create then startCommand(0, 1) runs onCreate and onStartCommand with no flags and start
        // id 1. The controller is returned so the service's stop state can be checked afterward.
        return Robolectric.buildService(ProductionService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void productionRunsThroughTheEncoderAsFarAsTheHostAllows() {
        ProductionActivityV2 screen = Robolectric.buildActivity(ProductionActivityV2.class).setup().get();
        // The task is registered in TaskManager as soon as the screen is set up, before the
        // service runs it.
        ProductionTask task = TaskManager.getInstance().getOngoingTask();
        assertNotNull(task);
        ServiceController<ProductionService> service = startService(screen);
        AppTestSupport.print("production", AppTestSupport.texts(screen));

        ProgressBar bar = screen.findViewById(R.id.progresbar_production);
        // A one-element array lets the lambda keep the highest progress seen. Sampling on every
        // poll records the peak even if the bar changes later.
        final int[] best = {0};
        waitUntil(() -> {
            best[0] = Math.max(best[0], bar.getProgress());
            // Waiting for both the task's finished flag and TaskManager's empty slot means the
            // checks below see the end state of both.
            return task.isFinished() && TaskManager.getInstance().getOngoingTask() == null;
        });
        // A further 10 ms of main-looper time lets UI updates posted at the end of the run reach
        // the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        AppTestSupport.print("production (end)", AppTestSupport.texts(screen));

        // progress reached the screen: the audio pass is the first 30%
        assertTrue("progress " + best[0], best[0] >= 2900);
        // The text shows whole percent: a bar at 3000 divides by 100 to 30, which is formatted
        // into production_activity_percentage.
        assertEquals(String.format(screen.getString(R.string.production_activity_percentage), bar.getProgress() / 100),
                ((TextView) screen.findViewById(R.id.textview_progress_percentage)).getText().toString());
        // the video pass needs a device's encoder surface: the failure shows and its files are gone
        assertEquals(screen.getString(R.string.production_activity_failed_to_produce),
                ((TextView) screen.findViewById(R.id.prouction_main_desc)).getText().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Neither the movie nor its ".thumb" may be left behind after the failed run, and no clip
        // row may have been added.
        assertFalse(new File(outputOf(task)).exists());
        assertFalse(new File(outputOf(task) + ".thumb").exists());
        assertEquals(0, AppTestSupport.queryClips().size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Reads the task's private videoPath field by reflection. Any reflection error, such as the
     * field being renamed, becomes an unchecked exception that fails the test.
     */
    private static String outputOf(ProductionTask task) {
        try {
            java.lang.reflect.Field f = ProductionTask.class.getDeclaredField("videoPath");
            f.setAccessible(true);
            return (String) f.get(task);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void cancelStopsTheProductionAndRemovesItsFiles() {
        ProductionActivityV2 screen = Robolectric.buildActivity(ProductionActivityV2.class).setup().get();
        ProductionTask task = TaskManager.getInstance().getOngoingTask();
        ServiceController<ProductionService> service = startService(screen);
        // The output path is taken before cancelling so the file checks below know which files to
        // look for.
        String output = outputOf(task);

        // Back asks for confirmation first. Pressing the positive button confirms, and the screen
        // finishing shows the cancel went through.
        screen.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(screen::isFinishing);

        assertTrue(task.isFinished());
        assertTrue(task.isCancelled());
        assertFalse(new File(output).exists());
        assertFalse(new File(output + ".thumb").exists());
        // A cancelled task must also leave TaskManager with no ongoing task and the service
        // stopped by itself.
        assertNull(TaskManager.getInstance().getOngoingTask());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, AppTestSupport.queryClips().size());
    }

    @Test
    public void aFinishedProductionShowsTheReadyPanelAndOpensItsClip() {
        // a production that finished on the device: its clip row and the saved last task
        Clip clip = AppTestSupport.insertClip(new Clip(0L, "", "/m.mp4", "/m.mp4.thumb", 2, 4000000L, new Date(), ""));
        // Writes the last-task preferences as a completed run leaves them: an id, the video path,
        // the clip as Gson JSON, and state 2, the value under which the ready-panel checks below
        // are made.
        context.getSharedPreferences("PREF_PRODUCTION_LAST_TASK", Context.MODE_PRIVATE).edit()
                .putString("PRODUCTION_TASK_PREF_KEY_UNIQUE_ID", "done")
                .putString("PRODUCTION_TASK_PREF_LEY_VIDEO_PATH", "/m.mp4")
                .putString("PRODUCTION_TASK_PREF_KEY_CLIP", new Gson().toJson(clip))
                .putInt("PRODUCTION_TASK_PREF_KEY_STATE", 2)
                .commit();

        ProductionActivityV2 screen = Robolectric.buildActivity(ProductionActivityV2.class).setup().get();
        // Two seconds of main-looper time let delayed work in the restore run before the panel is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppTestSupport.print("production ready", AppTestSupport.texts(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.production_action_panel).getVisibility());
        assertEquals(screen.getString(R.string.production_activity_video_ready),
                ((TextView) screen.findViewById(R.id.prouction_main_desc)).getText().toString());
        // 10000 is full progress on this bar.
        assertEquals(10000, ((ProgressBar) screen.findViewById(R.id.progresbar_production)).getProgress());
        // A restored finished task must not start the service again.
        assertNull(AppTestSupport.nextStartedService(screen, ProductionService.class));

        screen.findViewById(R.id.production_go_gallery).performClick();
        Intent browse = shadowOf(screen).getNextStartedActivity();
        assertEquals(BrowseActivityV2.class.getName(), browse.getComponent().getClassName());
        // The gallery button opens the browse screen at the id of the clip stored in the saved
        // JSON.
        assertEquals(clip.getId(), browse.getLongExtra("id", -1));
    }
}
