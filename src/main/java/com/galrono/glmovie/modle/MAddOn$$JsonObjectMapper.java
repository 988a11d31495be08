/*
 * Reads and writes an add-on description: addon_name as a string, and params as a map from key to
 * any JSON value. The library's general object mapper turns each params value into a Java object.
 * The object loop and the writeStartAndEnd switch work as in the other mappers here.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class MAddOn$$JsonObjectMapper extends JsonMapper<MAddOn> {
    /**
     * General-purpose mapper used for every params value, whatever its JSON type.
     */
    private static final JsonMapper<Object> COM_BLUELINELABS_LOGANSQUARE_INTERNAL_OBJECTMAPPERS_OBJECTMAPPER = LoganSquare.mapperFor(Object.class);

    @Override
    public MAddOn parse(JsonParser jsonParser) throws IOException {
        MAddOn instance = new MAddOn();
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
    public void parseField(MAddOn instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("addon_name".equals(fieldName)) {
            instance.addonName = jsonParser.getValueAsString((String) null);
        } else if ("params".equals(fieldName)) {
            // A params value that is not an object sets params to null instead of an empty map.
            if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
                HashMap<String, Object> collection1;
                for (collection1 = new HashMap<>(); jsonParser.nextToken() != JsonToken.END_OBJECT; ) {
                    // The current token is the key, so getText returns its name; the next token is
                    // the value.
                    String key = jsonParser.getText();
                    jsonParser.nextToken();
                    // A JSON null is stored as a null entry directly instead of going to the
                    // object mapper, so {"a": null} keeps key a with a null value.
                    if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        collection1.put(key, null);
                        continue;
                    }

                    collection1.put(key, COM_BLUELINELABS_LOGANSQUARE_INTERNAL_OBJECTMAPPERS_OBJECTMAPPER.parse(jsonParser));
                }
                instance.params = collection1;
            } else {
                instance.params = null;
            }
        }
    }

    @Override
    public void serialize(MAddOn object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.addonName != null) {
            jsonGenerator.writeStringField("addon_name", object.addonName);
        }
        Map<String, Object> lparams = object.params;
        // Null params leave out the key entirely.
        if (lparams != null) {
            jsonGenerator.writeFieldName("params");
            jsonGenerator.writeStartObject();
            for (Map.Entry<String, Object> entry : lparams.entrySet()) {
                jsonGenerator.writeFieldName(entry.getKey().toString());
                // Null entries are written as JSON null, so their keys survive a round trip
                // through parse and serialize.
                if (entry.getValue() != null) {
                    COM_BLUELINELABS_LOGANSQUARE_INTERNAL_OBJECTMAPPERS_OBJECTMAPPER.serialize(entry.getValue(), jsonGenerator, false);
                } else {
                    jsonGenerator.writeNull();
                }
            }
            jsonGenerator.writeEndObject();
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
