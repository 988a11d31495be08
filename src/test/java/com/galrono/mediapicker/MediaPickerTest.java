/*
 * Drives MediaPickerActivityV3 as a user would, under Robolectric, against FakeMediaStore. setUp
 * resets process-wide state, seeds a Camera album of five items over two days and a one-photo
 * Screenshots album, and grants storage permissions. openPicker builds the activity and waits for
 * the grid to show Camera's seven rows. Each test then clicks cells, album rows and buttons and
 * checks the grid, dialogs, the static SelectionManager list and the next started activity.
 * SelectionManager is static, so it is cleared both before and after every test.
 */
package com.galrono.mediapicker;

import static com.galrono.mediapicker.PickerTestSupport.itemAt;
import static com.galrono.mediapicker.PickerTestSupport.settle;
import static com.galrono.pixgram.AppTestSupport.findText;
import static com.galrono.pixgram.AppTestSupport.texts;
import static com.galrono.pixgram.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galrono.mediapicker.activity.MediaPickerActivityV3;
import com.galrono.mediapicker.adapter.PhotoGridAdapter;
import com.galrono.mediapicker.model.Media;
import com.galrono.mediapicker.model.SelectionManager;
import com.galrono.mediapicker.service.MediaScanner;
import com.galrono.pixgram.AppTestSupport;
import com.galrono.pixgram.activity.StoryboardActivityV3;
import com.galrono.pixgram.font.LocaleUtils;
import com.galrono.pixgram.watermark.ProjectManager;
import com.vlog.makers.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.kennyc.bottomsheet.BottomSheet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The picker as a person uses it: photos and a video in MediaStore, the albums list, an album's grid
 * with day headers, picking single items and a whole day, Next to the storyboard.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerTest {

    /**
     * Times of the newest item of each Camera day, used to build the expected header text.
     */
    private long dayA, dayB;
    private ActivityController<MediaPickerActivityV3> controller;

    /**
     * Local-time millis for the given day and hour of a fixed month, with seconds and millis
     * zeroed so equal arguments always give equal values.
     */
    private static long at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MAY, day, hour, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Before
    public void setUp() throws Exception {
        // a new process: fresh event bus, no album remembered from an earlier run
        AppTestSupport.freshProcessState();
        // MediaScanner keeps the open album in a static field; clearing it makes the picker start
        // on the newest album instead of one left by an earlier test.
        AppTestSupport.setStatic(MediaScanner.class, "currentAlbum", null);
        FakeMediaStore.install();
        dayA = at(2, 10);
        dayB = at(1, 12);
        // album "Camera": day A holds a1, a2 and a 10 s video; day B holds b1 and b2
        FakeMediaStore.insert("/sdcard/DCIM/a1.jpg", "1001", "Camera", at(2, 10), 0);
        FakeMediaStore.insert("/sdcard/DCIM/a2.jpg", "1001", "Camera", at(2, 9), 0);
        FakeMediaStore.insert("/sdcard/DCIM/a3.mp4", "1001", "Camera", at(2, 8), 10000);
        FakeMediaStore.insert("/sdcard/DCIM/b1.jpg", "1001", "Camera", at(1, 12), 0);
        FakeMediaStore.insert("/sdcard/DCIM/b2.jpg", "1001", "Camera", at(1, 11), 0);
        // album "Screenshots": one photo, older than Camera's newest
        FakeMediaStore.insert("/sdcard/Pictures/s1.png", "1002", "Screenshots", at(2, 7), 0);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ProjectManager.getInstance().createDefaultProject();
        SelectionManager.clearSelection();
    }

    @After
    public void tearDown() {
        // controller is set only by openPicker, so tests that fail before it skip the teardown of
        // the activity.
        if (controller != null) controller.pause().stop().destroy();
        SelectionManager.clearSelection();
    }

    private MediaPickerActivityV3 openPicker() throws Exception {
        // setup() runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MediaPickerActivityV3.class).setup();
        final RecyclerView grid = grid();
        // Seven rows are Camera's five items plus one header per day; the album loads
        // asynchronously, hence the wait.
        waitUntil(() -> count(grid) == 7);
        settle();
        return controller.get();
    }

    private static int count(RecyclerView list) {
        // Returns -1 while no adapter is set, so waitUntil keeps polling instead of failing on
        // null.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private RecyclerView grid() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler_view);
    }

    private void tap(int position) {
        // Settles after the click so selection changes and redraws land before the caller asserts.
        itemAt(grid(), position).performClick();
        settle();
    }

    private List<String> selectedPaths() {
        List<String> paths = new ArrayList<>();
        for (Media m : SelectionManager.getCurrentList()) paths.add(m.getImageUrl());
        return paths;
    }

    private String day(long ms) {
        return new SimpleDateFormat("MMM d, yyyy", LocaleUtils.getCurrentLocale()).format(ms);
    }

    @Test
    public void pickPhotosAndADayThenNextOpensTheStoryboard() throws Exception {
        // album "Trip", three pages of 50: 50 items on Mar 10, 41 on Mar 9, 18 on Mar 8 (across the page end)
        List<String> trip = new ArrayList<>();
        // 50 + 41 + 18 = 109 media and three headers, 112 rows; with 50 media a page the third
        // day's items (media 91..108) start in the second page and end in the third.
        int[] perDay = {50, 41, 18};
        for (int d = 0; d < 3; d++) {
            Calendar c = Calendar.getInstance();
            c.set(2024, Calendar.MARCH, 10 - d, 20, 0, 0);
            trip.add(day(c.getTimeInMillis()));
            for (int i = 0; i < perDay[d]; i++) {
                trip.add("/sdcard/Trip/d" + d + "_" + i + ".jpg");
                // Each item is a minute older than the one before it, so trip lists, in display
                // order, a day string followed by that day's paths.
                FakeMediaStore.insert(trip.get(trip.size() - 1), "1003", "Trip", c.getTimeInMillis() - i * 60000L, 0);
            }
        }
        MediaPickerActivityV3 picker = openPicker();
        // The title counts media only: 5, not the 7 rows.
        assertEquals("Camera (5)", ((TextView) picker.findViewById(R.id.album_title)).getText().toString());

        // the albums list: all three albums, newest first; switching album and back
        picker.findViewById(R.id.folder_selection).performClick();
        settle();
        RecyclerView albums = (RecyclerView) picker.findViewById(R.id.folder_listview);
        assertNotNull(albums);
        List<String> rows = texts(albums);
        // Albums sort by their newest item: Camera, then Screenshots, whose one photo is older
        // than Camera's newest, then Trip, whose items are the oldest.
        assertTrue(rows.toString(), rows.indexOf("Camera") >= 0 && rows.indexOf("Screenshots") > rows.indexOf("Camera")
                && rows.indexOf("Trip") > rows.indexOf("Screenshots"));
        // Rows are found by their text rather than by fixed index, since the list can hold rows
        // other than albums.
        int tripRow = -1, camera = -1;
        for (int i = 0; i < albums.getAdapter().getItemCount(); i++) {
            List<String> t = texts(itemAt(albums, i));
            if (t.contains("Trip")) tripRow = i;
            if (t.contains("Camera")) camera = i;
        }
        itemAt(albums, tripRow).performClick();
        // 112 rows = 109 media + 3 headers, while the title again counts media only.
        AppTestSupport.waitUntil(() -> count(grid()) == 112);
        settle();
        assertEquals(View.GONE, picker.findViewById(R.id.folder_frag_container).getVisibility());
        assertEquals("Trip (109)", ((TextView) picker.findViewById(R.id.album_title)).getText().toString());
        // pages answered, as the grid hears of them
        final int[] pages = {0};
        // Each onItemRangeChanged call is taken as one page reaching the grid.
        grid().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int from, int count) {
                pages[0]++;
            }
        });

        // the files move out of the album while it shows: the second page comes back empty, asked for once
        ContentValues bucket = new ContentValues();
        bucket.put(MediaStore.Images.Media.BUCKET_ID, "1009");
        ContentResolver store = picker.getContentResolver();
        // Moving every Trip row to bucket 1009 makes page queries for bucket 1003 return nothing.
        store.update(MediaStore.Files.getContentUri("external"), bucket, "bucket_id=1003", null);
        // Asking for row 60, past the first page, starts the second page's fetch; the returned
        // view is not used.
        itemAt(grid(), 60);
        AppTestSupport.waitUntil(() -> pages[0] > 0);
        // A second request after the empty answer must not fetch again; the sleep gives any repeat
        // fetch time to arrive before asserting exactly one.
        itemAt(grid(), 60);
        Thread.sleep(200);
        settle();
        assertEquals(1, pages[0]);
        // back in place and the album opened again: every cell loads, each item once, newest first,
        // under one header a day; each page is asked for once
        bucket.put(MediaStore.Images.Media.BUCKET_ID, "1003");
        store.update(MediaStore.Files.getContentUri("external"), bucket, "bucket_id=1009", null);
        picker.findViewById(R.id.folder_selection).performClick();
        settle();
        // Reset before reopening so only the new load's pages are counted.
        pages[0] = 0;
        itemAt(albums, tripRow).performClick();
        AppTestSupport.waitUntil(() -> count(grid()) == 112);
        List<String> shown = new ArrayList<>();
        for (int p = 0; p < 112; p++) {
            final int at = p;
            // Waits until the view at p has been bound for p, read from its ID_VIEW_HOLDER_POS
            // tag, so its content is that row's and not a recycled one's.
            AppTestSupport.waitUntil(() -> Integer.valueOf(at).equals(itemAt(grid(), at).getTag(R.id.ID_VIEW_HOLDER_POS)));
            TextView date = (TextView) itemAt(grid(), p).findViewById(R.id.dateText);
            // Header rows have a dateText and give the day string; media rows give their path
            // through the adapter's wrapper, matching how trip was built.
            shown.add(date != null ? date.getText().toString() : ((PhotoGridAdapter) grid().getAdapter()).getWrapper(p).getImageUrl());
        }
        assertEquals(trip, shown);
        // 109 media at 50 a page take three pages, each fetched once.
        assertEquals(3, pages[0]);
        // "Select all" on Mar 8 picks the whole day, both pages of it
        tap(93);
        assertEquals(trip.subList(94, 112), selectedPaths());
        // A second tap on the same header deselects the whole day.
        tap(93);
        assertEquals(0, SelectionManager.getCount());

        picker.findViewById(R.id.folder_selection).performClick();
        settle();
        itemAt(albums, camera).performClick();
        waitUntil(() -> count(grid()) == 7);
        settle();

        // the grid: day A header, a1, a2, the video, day B header, b1, b2
        RecyclerView.Adapter adapter = grid().getAdapter();
        // View type 1 is a day header and 0 a media cell.
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(4));
        assertEquals(0, adapter.getItemViewType(1));
        assertTrue(texts(itemAt(grid(), 0)).contains(day(dayA)));
        assertTrue(texts(itemAt(grid(), 4)).contains(day(dayB)));
        assertEquals(View.VISIBLE, itemAt(grid(), 3).findViewById(R.id.video_info).getVisibility());
        // The 10000 ms duration shows as "0:10".
        assertEquals("0:10", ((TextView) itemAt(grid(), 3).findViewById(R.id.video_duration)).getText().toString());

        // three single items, then the whole of day B, then one deselected
        tap(1);
        tap(2);
        tap(5);
        assertEquals(3, SelectionManager.getCount());
        assertEquals(View.VISIBLE, itemAt(grid(), 1).findViewById(R.id.selectMaker).getVisibility());
        // b1 is already picked, so the header adds only b2: the count goes from 3 to 4 and the
        // header then offers to deselect all.
        tap(4);
        assertEquals(4, SelectionManager.getCount());
        assertTrue(texts(itemAt(grid(), 4)).contains(picker.getString(R.string.deselect_all)));
        // Tapping a2 again deselects it and hides its marker.
        tap(2);
        assertEquals(View.GONE, itemAt(grid(), 2).findViewById(R.id.selectMaker).getVisibility());
        assertEquals(3, SelectionManager.getCount());
        assertEquals("3 moments", ((TextView) picker.findViewById(R.id.selected_photo_counter)).getText().toString());
        assertEquals("3/90", ((TextView) picker.findViewById(R.id.photo_count)).getText().toString());

        // Next opens the storyboard with the selection
        View next = picker.findViewById(R.id.next_btn);
        assertTrue(next.isEnabled());
        next.performClick();
        settle();
        Intent started = shadowOf(picker).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(StoryboardActivityV3.class.getName(), started.getComponent().getClassName());
        List<String> expected = new ArrayList<>();
        expected.add("/sdcard/DCIM/a1.jpg");
        expected.add("/sdcard/DCIM/b1.jpg");
        expected.add("/sdcard/DCIM/b2.jpg");
        // a2 was removed, leaving a1, b1 from its single tap and b2 from the header, in the order
        // they were picked.
        assertEquals(expected, selectedPaths());
    }

    @Test
    public void nextWithNothingSelectedDoesNotLeave() throws Exception {
        MediaPickerActivityV3 picker = openPicker();
        View next = picker.findViewById(R.id.next_btn);
        assertFalse(next.isEnabled());
        // a tap on the disabled button, as a finger makes it
        long t = SystemClock.uptimeMillis();
        // performClick would run a click listener even on a disabled view, so a finger-like down
        // and up is dispatched instead, which a disabled view does not turn into a click.
        next.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        next.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    @Test
    public void pickingPastTheLimitWarns() throws Exception {
        // the selection already holds the most a movie may take
        List<Media> full = new ArrayList<>();
        // Fills the selection to getMaxCount with items whose paths are not in the store.
        for (int i = 0; i < SelectionManager.getMaxCount(); i++) {
            Media m = new Media(0, "9", "/sdcard/x" + i + ".jpg", "/sdcard/x" + i + ".jpg", i);
            m.setSelected(true, false);
            full.add(m);
        }
        SelectionManager.setMediaList(full);
        openPicker();

        // Tapping a1 one past the limit shows the maximum-reached dialog and leaves both the count
        // and a1's marker unchanged.
        tap(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(controller.get().getString(R.string.source_reach_maximum),
                shadowOf(dialog).getMessage().toString());
        assertEquals(SelectionManager.getMaxCount(), SelectionManager.getCount());
        assertEquals(View.GONE, itemAt(grid(), 1).findViewById(R.id.selectMaker).getVisibility());
    }

    @Test
    public void facebookRowWithoutALoginAsksToLogIn() throws Exception {
        // the SDK starts through its manifest provider, as on a device
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class);
        MediaPickerActivityV3 picker = openPicker();
        picker.findViewById(R.id.folder_selection).performClick();
        settle();
        RecyclerView albums = (RecyclerView) picker.findViewById(R.id.folder_listview);
        // the first row is Facebook's; without a network the login is not tried
        assertTrue(texts(itemAt(albums, 0)).contains("Facebook"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info means offline: the picker shows a snackbar and starts no
        // activity.
        shadowOf(cm).setActiveNetworkInfo(null);
        itemAt(albums, 0).performClick();
        settle();
        // The snackbar's text view is found in the decor view by the design library's id.
        TextView notice = (TextView) picker.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertNotNull(notice);
        assertEquals(picker.getString(R.string.network_error), notice.getText().toString());
        assertNull(shadowOf(picker).getNextStartedActivity());

        // online but not logged in: the Facebook login screen opens
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        itemAt(albums, 0).performClick();
        settle();
        Intent login = shadowOf(picker).getNextStartedActivity();
        assertNotNull(login);
        assertEquals(com.facebook.FacebookActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void aPickedVideosSheetDeselectsIt() throws Exception {
        // picked carries the same bucket, path and time as a3, with id 1, a3's row id in the fresh
        // table.
        Media picked = new Media(1, "1001", "/sdcard/DCIM/a3.mp4", "/sdcard/DCIM/a3.mp4", at(2, 8));
        picked.setDuration(10000);
        picked.setSelected(true, true);
        List<Media> selection = new ArrayList<>();
        selection.add(picked);
        SelectionManager.setMediaList(selection);
        MediaPickerActivityV3 picker = openPicker();
        // Row 3 is the video (header, a1, a2, a3), shown as already picked.
        assertEquals(View.VISIBLE, itemAt(grid(), 3).findViewById(R.id.selectMaker).getVisibility());

        // back twice from another screen: one grid stays, so a tap on the picked video opens one
        // sheet: trim or deselect
        for (int i = 0; i < 2; i++) controller.pause().stop().restart().start().resume();
        waitUntil(() -> count(grid()) == 7);
        tap(3);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheet);
        assertTrue(sheet.isShowing());
        List<String> items = texts(sheet.getWindow().getDecorView());
        // Exactly two entries: trim first, then deselect.
        assertEquals(2, items.size());
        assertEquals(picker.getString(R.string.mediapicker_video_edit), items.get(0));
        assertEquals(picker.getString(R.string.mediapicker_video_deselect), items.get(1));

        // Choosing deselect closes the sheet and empties the selection.
        findText(sheet.getWindow().getDecorView(), items.get(1)).performClick();
        settle();
        assertFalse(sheet.isShowing());
        assertEquals(0, SelectionManager.getCount());
        // the restarts' album scans may still redraw the grid
        waitUntil(() -> count(grid()) == 7);
        assertEquals(View.GONE, itemAt(grid(), 3).findViewById(R.id.selectMaker).getVisibility());
    }
}
