/*
 * JSON-bound description of one user font, whose Typeface is loaded lazily from the app assets and
 * then cached on the instance.
 */
package com.galrono.pixgram.service.model;

import android.graphics.Typeface;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.galrono.pixgram.PGApp;

@JsonObject
public class FontInfo {

    @JsonField(name = "name")
    public String name;

    @JsonField(name = "demo_sentence")
    public String demoSentence;

    @JsonField(name = "display_font_size")
    public int displayFontSize;

    @JsonField(name = "file")
    public String file;

    /**
     * Not annotated, so it is never read from or written to JSON; it is filled on the first
     * getTypeface call.
     */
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
        // Caching matters because Fonts.indexOfTypeface compares by reference, which matches only
        // if every call returns the same object.
        if(typeface == null) {
            typeface = loadTypeface();
        }
        return typeface;
    }

    private Typeface loadTypeface() {
        Typeface type = Typeface.createFromAsset(PGApp.getAppAssets(),"fonts/user/" + file);
        return type;
    }

}
