/*
 * Holds a title's text, color and typeface, plus the Gson adapters that store them. A Typeface
 * cannot be written directly, so it is saved as a source code and an index into one of two font
 * lists. Source 0 means FontUtils' list and source 1 means the shared Fonts list, and on reading
 * the pair is turned back into a Typeface. Project keeps one of these for the title and fills it
 * through setTitle.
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

public class TitleInfo {
    public String title;
    public int color;
    public Typeface font;

    //register custom serializer/deserializer
    public static void registerTypeAdapters(GsonBuilder gsonBuilder) {
        gsonBuilder.registerTypeAdapter(TitleInfo.class, new Serializer());
        gsonBuilder.registerTypeAdapter(TitleInfo.class, new Deserializer());
    }

    //custom serializer
    private static class Serializer implements JsonSerializer<TitleInfo> {

        @Override
        public JsonElement serialize(TitleInfo src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            if (src.title != null)
                jsonObject.addProperty("title", src.title);
            jsonObject.addProperty("color", src.color);
            if (src.font != null) {
                // Starts at source 1, index 0. A typeface found in neither list keeps these
                // values, so it reloads as the first shared font.
                int font_src = 1;
                int font_index = 0;
                // FontUtils' list is searched first, so a typeface present in both lists is saved
                // with source 0.
                int index = FontUtils.indexOfTypeface(PGApp.getInstance(), src.font);
                if (index >= 0) {
                    font_src = 0;
                    font_index = index;
                } else {
                    index = Fonts.indexOfTypeface(src.font);
                    if (index >= 0) {
                        font_src = 1;
                        font_index = index;
                    }
                }
                jsonObject.addProperty("font_src", font_src);
                jsonObject.addProperty("font_index", font_index);
            }

            return jsonObject;
        }
    }

    //custom deserializer
    private static class Deserializer implements JsonDeserializer {

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws
                JsonParseException {
            return parse(json, typeOfT, context);
        }

        public TitleInfo parse(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws
                JsonParseException {
            Context appContext = PGApp.getInstance();
            try {
                JsonObject jsonObject = (JsonObject) json;

                String title = jsonObject.has("title") ? jsonObject.get("title").getAsString() : null;
                // A missing color reads as 0 and a missing title as null.
                int color = jsonObject.has("color") ? jsonObject.get("color").getAsInt() : 0;
                // This runs before any key is checked, so the shared Fonts list must hold at least
                // one font or parsing any TitleInfo throws.
                Typeface font = Fonts.getShared().fonts.get(0).typeface; //default font
                if (jsonObject.has("font_src") && jsonObject.has("font_index")) {
                    int font_src = jsonObject.get("font_src").getAsInt();
                    int font_index = jsonObject.get("font_index").getAsInt();
                    // Only sources 0 and 1 are known. Any other value, or a missing font_src or
                    // font_index, keeps the default first font.
                    switch (font_src) {
                        case 0:
                            // There is no bounds check here; the saved index goes to
                            // FontUtils.getTypeface as it is.
                            font = FontUtils.getTypeface(appContext, font_index);
                            break;
                        case 1:
                            // For example, index 5 with three shared fonts falls back to the first
                            // font instead of throwing.
                            if (font_index < Fonts.getShared().fonts.size())
                                font = Fonts.getShared().fonts.get(font_index).typeface;
                            else
                                font = Fonts.getShared().fonts.get(0).typeface;
                            break;
                    }
                }

                TitleInfo titleInfo = new TitleInfo();
                titleInfo.title = title;
                titleInfo.color = color;
                titleInfo.font = font;
                return titleInfo;
            } catch (Exception e) {
                throw new JsonParseException(e);
            }
        }

    }
}
