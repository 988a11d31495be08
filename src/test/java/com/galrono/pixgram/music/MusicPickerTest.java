/*
 * Robolectric tests of MusicPickerActivity2 against a local MusicServer serving both featured
 * catalogues, with FakeAudioStore as the device's audio table. Setup starts the server with five
 * tracks, points AppConfig at it and installs the store. Teardown shuts the activity down, stops
 * the server and restores the original base URLs. Tests open the picker for featured or local
 * music, drive the genre spinner and search box, and poll the adapter's track names because lists
 * load off the main thread. Two tests call MusicManager.download directly and check its reported
 * result and the files left behind.
 */
package com.galrono.pixgram.music;

import static com.galrono.pixgram.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrono.pixgram.AppTestSupport;
import com.galrono.pixgram.activity.MusicPickerActivity2;
import com.galrono.pixgram.config.AppConfig;
import com.galrono.pixgram.service.music.MusicManager;
import com.galrono.pixgram.service.music.Track;
import com.galrono.pixgram.service.task.ResultCallback;
import com.galrono.pixgram.watermark.ProjectManager;
import com.galrono.standin.music.MusicServer;
import com.vlog.makers.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The music picker: featured music from the two (stand-in) servers, and the device's own music. */
@RunWith(RobolectricTestRunner.class)
public class MusicPickerTest {

