/*
 * Reads and writes the font list document. The fonts array is handed element by element to the
 * FontInfo mapper, and fonts_base_path is kept as a string; the parse loop skips unknown keys.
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

public final class Fonts$$JsonObjectMapper extends JsonMapper<Fonts> {
    /**
     * Mapper for the array elements, looked up once and shared by parse and serialize.
     */
    private static final JsonMapper<FontInfo> COM_GALRONO_GLMOVIE_MODLE_FONTINFO__JSONOBJECTMAPPER = LoganSquare.mapperFor(FontInfo.class);

    @Override
    public Fonts parse(JsonParser jsonParser) throws IOException {
        Fonts instance = new Fonts();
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
    public void parseField(Fonts instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("fonts".equals(fieldName)) {
            // A non-array value, including JSON null, sets fonts to null rather than to an empty
            // list.
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<FontInfo> collection1;
                // Each nextToken lands on the start of the next element, and the FontInfo mapper
                // consumes that element through its closing brace, so the next pass reaches the
                // following element or the end of the array. An element that is not an object is
                // added as null.
                for (collection1 = new ArrayList<>(); jsonParser.nextToken() != JsonToken.END_ARRAY; ) {
                    FontInfo instance1 = COM_GALRONO_GLMOVIE_MODLE_FONTINFO__JSONOBJECTMAPPER.parse(jsonParser);
                    collection1.add(instance1);
                }
                instance.fonts = collection1;
            } else {
                instance.fonts = null;
            }
        } else if ("fonts_base_path".equals(fieldName)) {
            instance.fontsBasePath = jsonParser.getValueAsString((String) null);
        }
    }

    @Override
    public void serialize(Fonts object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        List<FontInfo> lfonts = object.fonts;
        // A null list writes no fonts key at all, and null elements are dropped, so [a, null, b]
        // is written as a two-item array.
        if (lfonts != null) {
            jsonGenerator.writeFieldName("fonts");
            jsonGenerator.writeStartArray();
            for (FontInfo lfontsElement : lfonts) {
                if (lfontsElement != null) {
                    COM_GALRONO_GLMOVIE_MODLE_FONTINFO__JSONOBJECTMAPPER.serialize(lfontsElement, jsonGenerator, true);
                }
            }
            jsonGenerator.writeEndArray();
        }
        if (object.fontsBasePath != null) {
            jsonGenerator.writeStringField("fonts_base_path", object.fontsBasePath);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
