/*
 * Loads the app's typefaces from assets and keeps each one in a static cache keyed by its index in
 * fontPaths: 0 is regular, 1 is bold and 2 is the icon font. getRegularTypeface and
 * getIconTypeface pick fixed indexes, and applyTypeface sets the result on a TextView.
 */
package com.galrono.common.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.widget.TextView;

public class FontUtils {

    static String[] fontPaths = {
            "fonts/app/Lato-Regular.ttf",
            "fonts/app/Lato-Bold.ttf",
            "fonts/app/mediapicker_icomoon.ttf"
    };

    static SparseArray<Typeface> cache = new SparseArray<Typeface>();

    public static Typeface loadTypeface(Context context, int style) {
        Typeface typeface;

        // An index past the end of fontPaths falls back to the regular font, which is then loaded
        // anew on each call and not cached.
        if( style >= fontPaths.length ) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontPaths[0]);
        }

        else {
            typeface = cache.get(style);
            if( typeface == null ) {
                typeface = Typeface.createFromAsset(context.getAssets(), fontPaths[style]);
                cache.put(style, typeface);
            }
        }

        return typeface;
    }

    public static void applyTypeface(Context context, TextView view, int fontStyle) {
        view.setTypeface(loadTypeface(context, fontStyle));
    }

    public static Typeface getRegularTypeface(Context context) {
        return loadTypeface(context, 0);
    }

    public static Typeface getIconTypeface(Context context) {
        return loadTypeface(context, 2);
    }
}
