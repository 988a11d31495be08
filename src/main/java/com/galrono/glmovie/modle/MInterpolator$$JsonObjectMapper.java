/*
 * Reads and writes MInterpolator as JSON through Jackson's streaming parser and generator. parse
 * walks the object's fields and hands each one to parseField, which fills name and the params map
 * of Floats; serialize writes those two keys back and leaves out any that are null.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class MInterpolator$$JsonObjectMapper extends JsonMapper<MInterpolator> {

    @Override
    public MInterpolator parse(JsonParser jsonParser) throws IOException {
        MInterpolator instance = new MInterpolator();
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        // A value that is not an object, such as null or a number, is skipped and gives null
        // rather than an empty instance.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        // Each pass starts on a field name, and nextToken moves onto its value for parseField.
        // skipChildren then consumes any object or array that parseField left unread, so the next
        // pass lands on a field name.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(MInterpolator instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("name".equals(fieldName)) {
            instance.name = jsonParser.getValueAsString((String) null);
        } else if ("params".equals(fieldName)) {
            // A params value that is not an object, such as null or an array, sets params to null.
            if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
                HashMap<String, Float> map = new HashMap<String, Float>();
                while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                    String key = jsonParser.getText();
                    jsonParser.nextToken();
                    // A JSON null is kept as a null map entry, so serialize writes it back as
                    // null. Other values go through getValueAsDouble and are narrowed to Float, so
                    // {"k": 2} stores 2.0f under "k".
                    if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        map.put(key, null);
                    } else
                    map.put(key, jsonParser.getCurrentToken() == JsonToken.VALUE_NULL ? null : new Float(jsonParser.getValueAsDouble()));
                }
                instance.params = map;
            } else {
                instance.params = null;
            }
        }
    }

    @Override
    public void serialize(MInterpolator object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        // When writeStartAndEnd is false, only the fields are written. They go into an object that
        // the caller has opened and will close.
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.name != null) {
            jsonGenerator.writeStringField("name", object.name);
        }
        Map<String, Float> lparams = object.params;
        if (lparams != null) {
            jsonGenerator.writeFieldName("params");
            jsonGenerator.writeStartObject();
            for (Map.Entry<String, Float> entry : lparams.entrySet()) {
                jsonGenerator.writeFieldName(entry.getKey().toString());
                if (entry.getValue() != null){
                    jsonGenerator.writeNumber(entry.getValue().floatValue());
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
