/*
 * Caches the default display's width, height and density in static fields and derives grid cell
 * sizes from them. The fields start at -1; every public size query calls ensureMetrics, which
 * loads them once through the application instance, while refreshMetrics reloads them whenever
 * called. The three cell-size methods share one width formula and differ only in the height ratio
 * applied to it.
 */
package com.galrono.pixgram.font;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.galrono.pixgram.PGApp;

public class DisplayUtils {

    /**
     * -1 means not loaded yet; ensureMetrics checks width and height only, not density.
     */
    public static int screenWidth = -1;
    public static int screenHeight = -1;
    public static int densityDpi = -1;

    public static void refreshMetrics() {
        loadMetrics(PGApp.getInstance());
    }

    public static void loadMetrics(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metricsB = new DisplayMetrics();
        display.getMetrics(metricsB);

        screenWidth = metricsB.widthPixels;
        screenHeight = metricsB.heightPixels;
        densityDpi = metricsB.densityDpi;
    }

    private static void ensureMetrics() {
        if (screenHeight == -1 || screenWidth == -1) {
            refreshMetrics();
        }
    }

    public static Pair<Integer, Integer> squareCellSize(int columns, int spanSpace, int spacing) {
        ensureMetrics();
        int divisor = columns <= 0 ? 3 : columns;    // non-positive column count divides by 3
        // Subtracts the gaps between cells and the padding on both sides, then divides: width
        // 1080, 3 columns, spanSpace 10, spacing 15 gives (1080 - 30 - 30) / 3 = 340.
        int cellSize = (screenWidth - spanSpace * columns - spacing * 2) / divisor;

        return new Pair<>(cellSize, cellSize);
    }

    public static Pair<Integer, Integer> landscapeCellSize(int columns, int spanSpace, int spacing) {
        ensureMetrics();
        int divisor = columns <= 0 ? 3 : columns;
        int cellW = (screenWidth - spanSpace * columns - spacing * 2) / divisor;
        // Height is 9/16 of the width, truncated: 340 wide gives 0.5625 * 340 = 191.25, so 191.
        int cellH = (int) (0.5625 * (double) cellW);  // 16:9 proportion
        return new Pair<>(cellW, cellH);
    }

    public static Pair<Integer, Integer> portraitCellSize(int columns, int spanSpace, int spacing) {
        ensureMetrics();
        int divisor = columns <= 0 ? 3 : columns;
        int cellW = (screenWidth - spanSpace * columns - spacing * 2) / divisor;
        // Height is 16/9 of the width, truncated: 340 wide gives 604.
        int cellH = (int) (1.7777777777777777 * (double) cellW);  // 9:16 proportion
        return new Pair<>(cellW, cellH);
    }

    // grows the estimated span space until (spanCount + 1) * space is divisible by spanCount
    public static int adjustSpanSpace(int spanCount, int estimatedSpanD) {
        ensureMetrics();
        int spaceN = estimatedSpanD;
        // spaceN grows by 0, 1, 2 and so on, so it takes the values d, d+1, d+3, d+6 for up to
        // spanCount tries; since (spanCount + 1) * s leaves the same remainder as s, the test
        // stops at the first multiple of spanCount. Example: spanCount 3, d 5: 5 fails, 6 passes,
        // result 6. With spanCount 0 the loop never runs and d is returned.
        for (int i = 0; i < spanCount; i++) {
            spaceN += i;
            if (((spanCount + 1) * spaceN) % spanCount == 0)   // ( 2 * spaceN + (spanCount-1) * spaceN ) % spanCount == 0
                break;
        }
        return spaceN;
    }

    public static Pair<Integer, Integer> getScreenSize() {
        ensureMetrics();
        return new Pair<>(screenWidth, screenHeight);
    }

}
