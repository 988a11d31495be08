/*
 * Converts between JSON text and MusicAssetManager objects for the LoganSquare library. parse
 * walks the top-level object field by field and hands each value to parseField. parseField acts
 * only on "music_list" and builds the list by passing each array element to the MMusic mapper.
 * serialize writes the same single field back, and any other field in the input is skipped and
 * ignored.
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

public final class MusicAssetManager$$JsonObjectMapper extends JsonMapper<MusicAssetManager> {
    /**
     * Mapper for the list elements, fetched once from LoganSquare when the class loads and shared
     * by parse and serialize.
     */
    private static final JsonMapper<MMusic> COM_GALRONO_GLMOVIE_MODLE_MMUSIC__JSONOBJECTMAPPER = LoganSquare.mapperFor(MMusic.class);

    @Override
    public MusicAssetManager parse(JsonParser jsonParser) throws IOException {
        MusicAssetManager instance = new MusicAssetManager();
        // A fresh parser sits before its first token, so step onto it; otherwise the START_OBJECT
        // check below would see null.
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        // Input that is not an object, such as a top-level array or a null literal, is skipped as
        // a whole and yields null rather than an empty manager.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            // Move from the field name to its value before dispatching. The skipChildren after
            // parseField jumps past any object or array the handler did not consume, so the loop
            // stays aligned on the next field name.
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(MusicAssetManager instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("music_list".equals(fieldName)) {
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<MMusic> collection1 = new ArrayList<>();
                // Each element token is given to the MMusic mapper, which consumes it; whatever
                // that mapper returns for an element, including null, is added to the list.
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    MMusic value1 = COM_GALRONO_GLMOVIE_MODLE_MMUSIC__JSONOBJECTMAPPER.parse(jsonParser);
                    collection1.add(value1);
                }
                instance.setMusicList(collection1);
                return;
            }
            // A music_list value that is not an array, for example null, sets the list to null
            // instead of keeping the default empty list.
            instance.setMusicList((List) null);
        }
    }

    @Override
    public void serialize(MusicAssetManager object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        // False when the caller opens and closes the enclosing object itself and only wants the
        // fields written.
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        List<MMusic> lslocalmusic_list = object.getMusicList();
        // A null list omits the field entirely, and null elements are dropped, so [a, null, b] is
        // written as two entries.
        if (lslocalmusic_list != null) {
            jsonGenerator.writeFieldName("music_list");
            jsonGenerator.writeStartArray();
            for (MMusic element1 : lslocalmusic_list) {
                if (element1 != null) {
                    COM_GALRONO_GLMOVIE_MODLE_MMUSIC__JSONOBJECTMAPPER.serialize(element1, jsonGenerator, true);
                }
            }
            jsonGenerator.writeEndArray();
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
