/*
 * Unit tests of Media's per-second trim model, run under Robolectric so Parcel works. Seconds are
 * marked, then getClips turns each run of consecutive marked seconds into a Clip placed right
 * after the previous one on the output timeline. They also check the budget limit on select-all,
 * and that the marked seconds come back from a Parcel and from Gson JSON.
 */
package com.galrono.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.mediapicker.model.Media;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The trim rules: one period a second, clips built from runs, the three-minute budget, keeping them. */
@RunWith(RobolectricTestRunner.class)
public class PeriodRulesTest {

    /**
     * A video Media with only its duration set, in milliseconds; the trim rules need nothing else
     * from it.
     */
    private static Media video(long durationMs) {
        Media m = new Media(1, "1001", "/sdcard/v.mp4", "/sdcard/v.mp4", 0);
        m.setDuration(durationMs);
        return m;
    }

    @Test
    public void runsOfMarkedSecondsBecomeBackToBackClips() {
        Media m = video(10000);
        // Marks seconds 2, 3, 4, 7 and 8; markPeriod takes a time in microseconds, so s * 1000000L
        // is the start of second s.
        for (int s : new int[]{2, 3, 4, 7, 8}) m.markPeriod(s * 1000000L, true);

        List<Clip> clips = m.getClips();
        assertEquals(2, clips.size());
        assertEquals(2000000L, clips.get(0).getSeekStartTimeUs());
        assertEquals(3000000L, clips.get(0).getDurationUs());
        assertEquals(0L, clips.get(0).getPlaybackPositionUs());
        assertEquals(7000000L, clips.get(1).getSeekStartTimeUs());
        assertEquals(2000000L, clips.get(1).getDurationUs());
        // The second clip starts playing where the first ends: it follows a 3 s clip, so its
        // playback position is 3000000 µs.
        assertEquals(3000000L, clips.get(1).getPlaybackPositionUs());
        // Five marked seconds, reported in milliseconds.
        assertEquals(5000, m.getSelectedDuration());
        // a time inside a second belongs to that second
        assertTrue(m.isPeriodSelected(2500000L));
        assertFalse(m.isPeriodSelected(5500000L));
    }

    @Test
    public void selectAllStopsAtTheBudgetLeft() {
        Media m = video(10000);
        // 4 s left of the budget: only the first four seconds are taken, and that is not "all"
        assertFalse(m.trimByLeft(true, 4000));
        // Clips are built before the selected duration is read, the same order the first test
        // uses.
        m.getClips();
        assertEquals(4000, m.getSelectedDuration());
        assertFalse(m.isFullySelected());

        Media n = video(10000);
        // With 60 s of budget the whole 10 s fits, so every second is taken and the call reports
        // all.
        assertTrue(n.trimByLeft(true, 60000));
        assertTrue(n.isFullySelected());
        assertTrue(n.trimByLeft(false, 60000));
        assertEquals(0, n.getSelectedDuration());
        assertEquals(0, n.getClips().size());
    }

    @Test
    public void periodsSurviveParcelAndJson() {
        Media m = video(10000);
        m.markPeriod(1000000L, true);
        m.markPeriod(6000000L, true);
        m.getClips();

        Parcel parcel = Parcel.obtain();
        m.writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts at the first byte written.
        parcel.setDataPosition(0);
        Media back = Media.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(back.isPeriodSelected(1000000L) && back.isPeriodSelected(6000000L));
        assertFalse(back.isPeriodSelected(2000000L));
        assertEquals(2, back.getClips().size());

        GsonBuilder builder = new GsonBuilder();
        // The Media adapters go on the builder before create(), since a Gson already created would
        // not use them.
        Media.registerTypeAdapters(builder);
        Gson gson = builder.create();
        Media fromJson = gson.fromJson(gson.toJson(m), Media.class);
        assertTrue(fromJson.isPeriodSelected(6000000L));
        assertFalse(fromJson.isPeriodSelected(5000000L));
    }
}
