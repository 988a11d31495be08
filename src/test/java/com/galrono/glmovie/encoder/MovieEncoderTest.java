/*
 * Runs MovieEncoder under Robolectric, which offers no AVC encoder, on a two-photo project with
 * music, a watermark and the default filter. It checks that encoding fails through the listener
 * with a single result, stops, and leaves no output file. project() builds the EncodingSettings
 * from real JPEG files and a bundled music track copied to the cache. The listener's onComplete
 * records each result as "success:error" so the test can compare the whole list.
 */
package com.galrono.glmovie.encoder;

import static com.galrono.pixgram.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.player.PlayerUtils;
import com.galrono.glmovie.player.SlideshowBuilder;
import com.galrono.mediapicker.model.Media;
import com.galrono.pixgram.watermark.OutputSize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MovieEncoder on a device without an AVC encoder. (The run through the audio pass and cancelling are
 * ProductionTest's, through ProductionTask.)
 */
@RunWith(RobolectricTestRunner.class)
public class MovieEncoderTest {

    private Context context;
    /**
     * Completion results, appended by the listener. One entry per onComplete call lets the test
     * spot a double completion.
     */
    private final List<String> results = new ArrayList<>();

    private final MovieEncoder.EncodingListener listener = new MovieEncoder.EncodingListener() {
        @Override
        public void onProgress(int percentage) {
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

    /**
     * Two 64×48 green JPEGs are shown for 1000 ms each, with the bundled track trimmed to 4000 ms.
     * The output is square, with the app watermark and the default filter.
     */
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

    @Test
    public void withoutAnAvcEncoderNoMovieIsMade() throws Exception {
        File out = new File(context.getCacheDir(), "movie.mp4");
        // The last argument is a second output path, the movie path plus ".jpg".
        MovieEncoder encoder = new MovieEncoder(context, OutputSize.SQUARE, out.getPath(), out.getPath() + ".jpg");
        encoder.startEncoding(project(), listener);
        // The result arrives on another thread, so the test polls until the listener has recorded
        // something.
        waitUntil(() -> !results.isEmpty());
        assertEquals(Arrays.asList("false:No video format supported for encoding."), results);
        assertFalse(encoder.isEncoding());
        // The failure must not leave a partial movie behind.
        assertFalse(out.exists());
    }
}
