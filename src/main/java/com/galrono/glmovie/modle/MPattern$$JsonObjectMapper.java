/*
 * Reads and writes MPattern as JSON, including its scenes array. Each element of that array is
 * handed one at a time to the MScene mapper on the same parser or generator. parse walks the
 * object's fields through parseField. serialize always writes the counts and beat values, and
 * writes name and scenes only when they are non-null.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MPattern$$JsonObjectMapper extends JsonMapper<MPattern> {
    /**
     * Resolved once per class load and reused for every scene in every pattern.
     */
    private static final JsonMapper<MScene> SCENE_MAPPER = LoganSquare.mapperFor(MScene.class);

    @Override
    public MPattern parse(JsonParser jsonParser) throws IOException {
        MPattern instance = new MPattern();
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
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
    public void parseField(MPattern instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("beat_count".equals(fieldName)) {
            // beat_count and preferred_start_beat accept fractional beats and are narrowed from
            // double to float. image_count and text_count are read as ints.
            instance.beatCount = (float) jsonParser.getValueAsDouble();
        } else if ("image_count".equals(fieldName)) {
            instance.imageCount = jsonParser.getValueAsInt();
        } else if ("name".equals(fieldName)) {
            instance.name = jsonParser.getValueAsString((String) null);
        } else if ("preferred_start_beat".equals(fieldName)) {
            instance.preferredStartBeat = (float) jsonParser.getValueAsDouble();
        } else if ("scenes".equals(fieldName)) {
            // A scenes value that is not an array, such as null, sets scenes to null instead of an
            // empty list.
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<MScene> list = new ArrayList<MScene>();
                // Each nextToken lands on the first token of an element, and the scene mapper
                // parses it in place. An element that is not an object is added to the list as
                // null, so [{...}, null] gives two entries.
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    MScene item = SCENE_MAPPER.parse(jsonParser);
                    list.add(item);
                }
                instance.scenes = list;
            } else {
                instance.scenes = null;
            }
        } else if ("text_count".equals(fieldName)) {
            instance.textCount = jsonParser.getValueAsInt();
        }
    }

    @Override
    public void serialize(MPattern object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        jsonGenerator.writeNumberField("beat_count", object.beatCount);
        jsonGenerator.writeNumberField("image_count", object.imageCount);
        if (object.name != null) {
            jsonGenerator.writeStringField("name", object.name);
        }
        jsonGenerator.writeNumberField("preferred_start_beat", object.preferredStartBeat);
        List<MScene> lscenes = object.scenes;
        if (lscenes != null) {
            jsonGenerator.writeFieldName("scenes");
            jsonGenerator.writeStartArray();
            // Null elements are left out, so a list read from [{...}, null] is written back with
            // one element.
            for (MScene lscenesElement : lscenes) {
                if (lscenesElement != null) {
                    SCENE_MAPPER.serialize(lscenesElement, jsonGenerator, true);
                }
            }
            jsonGenerator.writeEndArray();
        }
        jsonGenerator.writeNumberField("text_count", object.textCount);
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
