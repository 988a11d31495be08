/*
 * Robolectric tests that take the storyboard from picked photos through reordering, sorting,
 * resizing, cropping and deleting to the preview, then resume the saved project on a new run.
 * Further tests cover deleting the last photo, a cancelled crop, a photo removed from the device,
 * a new project's watermark and unreadable saved JSON. openStoryboardWith fills ProjectManager and
 * SelectionManager before building the activity. The helpers then drive it as a user would: grid
 * re-reads the laid-out RecyclerView, cellOf and shownOrder map cells back to Media through the
 * ID_VIEW_HOLDER tag, drag replays a long press, and pickFromSheet taps a row of the newest
 * dialog. Results are checked against the live singletons and against the project JSON in shared
 * preferences.
 */
package com.galrono.pixgram.storyboard;

import static com.galrono.pixgram.AppTestSupport.findText;
import static com.galrono.pixgram.AppTestSupport.waitUntil;
import static com.galrono.pixgram.AppTestSupport.idle;
import static com.galrono.pixgram.storyboard.StudioTestSupport.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galrono.mediapicker.activity.MediaPickerActivityV3;
import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.pixgram.AppTestSupport;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.activity.MediaChangeRoiActivity;
import com.galrono.pixgram.activity.PreviewActivityV3;
import com.galrono.pixgram.activity.StartActivityV2;
import com.galrono.pixgram.activity.StoryboardActivityV3;
import com.galrono.pixgram.watermark.OutputSize;
import com.galrono.pixgram.watermark.Project;
import com.galrono.pixgram.watermark.ProjectManager;
import com.vlog.makers.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import uk.co.senab.photoview.GridPhotoView;

