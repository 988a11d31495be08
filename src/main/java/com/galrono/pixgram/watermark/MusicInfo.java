/*
 * Holds a project's music choice, which is a track, a start position, a duration and a loaded
 * sound file, and supplies the Gson adapters that store it. Only the track, start position and
 * duration are written. The sound file is rebuilt on reading, loaded from the track path when the
 * track is local. Project reads and writes these fields directly through its music accessors and
 * registers these adapters through registerTypeAdapters.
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
import com.galrono.audio.soundfile.SoundFile;
import com.galrono.pixgram.service.music.Track;

import java.lang.reflect.Type;

class MusicInfo {
    Track track;
    long startPos;
    long durationMs;
    /**
     * Never written to JSON. It is set by Project.setSoundFile or rebuilt by the deserializer, and
     * it is null after loading when the track is not local.
     */
    SoundFile soundFile;

    //register custom serializer/deserializer
    public static void registerTypeAdapters(GsonBuilder gsonBuilder) {
        gsonBuilder.registerTypeAdapter(MusicInfo.class, new Serializer());
        gsonBuilder.registerTypeAdapter(MusicInfo.class, new Deserializer());

        // The track is written through context.serialize, so its own adapters must be on the same
        // builder.
        Track.registerAdapters(gsonBuilder);
    }

    //custom serializer
    private static class Serializer implements JsonSerializer<MusicInfo> {

        @Override
        public JsonElement serialize(MusicInfo src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            // A null track leaves the "track" key out, and the deserializer reads that back as a
            // null track.
            if (src.track != null)
                jsonObject.add("track", context.serialize(src.track).getAsJsonObject());
            jsonObject.addProperty("startPos", src.startPos);
            jsonObject.addProperty("durationMs", src.durationMs);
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

        public MusicInfo parse(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws
                JsonParseException {
            try {
                JsonObject jsonObject = (JsonObject) json;
                Track track = null;
                if (jsonObject.has("track")) {
                    track = context.deserialize(jsonObject.get("track").getAsJsonObject(),
                            Track.class);
                }
                // Missing timing keys read as 0, so a project saved without timing loads with
                // durationMs 0 and Project.hasMusic() false.
                long startPos = jsonObject.has("startPos") ? jsonObject.get("startPos").getAsLong() : 0;
                long durationMs = jsonObject.has("durationMs") ? jsonObject.get("durationMs").getAsLong() : 0;

                MusicInfo musicInfo = new MusicInfo();
                musicInfo.track = track;
                musicInfo.startPos = startPos;
                musicInfo.durationMs = durationMs;
                // The sound file is loaded during parsing. Any exception from that is wrapped
                // below as a JsonParseException, which fails the whole project load.
                musicInfo.soundFile = (track != null && track.isLocal()) ? SoundFile.create(track.getPath(), null) : null;
                return musicInfo;
            } catch (Exception e) {
                throw new JsonParseException(e);
            }
        }

    }
}
