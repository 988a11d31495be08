/*
 * Static helpers that convert between microseconds, milliseconds and whole-second trim indexes,
 * and that render durations as clock text.
 */
package com.galrono.mediapicker.util;

import java.util.Locale;

/**
 * Duration text and unit conversions. A trim index is one whole second of video.
 */
public class DurationFormatter {

    // 5000 ms gives "0:05", 754000 ms gives "12:34", 3723000 ms gives "1:02:03"
    public static String formatDuration(long durationMs) {
        // A negative duration is shown as 0:00, and any part of a second is dropped, so 5999 ms
        // still gives 0:05.
        long totalSeconds = Math.max(durationMs, 0) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return hours > 0
                ? String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds);
    }

    // takes microseconds, as clips store their duration
    public static String format(long durationUs) {
        return formatDuration(usToMs(durationUs));
    }

    public static long msToUs(long ms) {
        return ms * 1000L;
    }

    public static long usToMs(long us) {
        return us / 1000L;
    }

    // the whole second holding the time: 3,500,000 µs gives 3
    public static int usToIndex(long us) {
        // Truncates toward zero, so any time inside a second maps to that second.
        return (int) (us / 1000000L);
    }

    public static int msToIndex(long ms) {
        return (int) (ms / 1000L);
    }

    public static long indexToUs(int index) {
        // The long literal makes the product a long, so large indexes don't overflow int.
        return index * 1000000L;
    }
}
