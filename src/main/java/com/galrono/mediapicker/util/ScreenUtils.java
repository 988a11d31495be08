/*
 * Reads the resources' display metrics and returns the width first and the height second, both in
 * pixels.
 */
package com.galrono.mediapicker.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;

public class ScreenUtils {
    // width and height of the screen in pixels
    public static Pair<Integer, Integer> getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Pair.create(metrics.widthPixels, metrics.heightPixels);
    }
}
