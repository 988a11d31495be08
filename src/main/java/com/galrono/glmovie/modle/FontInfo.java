/*
 * Holds one font entry from the fonts JSON and loads its Typeface from the app assets the first
 * time getTypeface is called.
 */
package com.galrono.glmovie.modle;

import android.graphics.Typeface;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.galrono.pixgram.PGApp;

@JsonObject
public class FontInfo {
    @JsonField(name = "name")
    public String name;

    @JsonField(name = "file")
    public String fileName;

    @JsonField(name = "demo_sentence")
    public String demoSentence;

    @JsonField(name = "display_font_size")
    public int displayFontSize;

    public Typeface typeface;

    public String getName() {
        return name;
    }

    public String getDemoSentence() {
        return demoSentence;
    }

    public int getDisplayFontSize() {
        return displayFontSize;
    }

    public Typeface getTypeface() {
        // The loaded Typeface is cached in the field, so later calls return the same object; file
        // "a.ttf" is read from fonts/user/a.ttf.
        if (typeface == null) {
            typeface = loadTypeface();
        }
        return typeface;
    }

    private Typeface loadTypeface() {
        return Typeface.createFromAsset(PGApp.getAppAssets(), "fonts/user/" + fileName);
    }
}
