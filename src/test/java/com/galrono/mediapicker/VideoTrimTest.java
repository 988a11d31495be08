/*
 * Drives the video trim screen end to end under Robolectric. A 10 s video is backed by a shadow
 * media extractor track, a StackAction carrying the Media is pushed on the app's action stack, and
 * the trim activity is then built and started. The tests tap the one-second cells and the Select,
 * Done and Cancel buttons. They then check the markers, the info text, the activity result, what
 * was written back into the same Media object and SelectionManager, and the three-minute warning.
 */
package com.galrono.mediapicker;

import static com.galrono.mediapicker.PickerTestSupport.itemAt;
import static com.galrono.mediapicker.PickerTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaFormat;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galrono.mediapicker.activity.MediaPickerActivityV3;
import com.galrono.mediapicker.activity.MediaPickerVideoEditActivity;
import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.mediapicker.service.action.ActionStack;
import com.galrono.mediapicker.service.action.StackAction;
import com.galrono.pixgram.AppTestSupport;
import com.vlog.makers.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The trim screen for a 10 s video, opened the way the picker opens it: an action pushed on the
 * stack, then the screen started. One cell a second; Done hands the kept ranges back.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTrimTest {

    private Media video;
    private StackAction action;
    /**
     * Kept so tearDown can stop and destroy the screen when a test leaves it running.
     */
    private ActivityController<MediaPickerVideoEditActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Resets the app's statics first, so the action stack and selection start empty.
        AppTestSupport.freshProcessState();
        SelectionManager.clearSelection();
        // a 10 s video the device's extractor can open
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a3.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes only make the file exist; what the screen learns about the video comes
            // from the extractor track registered below for this path.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 64, 48);
        // 10_000_000 µs is 10 s, the same length as the Media's 10000 ms set below.
        format.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        // Drops tracks registered by earlier tests before adding this one.
        ShadowMediaExtractor.reset();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, new byte[64]);
        video = new Media(1, "1001", file.getPath(), file.getPath(), 0);
        video.setDuration(10000);
    }

    @After
    public void tearDown() {
        // Done and Cancel finish the screen; screens other tests leave running are taken down
        // here.
        if (controller != null && !controller.get().isFinishing()) controller.pause().stop().destroy();
        // The stack is emptied so no action pushed by this test stays on it for the next test.
        ActionStack stack = PGAppAccessor.getMediaService();
        while (stack.peek() != null) stack.pop();
        SelectionManager.clearSelection();
    }

    private MediaPickerVideoEditActivity openTrim() {
        // as LocalPhotoFragment.pushVideoEditAction does it
        action = new StackAction();
        // The picker activity is built but never set up; it only fills the action's activity.
        action.setActivity(Robolectric.buildActivity(MediaPickerActivityV3.class).get());
        action.setPreProcessing(video);
        Bundle parameters = new Bundle();
        parameters.putParcelable("media", video);
        // The Media also goes into the parameters bundle under "media", as a Parcelable.
        action.parameters = parameters;
        action.setTargetClass(MediaPickerVideoEditActivity.class);
        PGAppAccessor.getMediaService().push(action);

        // setup runs create, start and resume; settle then runs what the screen posted in its
        // first second.
        controller = Robolectric.buildActivity(MediaPickerVideoEditActivity.class).setup();
        settle();
        return controller.get();
    }

    private RecyclerView cells() {
        return (RecyclerView) controller.get().findViewById(R.id.snapshot_recycler);
    }

    private void tapCell(int second) {
        itemAt(cells(), second).performClick();
        settle();
    }

    private boolean marked(int second) {
        return itemAt(cells(), second).findViewById(R.id.marker).getVisibility() == android.view.View.VISIBLE;
    }

    @Test
    public void deselectSecondsThreeToFiveThenDoneKeepsTwoRanges() {
        MediaPickerVideoEditActivity trim = openTrim();
        // Ten cells, one per second of the 10 s video.
        assertEquals(10, cells().getAdapter().getItemCount());
        assertEquals(":03", ((TextView) itemAt(cells(), 3).findViewById(R.id.timestamp)).getText().toString());

        trim.findViewById(R.id.btn_select).performClick();
        settle();
        assertTrue(marked(0) && marked(9));
        // After Select all, the button offers Unselect all.
        assertEquals(trim.getString(R.string.video_unselect_all),
                ((TextView) trim.findViewById(R.id.btn_select)).getText().toString());

        tapCell(3);
        tapCell(4);
        tapCell(5);
        assertFalse(marked(4));
        assertTrue(marked(2) && marked(6));
        // Seconds 3, 4 and 5 are off, so 7 of the 10 seconds are kept.
        assertEquals("0:07  |  0:10", ((TextView) trim.findViewById(R.id.video_info)).getText().toString());

        trim.findViewById(R.id.btn_done).performClick();
        settle();

        assertTrue(trim.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(trim).getResultCode());
        // the picker's Media now holds 0-3 s and 6-10 s
        for (int s = 0; s < 10; s++) {
            // s < 3 || s > 5 is true exactly for the kept seconds 0 to 2 and 6 to 9.
            assertEquals("second " + s, s < 3 || s > 5, video.isPeriodSelected(s * 1000000L));
        }
        assertEquals(2, video.getClips().size());
        // 7000 ms: two runs of 3 s and 4 s.
        assertEquals(7000, video.getSelectedDuration());
        assertTrue(video.isSelected());
        // The selection holds this same Media instance, not a copy.
        assertSame(video, SelectionManager.getCurrentList().get(0));
        Media result = action.result.getParcelable("media");
        assertNotNull(result);
    }

    @Test
    public void cancelKeepsTheMediaUnchanged() {
        MediaPickerVideoEditActivity trim = openTrim();
        trim.findViewById(R.id.btn_select).performClick();
        settle();
        tapCell(3);

        trim.findViewById(R.id.btn_cancel).performClick();
        settle();

        assertTrue(trim.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(trim).getResultCode());
        // nothing handed back and nothing picked
        assertNull(action.result);
        assertFalse(video.isSelected());
        assertEquals(0, SelectionManager.getCount());
    }

    @Test
    public void selectingPastThreeMinutesWarns() {
        // other videos already take 175 s of the three minutes
        Media other = new Media(1, "1001", "/sdcard/DCIM/long.mp4", "/sdcard/DCIM/long.mp4", 0);
        // 175000 ms of the 180 s budget is used, leaving 5 s for this video.
        other.setDuration(175000);
        other.setSelected(true, true);
        List<Media> selection = new ArrayList<>();
        selection.add(other);
        SelectionManager.setMediaList(selection);

        MediaPickerVideoEditActivity trim = openTrim();
        for (int s = 0; s < 5; s++) tapCell(s);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Cells 0 to 4 use the 5 s left, so no dialog yet.
        assertTrue(marked(4));

        tapCell(5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(trim.getString(R.string.source_video_reach_maximum), shadowOf(dialog).getMessage().toString());
        // A sixth second would pass 180 s, so the warning shows and cell 5 stays unmarked.
        assertFalse(marked(5));
    }
}
