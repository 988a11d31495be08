/*
 * Reads and writes MMusic as JSON. parse walks an object's fields, and parseField maps each known
 * key onto the matching MMusic field; unknown keys are skipped. serialize writes the three text
 * fields only when they are non-null and always writes the three millisecond counts, in a fixed
 * order.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class MMusic$$JsonObjectMapper extends JsonMapper<MMusic> {

    @Override
    public MMusic parse(JsonParser jsonParser) throws IOException {
        MMusic instance = new MMusic();
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        // Anything other than an object, including JSON null, makes parse return null.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(MMusic instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("artist".equals(fieldName)) {
            // getValueAsString turns numbers into text and gives null for a JSON null, an object
            // or an array.
            instance.artist = jsonParser.getValueAsString((String) null);
        } else if ("asset_path".equals(fieldName)) {
            instance.assetPath = jsonParser.getValueAsString((String) null);
        } else if ("beat_duration_millis".equals(fieldName)) {
            // Durations are ints. getValueAsInt truncates a fractional number, so 1500.7 becomes
            // 1500, and gives 0 for null.
            instance.beatDurationMillis = jsonParser.getValueAsInt();
        } else if ("duration_millis".equals(fieldName)) {
            instance.durationMillis = jsonParser.getValueAsInt();
        } else if ("name".equals(fieldName)) {
            instance.name = jsonParser.getValueAsString((String) null);
        } else if ("start_offset_millis".equals(fieldName)) {
            instance.startOffsetMillis = jsonParser.getValueAsInt();
        }
    }

    @Override
    public void serialize(MMusic object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.artist != null) {
            jsonGenerator.writeStringField("artist", object.artist);
        }
        if (object.assetPath != null) {
            jsonGenerator.writeStringField("asset_path", object.assetPath);
        }
        // Numeric fields have no null state, so they are written even when they are zero.
        jsonGenerator.writeNumberField("beat_duration_millis", object.beatDurationMillis);
        jsonGenerator.writeNumberField("duration_millis", object.durationMillis);
        if (object.name != null) {
            jsonGenerator.writeStringField("name", object.name);
        }
        jsonGenerator.writeNumberField("start_offset_millis", object.startOffsetMillis);
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
