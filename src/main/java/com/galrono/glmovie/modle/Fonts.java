/*
 * Loads the font list once from the asset fonts/user_fonts.json, keeps it in a static instance and
 * answers typeface lookups by font name. getInstance parses the list and picks the default index.
 * A failed parse leaves the instance null, so the next getInstance tries again.
 */
package com.galrono.glmovie.modle;

import android.content.Context;
import android.graphics.Typeface;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Store fonts information load from user_fonts.json
 */
@JsonObject
public class Fonts {
    /**
     * Shared instance, null until getInstance succeeds; getTypeface finds nothing while it is
     * null.
     */
    private static Fonts instance;


    @JsonField
    public List<FontInfo> fonts;

    @JsonField(name = "fonts_base_path")
    public String fontsBasePath;

    /**
     * Index into fonts of the preselected font; it is not part of the JSON.
     */
    public int defaultIndex;

    public static Fonts getInstance(Context context) {
        if (instance == null) {
            instance = parseFonts(context);
            if (instance != null) {
                instance.selectDefaultFont();
            }

        }
        return instance;
    }

    public static Fonts obtain(Context context) {
        return getInstance(context);
    }

    public static Fonts parseFonts(Context context) {
        Fonts fonts;
        try {
            // Any failure ends in a null result here rather than an exception, including text that
            // parses to no object.
            String jsonText = readAssetText(context, "fonts/user_fonts.json");
            fonts = LoganSquare.parse(jsonText, Fonts.class);
        } catch (Exception e) {
            fonts = null;
        } finally {
            System.gc();
        }

        return fonts;
    }

    private static String readAssetText(Context context, String path) {
        String text = "";
        try {
            InputStream is = context.getAssets().open(path);
            // The buffer is sized from available() and filled with one read call; on IOException
            // the text stays empty.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            text = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return text;
    }

    public static Typeface getTypeface(String name) {
        Typeface typeface = null;
        // Lookup ignores case and returns the typeface of the first match, or null when nothing
        // matches or no instance is loaded.
        if (instance != null && instance.fonts != null) {
            for (FontInfo fontInfo : instance.fonts) {
                if (fontInfo.getName().equalsIgnoreCase(name)) {
                    typeface = fontInfo.getTypeface();
                    break;
                }
            }
        }
        return typeface;
    }

    public void selectDefaultFont() {
        // Picks the first font named Phenomena, ignoring case, else index 0: for [Arial,
        // phenomena, Mono] it gives 1. fonts must be non-null when this runs.
        for (int i = 0; i < fonts.size(); ++i) {
            if ("Phenomena".equalsIgnoreCase(fonts.get(i).getName())) {
                defaultIndex = i;
                return;
            }
        }
        defaultIndex = 0;
    }
}
