/*
 * Reads and writes an image entry: filter_id as a string, pStart and pEnd as float arrays, and
 * tStart, tEnd and uv_zoom_speed as floats. Each array is gathered into a boxed list first,
 * because its length is unknown until the closing bracket. The list is then copied into a float
 * array of exact size.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MImage$$JsonObjectMapper extends JsonMapper<MImage> {
    @Override
    public MImage parse(JsonParser jsonParser) throws IOException {
        MImage instance = new MImage();
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        // Unknown keys fall through parseField, and skipChildren then passes over any array or
        // object they hold.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(MImage instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("filter_id".equals(fieldName)) {
            instance.filterId = jsonParser.getValueAsString((String) null);
        } else if ("pEnd".equals(fieldName)) {
            // Any non-array value, JSON null included, sets pEnd to null rather than to an empty
            // array.
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                List<Float> collection1;
                for (collection1 = new ArrayList<>(); jsonParser.nextToken() != JsonToken.END_ARRAY; ) {
                    Float tmp;
                    // Each element is read as a double and narrowed to float; an element that is
                    // not a number reads as 0.
                    float lObjectValue = (float) jsonParser.getValueAsDouble();
                    tmp = lObjectValue;
                    collection1.add(tmp);
                }
                // The list is copied into an array of its size: [0.5, 1, 2] becomes a float[3] of
                // 0.5f, 1.0f and 2.0f, and [] gives a zero-length array.
                float[] flistConverted = new float[collection1.size()];
                int i = 0;
                for (float listutilFloat : collection1) {
                    flistConverted[i++] = listutilFloat;
                }
                instance.pEnd = flistConverted;
            } else {
                instance.pEnd = null;
            }
        } else if ("pStart".equals(fieldName)) {
            // pStart is read exactly as pEnd is, into its own array.
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                List<Float> collection1;
                for (collection1 = new ArrayList<>(); jsonParser.nextToken() != JsonToken.END_ARRAY; ) {
                    Float tmp;
                    float lObjectValue = (float) jsonParser.getValueAsDouble();
                    tmp = lObjectValue;
                    collection1.add(tmp);
                }
                float[] flistConverted = new float[collection1.size()];
                int i = 0;
                for (float listutilFloat : collection1) {
                    flistConverted[i++] = listutilFloat;
                }
                instance.pStart = flistConverted;
            } else {
                instance.pStart = null;
            }
        } else if ("tEnd".equals(fieldName)) {
            // Time values are narrowed from double to float as they are read.
            instance.tEnd = (float) jsonParser.getValueAsDouble();
        } else if ("tStart".equals(fieldName)) {
            instance.tStart = (float) jsonParser.getValueAsDouble();
        } else if ("uv_zoom_speed".equals(fieldName)) {
            instance.uvZoomSpeed = (float) jsonParser.getValueAsDouble();
        }
    }

    @Override
    public void serialize(MImage object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.filterId != null) {
            jsonGenerator.writeStringField("filter_id", object.filterId);
        }
        float[] lpEnd = object.pEnd;
        // A null array leaves out its key; otherwise each element is written as a plain JSON
        // number.
        if (lpEnd != null) {
            jsonGenerator.writeFieldName("pEnd");
            jsonGenerator.writeStartArray();
            for (float liter : lpEnd) {
                jsonGenerator.writeNumber(liter);
            }
            jsonGenerator.writeEndArray();
        }
        float[] lpStart = object.pStart;
        if (lpStart != null) {
            jsonGenerator.writeFieldName("pStart");
            jsonGenerator.writeStartArray();
            for (float liter : lpStart) {
                jsonGenerator.writeNumber(liter);
            }
            jsonGenerator.writeEndArray();
        }
        // The three float fields are always written, as 0.0 when never set, so the output holds
        // these keys even when the input lacked them.
        jsonGenerator.writeNumberField("tEnd", object.tEnd);
        jsonGenerator.writeNumberField("tStart", object.tStart);
        jsonGenerator.writeNumberField("uv_zoom_speed", object.uvZoomSpeed);
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