    private MusicServer server;
    private ActivityController<MusicPickerActivity2> controller;
    /**
     * Captured when the test object is built, before setUp repoints AppConfig, so tearDown can
     * restore the URLs other tests expect.
     */
    private final String fmaBase = AppConfig.getFmaBaseUrl();
    private final String youTubeBase = AppConfig.getYouTubeAudioBaseUrl();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcessState();
        ProjectManager.getInstance().createDefaultProject();
        // Three of the five tracks are Classical and all three have "piano" in their names. The
        // search test relies on this: the genre leaves 3 rows, and the search leaves the same 3.
        server = new MusicServer(Arrays.asList(
                new MusicServer.Entry(MusicServer.FMA, "101", "Piano Morning", "Ann Keys", "Dawn", "Classical"),
                new MusicServer.Entry(MusicServer.FMA, "102", "Piano Rain", "Ann Keys", "Dawn", "Classical"),
                new MusicServer.Entry(MusicServer.FMA, "103", "Loud Guitars", "The Amps", "Noise", "Rock"),
                new MusicServer.Entry(MusicServer.YOUTUBE, "yt1", "Quiet Piano", "Lee", "", "Classical"),
                new MusicServer.Entry(MusicServer.YOUTUBE, "yt2", "Piano Swing", "Lee", "", "Jazz & Blues"))).start(30000);
        AppConfig.setMusicServers(server.getFmaBaseUrl(), server.getYouTubeAudioBaseUrl());
        FakeAudioStore.install();
    }

    @After
    public void tearDown() throws Exception {
        // The activity goes through pause, stop and destroy so it is done before the server it
        // talks to stops.
        if (controller != null)
            controller.pause().stop().destroy();
        server.stop();
        AppConfig.setMusicServers(fmaBase, youTubeBase);
        AppTestSupport.leaveNoState();
    }

    private MusicPickerActivity2 open(boolean localMusic) {
        // The local_music extra picks the device list when true and the featured list when false.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MusicPickerActivity2.class)
                .putExtra("local_music", localMusic);
        controller = Robolectric.buildActivity(MusicPickerActivity2.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void type(MusicPickerActivity2 picker, String text) {
        ((SearchView) picker.findViewById(R.id.search_view)).setQuery(text, false);
        // setQuery with submit false only changes the text. Advancing the main-looper clock 1.1
        // seconds lets delayed search work posted by the text change run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static List<String> names(MusicPickerActivity2 picker) {
        RecyclerView list = picker.findViewById(R.id.recyclerview);
        MusicPickerAdapter adapter = (MusicPickerAdapter) list.getAdapter();
        List<String> out = new ArrayList<>();
        // Counting stops at the first row whose view type differs from row 0's, so only track rows
        // are read. An adapter whose isEmpty is true gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getItemCount() && adapter.getItemViewType(i) == adapter.getItemViewType(0) && !adapter.isEmpty(); i++) {
            // a row not paged in yet reads null; its page is requested
            out.add(adapter.getTrack(i) == null ? null : adapter.getTrack(i).getName());
        }
        return out;
    }

    private static View emptyText(MusicPickerActivity2 picker) {
        return picker.findViewById(R.id.empty_textview);
    }

    @Test
    public void searchPianoInAGenreAndChooseATrack() {
        MusicPickerActivity2 picker = open(false);
        Spinner genres = picker.findViewById(R.id.genre_spinner);
        waitUntil(() -> names(picker).size() == 5);

        genres.setSelection(2); // Classical
        waitUntil(() -> names(picker).size() == 3);
        type(picker, "piano");
        waitUntil(() -> names(picker).equals(Arrays.asList("Piano Morning", "Piano Rain", "Quiet Piano")));

        // The picker is expected to save the download in the music directory under the track name
        // plus ".mp3".
        String path = AppConfig.getMusicDir() + "Quiet Piano.mp3";
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        // Registers an audio format for that path with the shadow extractor, so the downloaded
        // file can be read as audio.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[0]);
        RecyclerView list = picker.findViewById(R.id.recyclerview);
        waitUntil(() -> list.getChildCount() > 2);
        // Child 2 is the third row, Quiet Piano, the one YouTube entry among the three.
        list.getChildAt(2).performClick();
        waitUntil(picker::isFinishing);

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The dialog must reach 100 and the file on disk must match the server's audio length, so
        // the whole body was written.
        assertEquals(100, progress.getProgress());
        assertEquals(server.getAudioLength(), new File(path).length());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Quiet Piano", result.getStringExtra("track_name"));
        assertEquals(path, result.getStringExtra("track_path"));
        // Choosing a track sets it on the current project too, not only in the result intent.
        assertEquals(path, ProjectManager.getInstance().getProject().getMusicPath());
        assertEquals("Quiet Piano", ProjectManager.getInstance().getProject().getMusicTitle());
    }

    @Test
    public void serverDownShowsNotAvailable() {
        // Stopping the server before opening makes every featured request fail from the start.
        server.stop();
        MusicPickerActivity2 picker = open(false);
        waitUntil(() -> emptyText(picker).getVisibility() == View.VISIBLE);
        assertEquals(picker.getString(R.string.featured_music_not_available),
                ((TextView) emptyText(picker)).getText().toString());
    }

    @Test
    public void myMusicListsDeviceTracksAndFiltersByText() {
        FakeAudioStore.insert("/sdcard/Music/beat.mp3", "Beat Street", "DJ One", "Block");
        FakeAudioStore.insert("/sdcard/Music/calm.m4a", "Calm Sea", "Wave", "Shore");
        FakeAudioStore.insert("/sdcard/Music/voice.wav", "Voice Memo", "Me", "");
        MusicPickerActivity2 picker = open(true);
        // Three rows are stored but two are expected, so the picker's own query leaves the
        // voice.wav row out. The order is Beat Street, then Calm Sea.
        waitUntil(() -> names(picker).size() == 2);
        assertEquals(Arrays.asList("Beat Street", "Calm Sea"), names(picker));

        type(picker, "sea");
        waitUntil(() -> names(picker).equals(Arrays.asList("Calm Sea")));

        // A search with no match shows the empty text with the local-music message, not the
        // featured one.
        type(picker, "zzz");
        waitUntil(() -> emptyText(picker).getVisibility() == View.VISIBLE);
        assertEquals(picker.getString(R.string.my_music_empty_message),
                ((TextView) emptyText(picker)).getText().toString());
    }

    @Test
    public void aFailedDownloadReportsBack() {
        // The download URL has no vid query. The server's 404 must show up in the reported
        // message, and no file may be left.
        Track missing = new Track("Gone", server.getYouTubeAudioBaseUrl() + "audiolibrary_download", "", "", "", "");
        Object[] result = download(missing);
        assertEquals(Boolean.FALSE, result[0]);
        assertTrue(((String) result[1]).contains("404"));
        assertFalse(new File(missing.getDownloadPath()).exists());
    }

    @Test
    public void aDownloadThatCannotBeWrittenReportsBack() {
        Track track = new Track("Stuck", server.getYouTubeAudioBaseUrl() + "audiolibrary_download?vid=yt1", "", "", "", "");
        // A directory at the ".tmp" path blocks writing the download there. The result must be a
        // failure with no final file.
        assertTrue(new File(track.getDownloadPath() + ".tmp").mkdirs()); // the file can't be written
        Object[] result = download(track);
        assertEquals(Boolean.FALSE, result[0]);
        assertFalse(new File(track.getDownloadPath()).exists());
    }

    /** Downloads the track through MusicManager and waits for its result: whether it worked, and the message. */
    private static Object[] download(Track track) {
        // An array lets the callback store results the polling lambda can read. result[0] stays
        // null until onResult runs, which ends the wait.
        final Object[] result = new Object[2];
        MusicManager.download(track, new ResultCallback<Boolean>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(Long... progress) {
            }

            @Override
            public void onResult(Boolean ok, String message) {
                result[0] = ok;
                result[1] = message;
            }
        });
        waitUntil(() -> result[0] != null);
        return result;
    }
}
