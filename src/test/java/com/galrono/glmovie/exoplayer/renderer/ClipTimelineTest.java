/*
 * Builds four audio clips on a 6 s timeline that leaves a gap at 3–4 s. It then checks the
 * timeline lookups of a ClipTrackRenderer, created as an ImageClipRenderer: the clip covering a
 * time, the next clip after a time, and the run of adjacent clips sharing one source. Times are in
 * microseconds, and the clip's third argument is its duration and the fourth its playback
 * position.
 */
package com.galrono.glmovie.exoplayer.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.net.Uri;

import com.galrono.glmovie.exoplayer.clip.AudioClip;
import com.galrono.glmovie.exoplayer.clip.Clip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The timeline rules the renderers share: which clip covers a playback time, which one comes
 * next in a gap, and which neighbouring clips read from one source (so a seek between them stays
 * in that source).
 */
@RunWith(RobolectricTestRunner.class)
public class ClipTimelineTest {

    private static final Uri A = Uri.parse("file:///a.m4a");
    private static final Uri B = Uri.parse("file:///b.m4a");

    // A at 0-2 s, B at 2-3 s, a gap at 3-4 s, B again at 4-5 s and 5-6 s.
    private final Clip first = new AudioClip(0, 1, 2_000_000, 0, A);
    private final Clip second = new AudioClip(0, 1, 1_000_000, 2_000_000, B);
    private final Clip third = new AudioClip(1_000_000, 1, 1_000_000, 4_000_000, B);
    private final Clip fourth = new AudioClip(2_000_000, 1, 1_000_000, 5_000_000, B);
    private final List<Clip> clips = Arrays.asList(first, second, third, fourth);
    /**
     * The renderer gets the clip list and a 6_000_000 total. The last argument is passed as false.
     */
    private final ClipTrackRenderer renderer = new ImageClipRenderer(clips, 6_000_000, false);

    @Test
    public void clipAtTimeIsHalfOpenAndNullInGapsAndPastTheEnd() {
        assertSame(first, renderer.findClipAt(0));
        // Clips are half-open, so 1_999_999 still belongs to first and 2_000_000 already belongs
        // to second.
        assertSame(first, renderer.findClipAt(1_999_999));
        assertSame(second, renderer.findClipAt(2_000_000));
        assertNull(renderer.findClipAt(3_500_000));
        assertSame(fourth, renderer.findClipAt(5_999_999));
        // The total's end, 6_000_000, is excluded, so the lookup returns null.
        assertNull(renderer.findClipAt(6_000_000));
    }

    @Test
    public void seekIntoAGapGoesToTheNextClip() {
        assertSame(third, renderer.findNextClip(3_500_000));
        // A time inside first gives the clip that starts after it, not first itself.
        assertSame(second, renderer.findNextClip(1_000_000));
        // 5.5 s falls in fourth, the last clip, so nothing follows.
        assertNull(renderer.findNextClip(5_500_000));
    }

    @Test
    public void neighbouringClipsOfOneSourceShareAReader() {
        // Second, third and fourth all read B and form one run despite the gap between second and
        // third. First reads A and stands alone.
        assertEquals(Arrays.asList(second, third, fourth), renderer.getSiblingClips(third));
        assertEquals(Arrays.asList(first), renderer.getSiblingClips(first));
    }
}
