/*
 * Reads and writes a camera description: camera_z as a float, and up to four motions, r_motion,
 * x_motion, y_motion and z_motion. The MMotion mapper parses and writes each motion as a nested
 * object, and the parse loop skips keys not listed.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class MCamera$$JsonObjectMapper extends JsonMapper<MCamera> {
    /**
     * One MMotion mapper, looked up once, serves all four motion fields.
     */
    private static final JsonMapper<MMotion> COM_GALRONO_GLMOVIE_MODLE_MMOTION__JSONOBJECTMAPPER = LoganSquare.mapperFor(MMotion.class);

    @Override
    public MCamera parse(JsonParser jsonParser) throws IOException {
        MCamera instance = new MCamera();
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
    public void parseField(MCamera instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("camera_z".equals(fieldName)) {
            // The JSON number is read as a double and narrowed to float, so 0.1 is stored as the
            // nearest float; a value that is not numeric reads as 0.
            instance.cameraZ = (float) jsonParser.getValueAsDouble();
        } else if ("r_motion".equals(fieldName)) {
            // The MMotion mapper returns null for a value that is not an object, so "r_motion":
            // null leaves rMotion null.
            instance.rMotion = COM_GALRONO_GLMOVIE_MODLE_MMOTION__JSONOBJECTMAPPER.parse(jsonParser);
        } else if ("x_motion".equals(fieldName)) {
            instance.xMotion = COM_GALRONO_GLMOVIE_MODLE_MMOTION__JSONOBJECTMAPPER.parse(jsonParser);
        } else if ("y_motion".equals(fieldName)) {
            instance.yMotion = COM_GALRONO_GLMOVIE_MODLE_MMOTION__JSONOBJECTMAPPER.parse(jsonParser);
        } else if ("z_motion".equals(fieldName)) {
            instance.zMotion = COM_GALRONO_GLMOVIE_MODLE_MMOTION__JSONOBJECTMAPPER.parse(jsonParser);
        }
    }

    @Override
    public void serialize(MCamera object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        // camera_z is always written, as 0.0 if never set.
        jsonGenerator.writeNumberField("camera_z", object.cameraZ);
        // A null motion writes no key; a present one gets its own braces because true is passed.
        if (object.rMotion != null) {
            jsonGenerator.writeFieldName("r_motion");
            COM_GALRONO_GLMOVIE_MODLE_MMOTION__JSONOBJECTMAPPER.serialize(object.rMotion, jsonGenerator, true);
        }
        if (object.xMotion != null) {
            jsonGenerator.writeFieldName("x_motion");
            COM_GALRONO_GLMOVIE_MODLE_MMOTION__JSONOBJECTMAPPER.serialize(object.xMotion, jsonGenerator, true);
        }
        if (object.yMotion != null) {
            jsonGenerator.writeFieldName("y_motion");
            COM_GALRONO_GLMOVIE_MODLE_MMOTION__JSONOBJECTMAPPER.serialize(object.yMotion, jsonGenerator, true);
        }
        if (object.zMotion != null) {
            jsonGenerator.writeFieldName("z_motion");
            COM_GALRONO_GLMOVIE_MODLE_MMOTION__JSONOBJECTMAPPER.serialize(object.zMotion, jsonGenerator, true);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