/** The storyboard as a new user meets it after picking photos, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class StoryboardTest {

    /**
     * Photos in creation order, so picked.get(i) was taken at 1000*(i+1) ms; assertions name
     * photos by these indices. JUnit 4 makes a new test instance per test, so the list starts
     * empty each time.
     */
    private final List<Media> picked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The tests read process-wide singletons such as ProjectManager and SelectionManager, so
        // this runs before each test; the first test calls it again midway to stand for a new run
        // of the app.
        AppTestSupport.freshProcessState();
    }

    /** Home's "new project" makes a default project; the picker selects each tapped photo. */
    private ActivityController<StoryboardActivityV3> openStoryboardWith(int count) throws Exception {
        // setup() takes the activity through create, start and resume in one call, so the project
        // and the selection must already be in place before it is built.
        ProjectManager.getInstance().createDefaultProject();
        for (int i = 0; i < count; i++) {
            // takenAt grows with i: photo0 is the oldest at 1000 ms and photo3 the newest at 4000
            // ms, which the new-to-old sort assertions depend on.
            Media m = photo("photo" + i, 1000L * (i + 1));
            picked.add(m);
            SelectionManager.toggleSelection(m);
        }
        ActivityController<StoryboardActivityV3> c = Robolectric.buildActivity(StoryboardActivityV3.class).setup();
        idle();
        return c;
    }

    /**
     * Called again after every change that can re-lay the grid (size change, crop, delete), so
     * later lookups see cells from a fresh layout pass rather than stale children.
     */
    private static RecyclerView grid(StoryboardActivityV3 a) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a few frames lay the grid out
        return a.findViewById(R.id.storyboard_grid);
    }

    /** The cell showing this media. */
    private static View cellOf(RecyclerView grid, Media media) {
        // Only attached children are searched, so a photo scrolled out of view fails with
        // AssertionError; the tests use at most four photos, all of them on screen.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            // Matched by identity, so the tag must be the very Media object the test created, not
            // an equal copy.
            if (child.getTag(R.id.ID_VIEW_HOLDER) == media)
                return child;
        }
        throw new AssertionError("no cell for " + media.getImageUrl());
    }

    private static void pickFromSheet(String item) {
        // Takes whichever dialog was shown last, so it must follow the click that opens the sheet;
        // if no dialog was ever shown this is null and the next line throws NullPointerException.
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView row = findText(sheet.getWindow().getDecorView(), item);
        assertNotNull("no sheet item " + item, row);
        row.performClick();
        idle();
    }

    /** Long-press the cell, drag it over the target cell and let go, as a finger would. */
    private static void drag(RecyclerView grid, View from, View to) {
        // All events share one downTime, as a single gesture does, while each move and the up
        // event carry the advancing uptime.
        long down = SystemClock.uptimeMillis();
        // Cell centres in the grid's own coordinates, since getLeft and getTop are relative to the
        // parent the events are dispatched to.
        float x = from.getLeft() + from.getWidth() / 2f;
        float y = from.getTop() + from.getHeight() / 2f;
        float tx = to.getLeft() + to.getWidth() / 2f;
        float ty = to.getTop() + to.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the press for 800 ms of looper time, longer than the platform long-press
        // timeout, is what turns it into a drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Twenty steps 16 ms apart move the finger in a straight line to the target centre; step
        // 10, for example, is exactly halfway. With frames paused, each 16 ms idle lets the drag
        // logic run one frame at the new position.
        for (int step = 1; step <= 20; step++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (tx - x) * step / 20f, y + (ty - y) * step / 20f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, tx, ty, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); // the first frame after the drop
    }

    /** The photos in the order the grid draws them, row by row. */
    private static List<Object> shownOrder(RecyclerView grid) {
        // Children are sorted by position because their index order need not match what the grid
        // draws after a move.
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            cells.add(grid.getChildAt(i));
        // getY and getX include translation, so a cell that is still animating counts where it is
        // drawn. Sorting by y then x gives reading order, row by row.
        cells.sort(Comparator.comparing(View::getY).thenComparing(View::getX));
        List<Object> shown = new ArrayList<>();
        for (View cell : cells)
            shown.add(cell.getTag(R.id.ID_VIEW_HOLDER));
        return shown;
    }

    private static String savedJson() {
        // The preferences file and key the project is read from; gives null when nothing has been
        // saved yet.
        return PGApp.getInstance().getSharedPreferences("PREF_PROJECT_MANAGER_LAST_PROJECT", Context.MODE_PRIVATE)
                .getString("KEY_LAST_PROJECT", null);
    }

    private static int savedMediaCount() {
        // Any failure to read or parse becomes -1 rather than an exception, so waitUntil can keep
        // polling while the save is not there yet.
        try {
            return ProjectManager.getInstance().parseProject(savedJson()).getMediaList().size();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void arrangeCropDeleteAndGoOnToThePreviewThenResume() throws Exception {
        // frames only as the clock moves: the drag manager animates every frame while an item is held
        ShadowChoreographer.setPaused(true);
        ActivityController<StoryboardActivityV3> c = openStoryboardWith(4);
        StoryboardActivityV3 storyboard = c.get();
        RecyclerView grid = grid(storyboard);
        // All four cells are attached, which cellOf relies on.
        assertEquals(4, grid.getChildCount());
        assertEquals(storyboard.getString(R.string.storyboard_moment_title_plural, 4),
                ((TextView) storyboard.findViewById(R.id.title)).getText().toString());

        // move the last to first
        drag(grid, cellOf(grid, picked.get(3)), cellOf(grid, picked.get(0)));
        // After photo3 is dropped on photo0's cell it leads the model list, and the grid draws
        // exactly the model's order.
        assertEquals(picked.get(3), SelectionManager.getCurrentList().get(0));
        assertEquals(SelectionManager.getCurrentList(), shownOrder(grid));

        // sort new to old
        storyboard.findViewById(R.id.btn_sort).performClick();
        // Sorting by takenAt from new to old gives photo3, photo2, photo1, photo0 whatever the
        // earlier drag did, which the three checks below sample.
        pickFromSheet(storyboard.getString(R.string.storyboard_sort_new2old));
        assertEquals(picked.get(3), SelectionManager.getCurrentList().get(0));
        assertEquals(picked.get(2), SelectionManager.getCurrentList().get(1));
        assertEquals(picked.get(0), SelectionManager.getCurrentList().get(3));

        // landscape
        storyboard.findViewById(R.id.btn_size).performClick();
        pickFromSheet(storyboard.getString(R.string.storyboard_size_landscape));
        assertEquals(OutputSize.LANDSCAPE, ProjectManager.getInstance().getProject().getOutputSize());
        // The size change re-lays the grid, so the grid is fetched again before counting cells.
        grid = grid(storyboard);
        assertEquals(4, grid.getChildCount());

        // crop the second photo: tap it, zoom in on the crop screen, Done
        Media cropped = picked.get(2);
        cellOf(grid, cropped).performClick();
        // Tapping the cell only records the intent for the crop screen under Robolectric, so the
        // test builds MediaChangeRoiActivity from that intent itself and pauses the storyboard as
        // the system would.
        Intent roiIntent = shadowOf(storyboard).getNextStartedActivity();
        assertEquals(MediaChangeRoiActivity.class.getName(), roiIntent.getComponent().getClassName());
        c.pause();
        MediaChangeRoiActivity roi = Robolectric.buildActivity(MediaChangeRoiActivity.class, roiIntent).setup().get();
        final GridPhotoView photoView = roi.findViewById(R.id.media_roi);
        // Zooming is done only once the photo view has an image to scale.
        waitUntil(() -> photoView.getDrawable() != null);
        // Doubling the scale is what the later check expects to have narrowed the chosen region
        // below 0.9.
        photoView.setScale(2f);
        roi.findViewById(R.id.btn_done).performClick();
        assertTrue(roi.isFinishing());
        // The crop is checked only after the storyboard resumes and its posted work has run.
        c.resume();
        idle();
        assertTrue(cropped.getRoi().isAdjustedByUser());
        assertTrue(cropped.getRoi().getWidth() < 0.9f);

        // delete the oldest
        grid = grid(storyboard);
        // The delete mark inside the cell is clicked, not the cell itself, because a click on the
        // cell opens the crop screen.
        cellOf(grid, picked.get(0)).findViewById(R.id.delete_mark).performClick();
        idle();
        // With more than one photo the delete happens at once, with no confirmation; only the last
        // photo asks first.
        assertEquals(3, SelectionManager.getCount());
        assertEquals(storyboard.getString(R.string.storyboard_moment_title_plural, 3),
                ((TextView) storyboard.findViewById(R.id.title)).getText().toString());

        // Next: the preview opens and the saved project holds the three in that order with the crop
        storyboard.findViewById(R.id.btn_next).performClick();
        Intent preview = shadowOf(storyboard).getNextStartedActivity();
        assertEquals(PreviewActivityV3.class.getName(), preview.getComponent().getClassName());
        c.pause();
        // The save is not awaited directly, so the stored JSON is polled until it holds three
        // photos; -1 or an older count keeps the wait going.
        waitUntil(() -> savedMediaCount() == 3);
        Project saved = ProjectManager.getInstance().parseProject(savedJson());
        assertEquals(OutputSize.LANDSCAPE, saved.getOutputSize());
        // Expected saved order is photo3, photo2, photo1, since photo0, the oldest, was deleted.
        assertEquals(picked.get(3).getImageUrl(), saved.getMediaList().get(0).getImageUrl());
        assertEquals(picked.get(2).getImageUrl(), saved.getMediaList().get(1).getImageUrl());
        assertEquals(picked.get(1).getImageUrl(), saved.getMediaList().get(2).getImageUrl());
        assertTrue(saved.getMediaList().get(1).getRoi().isAdjustedByUser());
        // The crop's x must survive the round trip through JSON to within 1e-4.
        assertEquals(cropped.getRoi().getX(), saved.getMediaList().get(1).getRoi().getX(), 1e-4);
        c.stop().destroy();

        // a new run of the app: home, start, "yes" to the saved project
        AppTestSupport.freshProcessState();
        StartActivityV2 home = Robolectric.buildActivity(StartActivityV2.class).setup().get();
        idle();
        home.findViewById(R.id.home_start_button).performClick();
        idle();
        // A saved project in preferences makes the start button ask first; the positive button
        // takes the resume path.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The project appears only after the click returns, so it is polled for.
        waitUntil(() -> ProjectManager.getInstance().getProject() != null);
        Project resumed = ProjectManager.getInstance().getProject();
        assertEquals(3, resumed.getMediaList().size());
        assertEquals(picked.get(2).getImageUrl(), resumed.getMediaList().get(1).getImageUrl());
        assertTrue(resumed.getMediaList().get(1).getRoi().isAdjustedByUser());
        // Resuming also restores the selection, three photos as saved.
        assertEquals(3, SelectionManager.getCount());
        idle();
        // After resuming, the app goes on to the media picker.
        assertEquals(MediaPickerActivityV3.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingTheLastMomentAsksThenLeaves() throws Exception {
        ActivityController<StoryboardActivityV3> c = openStoryboardWith(1);
        StoryboardActivityV3 storyboard = c.get();
        RecyclerView grid = grid(storyboard);
        cellOf(grid, picked.get(0)).findViewById(R.id.delete_mark).performClick();
        // With one photo left the delete mark opens a confirmation dialog instead of deleting.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(storyboard.getString(R.string.storyboard_last_delete_message), shadowOf(ask).getMessage().toString());

        // "no" keeps it
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, SelectionManager.getCount());

        // "yes" empties the storyboard and goes back
        cellOf(grid, picked.get(0)).findViewById(R.id.delete_mark).performClick();
        // The confirmation is a new dialog, so the latest one is fetched again rather than reusing
        // the dismissed one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, SelectionManager.getCount());
        // Deleting the last photo also finishes the storyboard.
        assertTrue(storyboard.isFinishing());
    }

    @Test
    public void cancellingTheCropKeepsThePhotoAsItWas() throws Exception {
        ActivityController<StoryboardActivityV3> c = openStoryboardWith(2);
        StoryboardActivityV3 storyboard = c.get();
        cellOf(grid(storyboard), picked.get(1)).performClick();
        Intent roiIntent = shadowOf(storyboard).getNextStartedActivity();
        c.pause();
        MediaChangeRoiActivity roi = Robolectric.buildActivity(MediaChangeRoiActivity.class, roiIntent).setup().get();
        roi.findViewById(R.id.btn_cancel).performClick();
        assertTrue(roi.isFinishing());
        c.resume();
        idle();
        // Cancel leaves the region marked as not adjusted by the user.
        assertTrue(!picked.get(1).getRoi().isAdjustedByUser());
        // the action was taken off the stack: the crop screen opened now finds nothing to edit
        assertNull(PGApp.getMediaService().peek());
    }

    @Test
    public void aPhotoGoneFromTheDeviceLeavesTheCropScreenFreeToLeave() throws Exception {
        ActivityController<StoryboardActivityV3> c = openStoryboardWith(2);
        StoryboardActivityV3 storyboard = c.get();
        cellOf(grid(storyboard), picked.get(1)).performClick();
        Intent roiIntent = shadowOf(storyboard).getNextStartedActivity();
        c.pause();
        // the photo was deleted from the device after it was picked
        assertTrue(new File(picked.get(1).getImageUrl()).delete());
        MediaChangeRoiActivity roi = Robolectric.buildActivity(MediaChangeRoiActivity.class, roiIntent).setup().get();
        // The dialog shown while the crop screen loads must close by itself when the file is gone,
        // and cancel must still finish the activity afterwards.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        roi.findViewById(R.id.btn_cancel).performClick();
        assertTrue(roi.isFinishing());
    }

    @Test
    public void aNewProjectCarriesTheAppWatermarkWhileAdsAskForIt() throws Exception {
        ProjectManager.getInstance().createDefaultProject();
        Project project = ProjectManager.getInstance().getProject();
        // A default project starts square.
        assertEquals(OutputSize.SQUARE, project.getOutputSize());
        // a fresh, unpaid install: ads are on, so the project carries the app's name as its watermark
        assertTrue(PGApp.getService().needsWatermark());
        assertTrue(project.hasWatermark());
        // The watermark title is the app's name string.
        assertEquals(PGApp.getInstance().getString(R.string.app_name), project.getWatermarkInfo().title);
    }

    @Test
    public void anUnreadableSavedProjectLoadsAsAnError() throws Exception {
        // commit writes synchronously, so the bad value is stored before the load starts.
        PGApp.getInstance().getSharedPreferences("PREF_PROJECT_MANAGER_LAST_PROJECT", Context.MODE_PRIVATE)
                .edit().putString("KEY_LAST_PROJECT", "{not json").commit();
        // One-element arrays because the lambda may capture only effectively final locals yet has
        // to hand back its result.
        final Exception[] error = new Exception[1];
        final boolean[] done = new boolean[1];
        ProjectManager.getInstance().loadLastProject((project, e) -> {
            error[0] = e;
            done[0] = true;
        });
        // Polls until the callback has run, whatever it reported.
        waitUntil(() -> done[0]);
        assertNotNull(error[0]);
        // A failed load leaves no current project.
        assertNull(ProjectManager.getInstance().getProject());
    }
}
