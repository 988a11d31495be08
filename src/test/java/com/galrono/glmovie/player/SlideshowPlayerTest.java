/*
 * Runs a SlideshowPlayer on a PreviewSlideshowPlayer and its PreviewGLSurfaceView. The test calls
 * the renderer's surface and draw callbacks itself and reads private state by reflection. The
 * first test prepares a title, two photos and music, then plays, pauses, seeks, plays to
 * completion and stops. It checks prepare progress, the duration and the play state at each step.
 * The second prepares a title alone, sets a filter and a watermark, and draws until a frame comes
 * out. It then checks that the renderer holds the Sepia filter, the watermark text and a running
 * watermark, and that the title sits on the player's text track. Disabling the watermark reaches
 * the renderer on the next draw.
 */
package com.galrono.glmovie.player;

import static com.galrono.pixgram.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.galrono.common.util.AppUtils;
import com.galrono.common.widget.MediaControllerView;
import com.galrono.glmovie.TimedFilter;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.clip.TextClip;
import com.galrono.glmovie.filter.FilterFactory;
import com.galrono.glmovie.filter.MaskedShaderFilter;
import com.galrono.mediapicker.model.Media;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The preview as PreviewActivityV3 drives it: a SlideshowPlayer on a PreviewSlideshowPlayer and
 * its PreviewGLSurfaceView. The test calls the renderer's GL callbacks itself, as the view's GL
 * thread does on a device (Robolectric's GL calls draw nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowPlayerTest {

    private Context context;
    private SlideshowPlayer player;
    private PlayerRenderer renderer;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        PreviewGLSurfaceView view = new PreviewGLSurfaceView(context);
        player = new SlideshowPlayer(context, new PreviewSlideshowPlayer(view));
        renderer = (PlayerRenderer) field(player, "renderer");
        // The surface is created and sized at 720×720 before any prepare, the same order a GL
        // thread would follow.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 720);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField on the runtime class finds only fields declared there, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private File writePhoto(String name, int color) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The project has two 1000 ms photos, the given title, and the bundled track trimmed to 4000
     * ms.
     */
    private List<Clip> projectClips(String title) throws Exception {
        File a = writePhoto("a.jpg", Color.RED);
        File b = writePhoto("b.jpg", Color.BLUE);
        File music = new File(context.getCacheDir(), "calm_morning.m4a");
        AppUtils.copyAssetToFile(context, "music/calm_morning.m4a", music.getPath());
        return new SlideshowBuilder()
                .setSlides(Arrays.asList(new Media(0, "album", a.getPath(), a.getPath(), 0),
                        new Media(0, "album", b.getPath(), b.getPath(), 0)))
                .setImageDurationMs(1000)
                .setTitleText(new TextOverlay(title, Color.WHITE, null))
                .setMusic(music.getPath(), "Calm Morning", 4000)
                .buildClips(context);
    }

    @Test
    public void previewPreparesPlaysPausesSeeksAndEnds() throws Exception {
        final List<Integer> progress = new ArrayList<>();
        // Single-element arrays let the anonymous listeners set results. Index 0 means onPrepared
        // ran and index 1 holds its success flag.
        final boolean[] prepared = new boolean[2];
        final boolean[] completed = new boolean[1];
        player.setListener(new MediaControllerView.ControllerListener() {
            @Override
            public void onError(Exception e) {
                // Any player error fails the test at once.
                throw new AssertionError(e);
            }

            @Override
            public void onCompletion() {
                completed[0] = true;
            }
        });

        // prepare() returns true when it accepts the clips. Progress and the result arrive later
        // through the listener.
        assertTrue(player.prepare(projectClips("My trip"), new SlideshowPlayer.PrepareListener() {
            @Override
            public void onPrepared(boolean success, String message) {
                prepared[0] = true;
                prepared[1] = success;
            }

            @Override
            public void onPrepareProgress(int percent) {
                progress.add(percent);
            }
        }));
        waitUntil(() -> prepared[0]);
        assertTrue(prepared[1]);
        assertTrue(player.isReady());
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        // The duration is the two 1000 ms photos in microseconds. The title and the longer music
        // do not extend it.
        assertEquals(2000000L, player.getDuration());

        player.start();
        // Playback starts asynchronously, so the test waits for the position to move before
        // checking isPlaying.
        waitUntil(() -> player.getCurrentPosition() > 0);
        assertTrue(player.isPlaying());

        player.pause();
        assertFalse(player.isPlaying());
        player.seekTo(1500);
        // reported at once, while the seek waits for the playback thread
        assertEquals(1500, player.getCurrentPosition());

        player.start();
        // The player must play past 1500 to the end before the completion listener fires.
        waitUntil(() -> completed[0]);
        assertFalse(player.isPlaying());

        player.stopPlayback();
        // After stopPlayback the player must be prepared again before it can be used.
        assertFalse(player.isReady());
    }

    @Test
    public void filterTitleAndWatermarkReachTheRenderer() throws Exception {
        // the title alone: its frame is drawn on the title surface at once
        List<Clip> clips = new SlideshowBuilder()
                .setTitleText(new TextOverlay("Beach day", Color.WHITE, null))
                .buildClips(context);
        final boolean[] prepared = new boolean[1];
        // A project with only a title still prepares successfully.
        assertTrue(player.prepare(clips, new SlideshowPlayer.PrepareListener() {
            @Override
            public void onPrepared(boolean success, String message) {
                prepared[0] = success;
            }

            @Override
            public void onPrepareProgress(int percent) {
            }
        }));
        waitUntil(() -> prepared[0]);

        player.setFilter(FilterFactory.getFilter("Sepia"));
        TextOverlay watermark = new TextOverlay("Made by me", Color.YELLOW, null);
        watermark.alignment = TextOverlay.Alignment.BOTTOM_RIGHT;
        player.setWatermark(watermark);
        player.start();
        // the GL thread runs the queued changes, then draws once the title's frame is on its surface
        final boolean[] drawn = new boolean[1];
        // The OR stops calling drawFrame once it has reported one drawn frame, so the flag stays
        // true on later polls.
        waitUntil(() -> drawn[0] = drawn[0] || renderer.drawFrame(null));

        Object filter = field(renderer, "filterRenderer");
        assertTrue(filter instanceof MaskedShaderFilter);
        Map<?, ?> params = (Map<?, ?>) field(filter, "defaultParams");
        // The Sepia filter keeps its default level as the string "0.8".
        assertEquals("0.8", params.get("level"));
        assertEquals("Made by me", ((TextOverlay) field(renderer, "watermarkParam")).text);
        assertTrue("watermark drawn", ((TimedFilter) field(renderer, "watermarkRenderer")).isRunning());

        TextClip title = (TextClip) clips.get(0);
        assertEquals("Beach day", title.getTextParam().text);
        @SuppressWarnings("unchecked")
        List<Clip> titleTrack = (List<Clip>) field(player, "textClips");
        assertTrue(titleTrack.contains(title));

        player.setWatermarkEnabled(false);
        // The disable flag reaches the renderer only when a frame is drawn, so the test draws once
        // before reading it.
        renderer.drawFrame(null);
        assertFalse((Boolean) field(renderer, "watermarkEnabled"));
    }
}
