/*
 * Holds a project's per-slide duration and duration style, plus the Gson adapters that store them,
 * with the style written as its enum ordinal. Project creates and fills it through setSpeed and
 * reads it through its getters.
 */
package com.galrono.pixgram.watermark;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.galrono.pixgram.storyboard.PreviewDurationFragment.DurationStyle;

import java.lang.reflect.Type;

class SpeedInfo {
    int durationPerSlideMs;
    public DurationStyle style;

    //register custom serializer/deserializer
    public static void registerTypeAdapters(GsonBuilder gsonBuilder) {
        gsonBuilder.registerTypeAdapter(SpeedInfo.class, new Serializer());
        gsonBuilder.registerTypeAdapter(SpeedInfo.class, new Deserializer());
    }

    //custom serializer
    private static class Serializer implements JsonSerializer<SpeedInfo> {

        @Override
        public JsonElement serialize(SpeedInfo src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            // The duration is always written, so the deserializer's 1000 ms fallback applies only
            // to JSON that lacks the key.
            jsonObject.addProperty("durationPerSlideMs", src.durationPerSlideMs);
            if (src.style != null)
                jsonObject.addProperty("style", src.style.ordinal());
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

        public SpeedInfo parse(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws
                JsonParseException {
            try {
                // A non-object element fails this cast and is wrapped below as JsonParseException.
                JsonObject jsonObject = (JsonObject) json;
                int durationPerSlideMs = jsonObject.has("durationPerSlideMs") ? jsonObject.get("durationPerSlideMs").getAsInt() : 1000;
                // A missing style reads as DEFAULT. An ordinal past the end of values() throws and
                // is rethrown as JsonParseException.
                DurationStyle style = jsonObject.has("style") ? DurationStyle.values()[jsonObject.get("style").getAsInt()] : DurationStyle.DEFAULT;
                SpeedInfo speedInfo = new SpeedInfo();
                speedInfo.durationPerSlideMs = durationPerSlideMs;
                speedInfo.style = style;
                return speedInfo;
            } catch (Exception e) {
                throw new JsonParseException(e);
            }
        }

    }
}
