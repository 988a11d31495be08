/*
 * Builds slideshows through SlideshowBuilder and checks the clip list it produces. The title is a
 * 1 s TextClip at 0, photos follow one another from 0, and the music starts at its seek offset and
 * is cut to the photos' total length. A blank title adds no clip. Music alone makes hasVideoClips
 * true.
 */
package com.galrono.glmovie.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.galrono.glmovie.exoplayer.clip.AudioClip;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.clip.PhotoClip;
import com.galrono.glmovie.exoplayer.clip.TextClip;
import com.galrono.mediapicker.model.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The timeline rule: title at 0, photos back to back, music cut to the photos' length. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowBuilderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Media photo(String path) {
        return new Media(0, "album", path, path, 0);
    }

    @Test
    public void titlePhotosAndMusicMakeOneTimeline() {
        // Three 1500 ms photos make 4500 ms. The music is 10000 ms long and starts 2000 ms into
        // the track.
        SlideshowBuilder builder = new SlideshowBuilder()
                .setSlides(Arrays.asList(photo("/sdcard/a.jpg"), photo("/sdcard/b.jpg"), photo("/sdcard/c.jpg")))
                .setImageDurationMs(1500)
                .setTitleText(new TextOverlay("My trip", Color.WHITE, null))
                .setMusic("/sdcard/music.m4a", "Calm", 10000)
                .setMusicStartMs(2000);

        List<Clip> clips = builder.buildClips(context);
        assertEquals(5, clips.size());
        assertTrue(clips.get(0) instanceof TextClip);
        assertEquals(0, clips.get(0).getPlaybackPositionUs());
        assertEquals(1000000, clips.get(0).getDurationUs());
        for (int i = 1; i <= 3; i++) {
            assertTrue(clips.get(i) instanceof PhotoClip);
            assertEquals((i - 1) * 1500000L, clips.get(i).getPlaybackPositionUs());
            // Times are in microseconds, so photo i starts at (i-1)×1,500,000. The title overlaps
            // the first photo instead of pushing the photos later.
            assertEquals(1500000L, clips.get(i).getDurationUs());
        }
        Clip music = clips.get(4);
        assertTrue(music instanceof AudioClip);
        assertEquals(0, music.getPlaybackPositionUs());
        assertEquals(2000000L, music.getSeekStartTimeUs());
        // After the 2000 ms skip, 8000 ms of music remain, more than the photos need, so the clip
        // is cut to 4500 ms.
        assertEquals(4500000L, music.getDurationUs());

        assertEquals(4500000L, builder.getTotalDurationUs(context));
        assertEquals(3, builder.countImages());
        assertEquals(0, builder.countVideos());
        // No video was added, yet music alone makes this true.
        assertTrue("music needs the audio pass", builder.hasVideoClips());
    }

    @Test
    public void blankTitleAndShortMusic() {
        SlideshowBuilder builder = new SlideshowBuilder()
                .setSlides(Arrays.asList(photo("/sdcard/a.jpg"), photo("/sdcard/b.jpg")))
                .setTitleText(new TextOverlay("", Color.WHITE, null))
                .setMusic("/sdcard/music.m4a", "Short", 1200);

        List<Clip> clips = builder.buildClips(context);
        assertEquals(3, clips.size());
        // An empty title adds no TextClip, so the first photo is clip 0.
        assertTrue(clips.get(0) instanceof PhotoClip);
        assertEquals("music shorter than the photos ends early", 1200000L, clips.get(2).getDurationUs());

        // Without music or video there is nothing for the audio pass, so this is false.
        assertFalse(new SlideshowBuilder().setSlides(Arrays.asList(photo("/sdcard/a.jpg"))).hasVideoClips());
    }
}
