/*
 * Stores the context and the screen width and height given to its constructor in final fields; it
 * has no other members.
 */
package com.galrono.mediapicker.util;

import android.content.Context;

/**
 * Holds the screen size the magnified photo is fitted into.
 */
public class ZoomHelper {
    private final Context context;
    private final int screenWidth;
    private final int screenHeight;

    public ZoomHelper(Context context, int screenWidth, int screenHeight) {
        this.context = context;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }
}
