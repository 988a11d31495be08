/*
 * Reads and writes MMotion as JSON and hands the nested interpolator object to the MInterpolator
 * mapper, which works on the same parser or generator in sequence. The two numeric fields are
 * always written, while interpolator is written only when it is present.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class MMotion$$JsonObjectMapper extends JsonMapper<MMotion> {
    /**
     * Looked up once when the class loads and shared by every parse and serialize call.
     */
    private static final JsonMapper<MInterpolator> INTERPOLATOR_MAPPER = LoganSquare.mapperFor(MInterpolator.class);

    @Override
    public MMotion parse(JsonParser jsonParser) throws IOException {
        MMotion instance = new MMotion();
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
    public void parseField(MMotion instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("end_value".equals(fieldName)) {
            // end_value and start_value are read as double and narrowed to float. A null or
            // non-numeric value yields 0 through getValueAsDouble.
            instance.endValue = (float) jsonParser.getValueAsDouble();
        } else if ("interpolator".equals(fieldName)) {
            // The nested mapper is called while the parser is already on the value's first token,
            // so it parses in place. A value that is not an object stores null.
            instance.interpolator = INTERPOLATOR_MAPPER.parse(jsonParser);
        } else if ("start_value".equals(fieldName)) {
            instance.startValue = (float) jsonParser.getValueAsDouble();
        }
    }

    @Override
    public void serialize(MMotion object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        jsonGenerator.writeNumberField("end_value", object.endValue);
        if (object.interpolator != null) {
            jsonGenerator.writeFieldName("interpolator");
            // Passing true makes the nested mapper write its own braces after the field name.
            INTERPOLATOR_MAPPER.serialize(object.interpolator, jsonGenerator, true);
        }
        jsonGenerator.writeNumberField("start_value", object.startValue);
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
