package com.galrono.glmovie.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.player.PlayerUtils;
import com.galrono.glmovie.player.SlideshowBuilder;
import com.galrono.mediapicker.model.Media;
import com.galrono.pixgram.config.AppConfig;
import com.galrono.pixgram.watermark.OutputSize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MovieEncoder drives SlideshowPlayer pass by pass. Robolectric's MediaCodec, MediaMuxer and EGL
 * are shadows that encode nothing, so a run ends at the first step that needs real frames.
 */
@RunWith(RobolectricTestRunner.class)
public class MovieEncoderTest {

    private Context context;
    private final List<Integer> progress = new ArrayList<>();
    private final List<String> results = new ArrayList<>();

    private final MovieEncoder.EncodingListener listener = new MovieEncoder.EncodingListener() {
        @Override
        public void onProgress(int percentage) {
            progress.add(percentage);
        }

        @Override
        public void onComplete(boolean ret, String err) {
            results.add(ret + ":" + err);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private static void addAvcEncoder() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.reset(); // the app's start has already listed (no) codecs
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1920))
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    private EncodingSettings project() throws Exception {
        List<Media> photos = new ArrayList<>();
        for (String name : Arrays.asList("p1.jpg", "p2.jpg")) {
            File file = new File(context.getCacheDir(), name);
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GREEN);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photos.add(new Media(0, "album", file.getPath(), file.getPath(), 0));
        }
        File music = new File(context.getCacheDir(), "happy_steps.m4a");
        AppUtils.copyAssetToFile(context, "music/happy_steps.m4a", music.getPath());
        SlideshowBuilder builder = new SlideshowBuilder().setSlides(photos).setImageDurationMs(1000)
                .setMusic(music.getPath(), "Happy Steps", 4000);
        return new EncodingSettings(builder, OutputSize.SQUARE, PlayerUtils.createAppWatermark(context),
                PlayerUtils.getDefaultFilter(context));
    }

    private void waitForResult() {
        long end = System.currentTimeMillis() + 20000;
        while (results.isEmpty()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out, last progress "
                        + (progress.isEmpty() ? "none" : progress.get(progress.size() - 1)));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void productionRunsThroughThePlayerAsFarAsTheShadowsGo() throws Exception {
        addAvcEncoder();
        File out = new File(context.getCacheDir(), "movie.mp4");
        MovieEncoder encoder = new MovieEncoder(context, OutputSize.SQUARE, out.getPath(), out.getPath() + ".jpg");
        encoder.startEncoding(project(), listener);
        assertTrue(encoder.isEncoding());
        waitForResult();

        // music makes two passes: the audio pass (first 30%) runs to its end through the player ...
        int last = progress.get(progress.size() - 1);
        assertTrue("progress " + last, last >= 2900 && last <= 2997);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        // ... and the video pass stops at the encoder's input surface, which Robolectric's
        // MediaCodec does not make (a device gives a Surface and EGL draws the frames on it)
        assertEquals(Arrays.asList("false:Video encoding error"), results);
        assertFalse(encoder.isEncoding());
        assertFalse("the pass's audio track is removed",
                new File(AppConfig.getProductionTempFolder(), "production_audio_track.m4a").exists());
    }

    @Test
    public void withoutAnAvcEncoderNoMovieIsMade() throws Exception {
        File out = new File(context.getCacheDir(), "movie.mp4");
        MovieEncoder encoder = new MovieEncoder(context, OutputSize.SQUARE, out.getPath(), out.getPath() + ".jpg");
        encoder.startEncoding(project(), listener);
        waitForResult();
        assertEquals(Arrays.asList("false:No video format supported for encoding."), results);
        assertFalse(encoder.isEncoding());
        assertFalse(out.exists());
    }

    @Test
    public void cancelEndsTheRunAtOnce() throws Exception {
        addAvcEncoder();
        File out = new File(context.getCacheDir(), "movie.mp4");
        MovieEncoder encoder = new MovieEncoder(context, OutputSize.SQUARE, out.getPath(), out.getPath() + ".jpg");
        encoder.startEncoding(project(), listener);
        assertTrue(encoder.isEncoding());
        encoder.cancel();
        assertEquals(Arrays.asList("false:CANCEL_MESSAGE"), results);
        assertFalse(encoder.isEncoding());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reported once", 1, results.size());
    }

    @Test
    public void progressIsSplitBetweenTheAudioAndVideoPasses() throws Exception {
        MovieEncoder encoder = new MovieEncoder(context, OutputSize.SQUARE, "/x.mp4", "/x.jpg");
        Method scale = MovieEncoder.class.getDeclaredMethod("scaleProgress", int.class);
        scale.setAccessible(true);
        set(encoder, "progressOffset", 0.3f);
        set(encoder, "progressWeight", 0.7f);
        set(encoder, "stage", 2); // audio pass
        assertEquals(1498, scale.invoke(encoder, 5000));
        assertEquals(2997, scale.invoke(encoder, 10000));
        set(encoder, "stage", 1); // video pass
        assertEquals(2997, scale.invoke(encoder, 0));
        assertEquals(9990, scale.invoke(encoder, 10000));
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
