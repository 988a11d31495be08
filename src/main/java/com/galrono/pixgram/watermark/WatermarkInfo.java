/*
 * Holds a watermark's text, typeface and colour and registers Gson adapters that store it as JSON.
 * A Typeface cannot be written directly, so the serializer records the font as a source flag plus
 * an index: source 0 is a position in FontUtils' asset table, source 1 a position in the shared
 * Fonts list. The deserializer resolves those numbers against the same two tables, so stored
 * indices only match while both tables keep their order. registerTypeAdapters has to run on a
 * GsonBuilder before it creates the Gson that reads or writes these objects.
 */
package com.galrono.pixgram.watermark;

import android.content.Context;
import android.graphics.Typeface;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.font.FontUtils;
import com.galrono.pixgram.service.model.Fonts;

import java.lang.reflect.Type;

public class WatermarkInfo {
    public String title;
    public Typeface font;
    /**
     * Written unchanged as an int; when the key is missing it reads back as 0.
     */
    public int color;

    private static class WatermarkSerializer implements JsonSerializer<WatermarkInfo> {


        @Override
        public JsonElement serialize(final WatermarkInfo src, final Type typeOfSrc, final JsonSerializationContext context) {

            final JsonObject jsonObject = new JsonObject();
            if (src.title != null)
                jsonObject.addProperty("title", src.title);

            jsonObject.addProperty("color", src.color);

            // A null font writes no font keys, so reading the JSON back gives the default face at
            // index 3.
            if (src.font != null) {
                // Values written when the font is in neither table: source 0 with index 3.
                int fontSrc = 0;
                int fontIdx = 3; // 3 - index of the Phenomena-Bold typeface in FontUtils.fontPaths
                int idx = FontUtils.indexOfTypeface(PGApp.getInstance(), src.font);
                if (idx >= 0) {
                    fontSrc = 0;
                    fontIdx = idx;
                } else {
                    // Only tried when the asset table has no match, so a face found in both is
                    // recorded as source 0.
                    idx = Fonts.indexOfTypeface(src.font);
                    if (idx >= 0) {
                        fontSrc = 1;
                        fontIdx = idx;
                    }
                }
                jsonObject.addProperty("font_src", fontSrc);
                jsonObject.addProperty("font_index", fontIdx);
            }

            return jsonObject;
        }
    }

    /**
     * Rebuilds the object key by key; any failure, such as a non-object element or a key of the
     * wrong type, is rethrown as JsonParseException.
     */
    private static class WatermarkDeserializer implements JsonDeserializer {

        @Override
        public Object deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
            final Context appContext = PGApp.getInstance();
            try {
                final JsonObject jsonObject = (JsonObject) json;

                // A missing title stays null, matching the serializer, which omits a null title.
                final String title = jsonObject.has("title") ? jsonObject.get("title").getAsString() : null;

                final int color = jsonObject.has("color") ? jsonObject.get("color").getAsInt() : 0;

                // Starting from index 3 keeps this face when the font keys are absent or the
                // source value is neither 0 nor 1.
                Typeface font = FontUtils.getTypeface(appContext, 3);   // 3 - index of the Phenomena-Bold typeface in FontUtils.fontPaths
                if (jsonObject.has("font_src") && jsonObject.has("font_index")) {
                    final int fontSrc = jsonObject.get("font_src").getAsInt();
                    final int fontIndex = jsonObject.get("font_index").getAsInt();
                    switch (fontSrc) {
                        case 0:
                            // Goes through getTypeface, so an index at or past the asset table
                            // length yields entry 0 instead of failing.
                            font = FontUtils.getTypeface(appContext, fontIndex);
                            break;
                        case 1:
                            // falls back to the first font when the index is out of range
                            if (fontIndex < Fonts.getShared().fonts.size()) {
                                font = Fonts.getShared().fonts.get(fontIndex).typeface;
                            } else {
                                // A negative index passes the size check and fails in get, and an
                                // empty list fails here; both end in the catch below.
                                font = Fonts.getShared().fonts.get(0).typeface;
                            }
                            break;
                    }
                }

                final WatermarkInfo watermarkInfo = new WatermarkInfo();
                watermarkInfo.title = title;
                watermarkInfo.color = color;
                watermarkInfo.font = font;
                return watermarkInfo;
            } catch (Exception e) {
                throw new JsonParseException(e);
            }
        }

    }

    public static void registerTypeAdapters(final GsonBuilder gsonBuilder) {
        // Each call registers one direction; together they cover both writing and reading.
        gsonBuilder.registerTypeAdapter(WatermarkInfo.class, new WatermarkSerializer());
        gsonBuilder.registerTypeAdapter(WatermarkInfo.class, new WatermarkDeserializer());
    }

}
