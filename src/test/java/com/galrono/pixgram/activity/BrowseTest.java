/*
 * Tests of the made-movie screens against the real clip database. Setup writes two small clip
 * files with thumbnails and shadow duration metadata, inserts two clips through the clip service
 * and empties the clip cache. The tests open BrowseActivityV2, wait for its list to fill, then tap
 * the first row and build BrowseDetailActivity from the intent it started. They check the dates,
 * playback, drag-to-seek, the share intent, delete with its confirm dialog, and starting a new
 * project from a clip's stored project JSON.
 */
package com.galrono.pixgram.activity;

import static com.galrono.pixgram.AppTestSupport.idle;
import static com.galrono.pixgram.AppTestSupport.insertClip;
import static com.galrono.pixgram.AppTestSupport.print;
import static com.galrono.pixgram.AppTestSupport.queryClips;
import static com.galrono.pixgram.AppTestSupport.texts;
import static com.galrono.pixgram.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrono.mediapicker.activity.MediaPickerActivityV3;
import com.galrono.mediapicker.model.Media;
import com.galrono.pixgram.AppTestSupport;
import com.galrono.pixgram.service.clip.Clip;
import com.galrono.pixgram.watermark.Project;
import com.galrono.pixgram.watermark.ProjectManager;
import com.galrono.pixgram.widget.SeekableVideoView;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/** Made movies in clip.db: the list, the detail screen (play, seek, share, delete, new project). */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private Context context;
    /**
     * Both clips as returned by the insert, carrying their row ids.
     */
    private Clip older, newer;

    /**
     * Writes name.mp4 in the files dir and a w by h JPEG beside it as name.mp4.thumb. It also
     * registers a 4000 ms duration for the video path with the shadow metadata retriever.
     */
    private File writeClipFiles(String name, int w, int h) throws Exception {
        File video = new File(context.getFilesDir(), name + ".mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The bytes only make the file exist; the duration the screens read comes from the
            // metadata registered below.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(thumb, "jpg", new File(video.getPath() + ".thumb"));
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        return video;
    }

    /**
     * month is a Calendar month constant, counted from 0; the time is fixed at noon.
     */
    private static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, 12, 0, 0);
        return c.getTime();
    }

    @After
    public void leaveNoState() throws Exception {
        AppTestSupport.leaveNoState();
    }

    @Before
    public void twoClips() throws Exception {
        AppTestSupport.freshProcessState();
        context = RuntimeEnvironment.getApplication();

        // Both clips store this project, with two photo Media, as JSON; the new-project test reads
        // it back.
        Project project = new Project();
        List<Media> media = new ArrayList<>();
        media.add(new Media(0, "album", "file:///photo1.jpg", "/photo1.jpg", 1L));
        media.add(new Media(0, "album", "file:///photo2.jpg", "/photo2.jpg", 2L));
        project.setMediaList(media);

        File a = writeClipFiles("first", 64, 64);
        // Different thumbnail sizes, 64 by 64 and 96 by 54.
        File b = writeClipFiles("second", 96, 54);
        // The older clip is dated March 2 and the newer April 5, so the list order shows whether
        // newest comes first.
        older = insertClip(new Clip(0L, "", a.getPath(), a.getPath() + ".thumb", 2, 4000000L,
                date(2026, Calendar.MARCH, 2), project.toJson()));
        newer = insertClip(new Clip(0L, "", b.getPath(), b.getPath() + ".thumb", 2, 4000000L,
                date(2026, Calendar.APRIL, 5), project.toJson()));
        Clip.cachedClips = new ArrayList<>();   // the browse screen queries clip.db itself
    }

    private RecyclerView list(BrowseActivityV2 browse) {
        return browse.findViewById(R.id.recyclerview);
    }

    /** Opens the browse list and taps its first row; returns the started detail screen. */
    private ActivityController<BrowseDetailActivity> openFirstClip(BrowseActivityV2 browse) {
        // Child 0 is the top row, which is the newer clip when the list is newest first.
        list(browse).getChildAt(0).performClick();
        Intent detail = shadowOf(browse).getNextStartedActivity();
        assertEquals(BrowseDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Built from the started intent so the detail screen gets the same extras.
        ActivityController<BrowseDetailActivity> controller = Robolectric.buildActivity(BrowseDetailActivity.class, detail).setup();
        idle();
        return controller;
    }

    @Test
    public void listsBothClipsWithDatesNewestFirst() {
        // The id extra names the newer clip.
        BrowseActivityV2 browse = Robolectric.buildActivity(BrowseActivityV2.class,
                new Intent(context, BrowseActivityV2.class).putExtra("id", newer.getId())).setup().get();
        // The rows arrive after the clip query finishes, so the main looper is run until both rows
        // are bound.
        waitUntil(() -> list(browse).getAdapter() != null && list(browse).getChildCount() == 2);
        List<String> texts = texts(list(browse));
        print("browse", texts);
        // The newer clip's date comes first.
        assertEquals("April 5, 2026", texts.get(0));
        assertEquals("March 2, 2026", texts.get(1));
    }

    @Test
    public void detailPlaysSeeksSharesAndDeletes() {
        ActivityController<BrowseActivityV2> browseController = Robolectric.buildActivity(BrowseActivityV2.class,
                new Intent(context, BrowseActivityV2.class)).setup();
        BrowseActivityV2 browse = browseController.get();
        waitUntil(() -> list(browse).getChildCount() == 2);
        ActivityController<BrowseDetailActivity> controller = openFirstClip(browse);
        BrowseDetailActivity detail = controller.get();
        print("clip", texts(detail));
        // 0:04 comes from the 4000 ms duration registered for the file.
        assertEquals("0:04", ((TextView) detail.findViewById(R.id.duration)).getText().toString());

        // it plays on opening
        SeekableVideoView video = detail.findViewById(R.id.clip_video);
        assertTrue(video.isPlaying());
        // The first row opened is the newer clip, second.mp4.
        assertEquals(newer.getClipPath(), shadowOf(video).getVideoPath());

        // a drag across half the frame seeks to the middle
        View frame = detail.findViewById(R.id.sframe_clip);
        float y = frame.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        // Waiting past the tap timeout with the finger down makes the touch a drag, not a tap.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ViewConfiguration.getTapTimeout() + 10));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, frame.getWidth() / 2f, y, 0));
        // The drag ends at half the frame's width, so progress is 0.5 and the play progress bar
        // reads about 5000.
        assertEquals(0.5f, video.getCurrentProgress(), 0.01f);
        assertEquals(5000, ((ProgressBar) detail.findViewById(R.id.progressbar_play)).getProgress(), 100);
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, frame.getWidth() / 2f, y, 0));
        // Playback continues after the finger lifts.
        assertTrue(video.isPlaying());

        // share offers the video's content Uri
        detail.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The stream is a content Uri under the app's FileProvider authority, not a file path.
        assertEquals("com.vlog.makers.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("second.mp4"));

        // delete removes the row and the files, and the list then shows one
        detail.findViewById(R.id.clear_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes only after the delete work is done, so the looper is run until then.
        waitUntil(detail::isFinishing);
        assertFalse(new File(newer.getClipPath()).exists());
        assertFalse(new File(newer.getSnapshotPath()).exists());
        List<Clip> rows = queryClips();
        assertEquals(1, rows.size());
        // Only the older clip is left in the table.
        assertEquals(older.getId(), rows.get(0).getId());
        // The detail screen is torn down before the list is shown again.
        controller.pause().stop().destroy();

        // Pausing and resuming the list screen has it show the table again, now with one row.
        browseController.pause().resume();
        waitUntil(() -> list(browse).getChildCount() == 1);
        print("browse after delete", texts(browse));
    }

    @Test
    public void newProjectFromAClipReopensItsProject() {
        BrowseActivityV2 browse = Robolectric.buildActivity(BrowseActivityV2.class,
                new Intent(context, BrowseActivityV2.class)).setup().get();
        waitUntil(() -> list(browse).getChildCount() == 2);
        BrowseDetailActivity detail = openFirstClip(browse).get();

        View newProject = detail.findViewById(R.id.newproject_btn);
        assertEquals(View.VISIBLE, newProject.getVisibility());
        newProject.performClick();
        // Confirms the new-project dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] next = new Intent[1];
        // The array holds the intent because a lambda can only write through a captured,
        // effectively final reference.
        waitUntil(() -> (next[0] = shadowOf(detail).getNextStartedActivity()) != null);
        assertEquals(MediaPickerActivityV3.class.getName(), next[0].getComponent().getClassName());
        // the new project holds the clip's two photos, and the picker starts with them selected
        List<Media> media = ProjectManager.getInstance().getProject().getMediaList();
        assertEquals(2, media.size());
        assertEquals("/photo1.jpg", media.get(0).getImageUrl());
        assertEquals("/photo2.jpg", media.get(1).getImageUrl());
        // The selection holds the same list content as the project's media.
        assertEquals(media, com.galrono.mediapicker.model.SelectionManager.getCurrentList());
    }
}
