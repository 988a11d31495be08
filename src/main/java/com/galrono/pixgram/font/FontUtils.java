/*
 * Loads typefaces from the app's assets and caches them by position in a fixed path table.
 * getTypeface is the one loading path: the named accessors and indexOfTypeface all go through it,
 * so repeated lookups of an in-range index return the same cached object. loadUserFonts separately
 * builds a name-to-typeface map from the files listed in an asset folder.
 */
package com.galrono.pixgram.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FontUtils {

    /**
     * Positions in this table are the indices used by callers: 0 and 1 the regular and bold text
     * faces, 2 the icon face, 3 the face WatermarkInfo uses as its default.
     */
    static String[] fontPaths = {
            "fonts/app/Lato-Regular.ttf",
            "fonts/app/Lato-Bold.ttf",
            "fonts/icomoon.ttf",
            "fonts/user/Phenomena-Bold.otf",
    };

    /**
     * Keyed by table index, filled on the first request for each index and never cleared in this
     * class.
     */
    static SparseArray<Typeface> typefaceCache = new SparseArray<>();

    public static Typeface getTypeface(Context context, int index) {
        Typeface typeface;
        // Indices at or past the table length fall back to entry 0, loaded fresh each time without
        // touching the cache; a negative index misses the cache and then throws on the array
        // access.
        if( index >= fontPaths.length ) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontPaths[0]);  // default lato-regular
        } else {
            typeface = typefaceCache.get(index);                                            // lato-regular, lato-bold, icomoon, phenomena-bold
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), fontPaths[index]);
                typefaceCache.put(index, typeface);
            }
        }
        return typeface;
    }

    public static void applyTypeface(Context context, TextView textView, int index) {             // 0 = lato-regular, 1 = lato-bold, 2 - icomoon, 3 = phenomena-bold
        Typeface typeface = getTypeface(context, index);
        textView.setTypeface(typeface);
    }

    public static Typeface getDefaultTypeface(Context context) {
        return getTypeface(context, 0);     // 0 = lato-regular
    }

    public static Typeface getIconTypeface(Context context) {
        return getTypeface(context, 2);
    }

    public static Map<String, Typeface> loadUserFonts(Context context) {
        String[] folders = {};
        Map<String, Typeface> fonts = new HashMap<String, Typeface>();
        for (String fontFolderStr : folders) {
            File fontFolder = new File(fontFolderStr);
            if (fontFolder.exists()) {
                File[] files = fontFolder.listFiles();
                if (files != null) {
                    for (File fontFile : files) {
                        String fileName = fontFile.getName();
                        String fontname = fileName.split("\\.")[0];
                        Typeface newFont = Typeface.createFromFile(fontFile);
                        fonts.put(fontname, newFont);
                    }
                }
            }
        }
        // try to collect assets/fonts/users folder
        try {
            String fontAssetFolderStr = "fonts/users";
            String[] fileList = context.getAssets().list(fontAssetFolderStr);
            for (String fontFileName : fileList) {
                // The key is the text before the first dot, so "Name.Bold.ttf" becomes "Name";
                // files sharing that prefix overwrite one another and the later listed one wins.
                String fontname = fontFileName.split("\\.")[0];
                Typeface newFont = Typeface.createFromAsset(context.getAssets(), fontAssetFolderStr + "/" + fontFileName);
                fonts.put(fontname, newFont);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fonts;
    }


    /**
     * Walks the table in order, loading any uncached entry, and returns the first index whose
     * typeface equals tf, or -1 when none matches.
     */
    public static int indexOfTypeface(Context context, final Typeface tf) {
        int result = -1;
        for( int i = 0; i < fontPaths.length; i++ ) {
            Typeface testTF = getTypeface(context, i);
            if( testTF.equals(tf) ) {
                result = i;
                break;
            }
        }
        return result;
    }


}
