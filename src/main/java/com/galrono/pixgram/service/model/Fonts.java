/*
 * Holds the parsed user font catalogue from the bundled fonts/user_fonts.json, keeping one shared
 * copy in a static field. getInstance loads it lazily and picks a default font, and
 * indexOfTypeface searches that shared copy.
 */
package com.galrono.pixgram.service.model;

import android.content.Context;
import android.graphics.Typeface;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.galrono.pixgram.PGApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@JsonObject
public class Fonts {

    @JsonField
    public List<FontInfo> fonts;

    @JsonField(name = "fonts_base_path")
    public String fontsBasePath;
    public int selected;

    private static Fonts selectedIndex;

    public static Fonts getInstance() {

        // A failed load leaves the field null, so a later call retries the asset instead of
        // caching the failure.
        if(selectedIndex == null) {
            selectedIndex = loadFromAssets();

            if(selectedIndex != null) {
                selectedIndex.selectDefaultFont();
            }
        }

        return selectedIndex;
    }

    public static Fonts getShared(){
        return getInstance();
    }

    public static Fonts loadFromAssets() {
        String json = "";
        try {
            json = readAsset(PGApp.getInstance(),"fonts/user_fonts.json");
            // Any exception from the read or the parse ends in a null return.
            Fonts fonts = LoganSquare.parse(json, Fonts.class);
            return fonts;

        } catch(Exception e) {

        } finally {
            System.gc();
        }

        return null;
    }

    private static String readAsset(Context context, String fileName) {
        String json = "";
        try {
            InputStream is = context.getAssets().open(fileName);
            // Reads the asset with one read call into a buffer sized by available(); an
            // IOException yields the empty string.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    public static int indexOfTypeface(Typeface typeface) {
        if(selectedIndex == null) {
            getInstance();
        }

        if(selectedIndex == null || selectedIndex.fonts == null) {
            return -1;
        }

        List<FontInfo> fonts = selectedIndex.fonts;
        for(int i=0;i<fonts.size();i++){
           FontInfo info = fonts.get(i);
            // Compares by reference, and getTypeface loads each font it passes until a match is
            // found.
            if(info.getTypeface() == typeface){
                return i;
            }
        }

        return -1;
    }

    public void selectDefaultFont() {

        // Requires a non-null fonts list; picks the first entry named Phenomena in any letter
        // case, otherwise index 0.
        for(int idx = 0; idx < fonts.size(); idx++) {
            FontInfo font = fonts.get(idx);
            if("Phenomena".equalsIgnoreCase(font.getName())) {
                selected = idx;
                return;
            }
        }

        selected = 0;
    }

    public FontInfo getSelectedFont(){
        // Throws on an empty list.
        return fonts.get(selected);
    }
}
