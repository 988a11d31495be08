/*
 * Walks the preview screen the way a user would, starting from a project that was saved and then
 * dropped from memory, so the screen first has to load it back. Helpers find an option row by its
 * label and open its panel, tap items in the panel's lists, type through the input dialog and
 * press the panel's done button. After each step they let the main looper run for a second so that
 * posted work completes. Music comes from an audio track registered with Robolectric's media
 * extractor and decoder. The long test finally presses Done and checks both the start of the
 * production activity and the settings written to shared preferences.
 */
package com.galrono.pixgram.storyboard;

import static com.galrono.pixgram.AppTestSupport.waitUntil;
import static com.galrono.pixgram.AppTestSupport.idle;
import static com.galrono.pixgram.storyboard.StudioTestSupport.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrono.glmovie.filter.FilterInfo;
import com.galrono.mediapicker.model.Media;
import com.galrono.pixgram.AppTestSupport;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.activity.MusicPickerActivity2;
import com.galrono.pixgram.activity.PreviewActivityV3;
import com.galrono.pixgram.activity.ProductionActivityV2;
import com.galrono.pixgram.adapter.FilterAdapter;
import com.galrono.pixgram.adapter.FontAdapter;
import com.galrono.pixgram.service.music.Track;
import com.galrono.pixgram.watermark.Project;
import com.galrono.pixgram.watermark.ProjectManager;
import com.galrono.pixgram.widget.WaveformView;
import com.vlog.makers.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The preview of a saved project and its five options, as a user goes through them. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    /**
     * Kept so that a test can pause the activity, which is what leads to the saved JSON checked at
     * the end.
     */
    private ActivityController<PreviewActivityV3> controller;
    private PreviewActivityV3 preview;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcessState();
    }

    @After
    public void tearDown() {
        // The media shadows keep their tracks and decoders in static state. Clearing them stops
        // one test's registrations from reaching the next.
        ShadowMediaExtractor.reset();
        ShadowMediaCodec.clearCodecs();
    }

    /** A project of these media saved by an earlier run; this run starts with nothing in memory. */
    private void openPreviewOfSavedProject(Media... media) throws Exception {
        ProjectManager.getInstance().createDefaultProject();
        Project project = ProjectManager.getInstance().getProject();
        project.setMediaList(Arrays.asList(media));
        final boolean[] saved = new boolean[1];
        // The callback sets the flag and waitUntil polls for it, so the save has finished before
        // the in-memory state is dropped.
        ProjectManager.getInstance().saveProject(project, e -> saved[0] = true);
        waitUntil(() -> saved[0]);
        // A second fresh state empties the manager, so the preview has to load the project from
        // what was saved.
        AppTestSupport.freshProcessState();

        controller = Robolectric.buildActivity(PreviewActivityV3.class).setup();
        preview = controller.get();
        // The screen loads the project on its own. Waiting until it is back keeps later project()
        // calls from returning null.
        waitUntil(() -> ProjectManager.getInstance().getProject() != null);
        settle();
    }

    private static Media[] threePhotos() throws Exception {
        return new Media[]{photo("a", 1000), photo("b", 2000), photo("c", 3000)};
    }

    /**
     * Moves the main looper clock forward one second and runs everything that falls due, including
     * posts with short delays.
     */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Project project() {
        return ProjectManager.getInstance().getProject();
    }

    /**
     * Searches only the rows currently laid out for a label equal to the string resource, then
     * taps that row's icon. An unknown label fails the test.
     */
    private void openOption(int nameRes) {
        RecyclerView options = preview.findViewById(R.id.preview_option_recyclerview);
        String name = preview.getString(nameRes);
        for (int i = 0; i < options.getChildCount(); i++) {
            View row = options.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.option_name)).getText())) {
                row.findViewById(R.id.option_icon_text).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no option " + name);
    }

    private View panel() {
        return preview.findViewById(R.id.fragment_container);
    }

    /**
     * Confirms a panel with its own done button, then checks that the option list is showing
     * again, which is the state the next openOption relies on.
     */
    private void done(int doneId) {
        panel().findViewById(doneId).performClick();
        settle();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.options_panel).getVisibility());
    }

    /**
     * Gives a view an exact width of 1080 px and up to 600 px of height. This lets a RecyclerView
     * create its holders and gives the waveform a size that touch positions are measured against.
     */
    private static void layOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 1080, v.getMeasuredHeight());
    }

    /** Taps the child at position in a list of the open panel, on the view with that id. */
    private void tapInList(int listId, int position, int viewId) {
        RecyclerView list = panel().findViewById(listId);
        layOut(list);
        // A holder exists only after layout, so a position beyond the laid-out rows would give
        // null here.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        settle();
    }

    /** Taps a text field (it opens the input dialog), types and confirms. */
    private void typeInto(int fieldId, String text) {
        EditText field = panel().findViewById(fieldId);
        // A single ACTION_UP at (5, 5) inside the field, with no ACTION_DOWN before it, is all
        // that is sent to open the dialog.
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edittext_input)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** A 10 s mono track the device's decoder would give as 16-bit PCM (Robolectric: a pass-through codec). */
    private static void registerTrack(File file) throws Exception {
        // The file has to exist at this path, but its content is only a three-byte tag. The audio
        // itself comes from the extractor entry registered under the same path.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{'I', 'D', '3'});
        }
        // Ten seconds of mono 16-bit samples: 44100 samples a second × 10 s × 2 bytes gives 882000
        // bytes.
        byte[] pcm = new byte[44100 * 10 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            // A sine whose amplitude grows through each second and drops back at every second
            // boundary. At i = 44099 the factor is 44099 / 2, about 22049, which still fits in a
            // short.
            short v = (short) (Math.sin(i / 20.0) * (i % 44100) / 2);
            // Little-endian order: the low byte first, then the high byte taken from v >> 8.
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 1);
        // Ten seconds expressed in microseconds, matching the length of the PCM data.
        format.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, pcm);
        // Each input buffer is copied to the output unchanged, so the bytes above come out as the
        // decoded PCM. Both buffer sizes are large enough to hold the whole track at once.
        ShadowMediaCodec.addDecoder("audio/mpeg",
                new ShadowMediaCodec.CodecConfig(pcm.length, pcm.length, (in, out) -> out.put(in)));
    }

    /**
     * Reads the last project's JSON as the project manager stores it. The value is null until a
     * save has happened.
     */
    private static String savedJson() {
        return PGApp.getInstance().getSharedPreferences("PREF_PROJECT_MANAGER_LAST_PROJECT", Context.MODE_PRIVATE)
                .getString("KEY_LAST_PROJECT", null);
    }

    @Test
    public void everyOptionReachesThePlayerTheProjectAndProduction() throws Exception {
        openPreviewOfSavedProject(threePhotos());
        assertEquals(3, project().getMediaList().size());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.options_panel).getVisibility());

        // filter: pick the second one
        openOption(R.string.preview_setting_filter);
        assertEquals(View.VISIBLE, panel().getVisibility());
        RecyclerView filters = panel().findViewById(R.id.filters_recyclerview);
        // Read before the tap, so it can be compared by name with what the project holds
        // afterwards.
        FilterInfo chosen = ((FilterAdapter) filters.getAdapter()).getFilter(1);
        tapInList(R.id.filters_recyclerview, 1, R.id.filter_icon);
        assertEquals(chosen.getName(), project().getFilter().getName());
        done(R.id.layout_done);

        // duration: drag the bar to 2 s per photo; the total follows
        openOption(R.string.preview_setting_speed);
        SeekBar bar = panel().findViewById(R.id.seekbar_duration_per_slide);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Maps 2000 ms onto a bar that runs from 100 ms at 0 to 3000 ms at its max. With a max of
        // 1000, for example, this gives 1000 × 1900 / 2900 = 655 after integer division.
        int progress = bar.getMax() * (2000 - 100) / (3000 - 100);
        // Calls the listener the way a drag would (start, change with fromUser true, stop), since
        // setProgress alone does not report a change made by the user.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        drag.onProgressChanged(bar, progress, true);
        drag.onStopTrackingTouch(bar);
        assertEquals(2000, project().getDurationPerSlideMs());
        // Three photos at 2 s each make a total of 6.0 s in the description.
        assertEquals(String.format(preview.getString(R.string.preivew_setting_total_duration), 6.0f),
                ((TextView) panel().findViewById(R.id.textview_duration_desc)).getText().toString());
        done(R.id.layout_done);

        // music: a featured track (the picker downloads it, sets it on the project and returns it),
        // then slide the waveform to choose where it starts
        openOption(R.string.preview_setting_music);
        panel().findViewById(R.id.layout_find_music_setting).performClick();
        // The find-music button starts the picker for a result, with local_music set to false.
        // Using true as the default makes a missing extra fail the check.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(MusicPickerActivity2.class.getName(), pick.intent.getComponent().getClassName());
        assertFalse(pick.intent.getBooleanExtra("local_music", true));
        // No download runs in the test. Instead, the audio is registered at the track's download
        // path and the track is set on the project directly, which is the picker's part.
        Track track = new Track("Sunny Road", "http://127.0.0.1/sunny.mp3", "Band", "Album", "", "");
        registerTrack(new File(track.getDownloadPath()));
        project().setMusicTrack(track);
        Intent picked = new Intent().putExtra("track_name", track.getName()).putExtra("track_path", track.getDownloadPath());
        // Delivers the picker's result with RESULT_OK, as if the picker had just finished.
        shadowOf(preview).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // Waits until the project reports a music duration above zero, showing that the returned
        // track has been read.
        waitUntil(() -> project().getMusicDurationMs() > 0);
        settle();
        assertTrue(project().hasMusic());
        assertEquals(track.getDownloadPath(), project().getMusicPath());
        assertEquals("Sunny Road", ((TextView) panel().findViewById(R.id.textview_music_desc)).getText().toString());
        WaveformView waveform = panel().findViewById(R.id.waveformview);
        assertEquals(View.VISIBLE, waveform.getVisibility());
        layOut(waveform);
        long t = SystemClock.uptimeMillis();
        // Drags from x 100 to x 316 across the 1080-px waveform, 216 px in all. The start read
        // afterwards must fall strictly between 1 s and 3 s.
        waveform.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        waveform.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 10, 0));
        waveform.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 316, 10, 0));
        settle();
        long start = project().getMusicStartPos();
        assertTrue("start " + start, start > 1000 && start < 3000);
        done(R.id.layout_done);

        // title: type it, then another colour and font
        openOption(R.string.preview_setting_title);
        typeInto(R.id.edittext_title, "Summer trip");
        tapInList(R.id.list_title_colors, 2, R.id.color_icon);
        panel().findViewById(R.id.font_select).performClick();
        RecyclerView fonts = panel().findViewById(R.id.list_title_fonts);
        // Read before the tap, just as with the filter.
        Typeface font = ((FontAdapter) fonts.getAdapter()).getFont(1).typeface;
        tapInList(R.id.list_title_fonts, 1, R.id.font_item);
        assertEquals("Summer trip", project().getTitleInfo().title);
        // Tapping position 2 must store the third entry of colors_arrays, parsed as a colour
        // string.
        assertEquals(Color.parseColor(preview.getResources().getStringArray(R.array.colors_arrays)[2]), project().getTitleInfo().color);
        assertEquals(font, project().getTitleInfo().font);
        done(R.id.layout_done);

        // watermark: a fresh, unpaid install has it locked until the app is shared; any return from the share sheet unlocks it
        openOption(R.string.preview_setting_watermark);
        // On a fresh unpaid install the lock is on, so the panel shows the unlock group and hides
        // the settings.
        assertTrue(PGApp.getService().isWatermarkLocked());
        assertEquals(View.VISIBLE, panel().findViewById(R.id.watermark_unlock_group).getVisibility());
        assertEquals(View.GONE, panel().findViewById(R.id.layout_watermark_setting).getVisibility());
        panel().findViewById(R.id.watermark_unlock_group).performClick();
        // The positive button of the confirm dialog opens the share chooser for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult share = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, share.intent.getAction());
        // The result is RESULT_CANCELED with null data, yet the panel still switches to the
        // settings.
        shadowOf(preview).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(View.GONE, panel().findViewById(R.id.watermark_unlock_group).getVisibility());
        assertEquals(View.VISIBLE, panel().findViewById(R.id.layout_watermark_setting).getVisibility());
        typeInto(R.id.edittext_watermark, "by Ann");
        assertEquals("by Ann", project().getWatermarkInfo().title);
        done(R.id.layout_done_setting);

        // Done: production starts; the saved project holds every setting
        while (shadowOf(preview).getNextStartedActivity() != null) {
            // the pickers and the share sheet opened above
        }
        // The loop above drained the started activities, so the next one read is whatever Done
        // starts. Mounted storage with 1 << 19 available blocks passes the free-space check that
        // Done makes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19); // 2 GB free
        preview.findViewById(R.id.done).performClick();
        // Done asks for confirmation first, and the positive button is what starts production.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent production = shadowOf(preview).getNextStartedActivity();
        assertNotNull(production);
        assertEquals(ProductionActivityV2.class.getName(), production.getComponent().getClassName());
        // Pausing leads to the save. waitUntil polls until the stored JSON contains the watermark
        // text, the last setting made.
        controller.pause();
        waitUntil(() -> savedJson() != null && savedJson().contains("by Ann"));
        // Parsed back with the manager's own parser so that each option can be compared with what
        // was chosen.
        Project saved = ProjectManager.getInstance().parseProject(savedJson());
        assertEquals(chosen.getName(), saved.getFilter().getName());
        assertEquals(2000, saved.getDurationPerSlideMs());
        // The saved start must equal the exact value read after the drag, not just any value in
        // range.
        assertEquals(start, saved.getMusicStartPos());
        assertEquals("Sunny Road", saved.getMusicTitle());
        assertEquals("Summer trip", saved.getTitleInfo().title);
        assertEquals(project().getTitleInfo().color, saved.getTitleInfo().color);
        assertEquals("by Ann", saved.getWatermarkInfo().title);
    }

    @Test
    public void theTotalPresetsShareTheTimeAmongThePhotos() throws Exception {
        openPreviewOfSavedProject(threePhotos());
        openOption(R.string.preview_setting_speed);
        // The presets divide a total among the slides: 15 s over 3 photos gives 5000 ms each, 30 s
        // gives 10000 ms, and the default sets 1000 ms.
        panel().findViewById(R.id.time_15s).performClick();
        assertEquals(5000, project().getDurationPerSlideMs());
        assertEquals(PreviewDurationFragment.DurationStyle.T15SEC, project().getSlideStyle());
        panel().findViewById(R.id.time_30s).performClick();
        assertEquals(10000, project().getDurationPerSlideMs());
        panel().findViewById(R.id.time_default).performClick();
        assertEquals(1000, project().getDurationPerSlideMs());
    }

    @Test
    public void theTotalPresetsAreRefusedWhenAVideoIsAmongTheSlides() throws Exception {
        List<Media> media = new ArrayList<>(Arrays.asList(threePhotos()));
        // Adds a clip at /sdcard/clip.mp4 as a fourth slide, next to the three photos.
        media.add(new Media(1, "album", "/sdcard/clip.mp4", "/sdcard/clip.mp4", 4000));
        openPreviewOfSavedProject(media.toArray(new Media[0]));
        openOption(R.string.preview_setting_speed);
        int before = project().getDurationPerSlideMs();
        panel().findViewById(R.id.time_15s).performClick();
        // The refused preset stays unselected, and the per-slide duration keeps its earlier value.
        assertFalse(panel().findViewById(R.id.time_15s).isSelected());
        assertEquals(before, project().getDurationPerSlideMs());
    }

    @Test
    public void removingTheMusicClearsItFromTheProject() throws Exception {
        openPreviewOfSavedProject(threePhotos());
        // A track on the device. The my-music button must open the picker with local_music true;
        // using false as the default makes a missing extra fail the check.
        Track track = new Track("Own song", "/sdcard/Music/own.mp3", "Me", "", "", "", true);
        registerTrack(new File(track.getDownloadPath()));
        project().setMusicTrack(track);
        openOption(R.string.preview_setting_music);
        panel().findViewById(R.id.layout_my_music_setting).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(preview).getNextStartedActivityForResult();
        assertTrue(pick.intent.getBooleanExtra("local_music", false));
        shadowOf(preview).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("track_name", "Own song").putExtra("track_path", track.getDownloadPath()));
        // Waits for the returned track to take effect before removing it.
        waitUntil(() -> project().hasMusic());
        panel().findViewById(R.id.imageview_remove_music).performClick();
        settle();
        assertFalse(project().hasMusic());
        // After removal, the description falls back to the add-music prompt.
        assertEquals(preview.getString(R.string.preview_setting_add_music),
                ((TextView) panel().findViewById(R.id.textview_music_desc)).getText().toString());
    }

    @Test
    public void theWatermarkCheckboxTurnsTheWatermarkOff() throws Exception {
        // the app was shared before: the panel's own flag
        android.preference.PreferenceManager.getDefaultSharedPreferences(PGApp.getInstance()).edit()
                .putBoolean("INTENT_INVITATION_CLICKED", true).commit();
        // The shared-before flag is written with commit before the screen opens, so the panel
        // starts unlocked with its box checked.
        openPreviewOfSavedProject(threePhotos());
        openOption(R.string.preview_setting_watermark);
        android.widget.CheckBox box = panel().findViewById(R.id.checkbox_watermark);
        assertTrue(box.isChecked());
        box.performClick();
        // Unchecking the box sets the watermark text to an empty string.
        assertEquals("", project().getWatermarkInfo().title);
    }

    @Test
    public void afterTheRemoveAdsPurchaseTheWatermarkIsOpen() throws Exception {
        openPreviewOfSavedProject(threePhotos());
        PGApp.getService().setAdsEnabled(false); // what the store does once remove-ads is owned
        openOption(R.string.preview_setting_watermark);
        assertEquals(View.GONE, panel().findViewById(R.id.watermark_unlock_group).getVisibility());
        assertEquals(View.VISIBLE, panel().findViewById(R.id.layout_watermark_setting).getVisibility());
    }

    @Test
    public void doneWithoutRoomForTheMovieSaysSoAndStaysHere() throws Exception {
        openPreviewOfSavedProject(threePhotos());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 100, 100); // 400 KB free
        while (shadowOf(preview).getNextStartedActivity() != null) {
        }
        // The started activities were drained above, so a null read after Done means nothing new
        // was started.
        preview.findViewById(R.id.done).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(null, shadowOf(preview).getNextStartedActivity());
        // The storage error dialog is now the latest one, shown in place of the production start.
        assertEquals(preview.getString(R.string.error_external_storage_not_enough_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
