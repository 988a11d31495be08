/*
 * Reads a FontInfo from a JSON object and writes one back, mapping demo_sentence,
 * display_font_size, file and name onto the matching fields. Other keys are skipped, and typeface
 * is never written.
 */
package com.galrono.glmovie.modle;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class FontInfo$$JsonObjectMapper extends JsonMapper<FontInfo> {
    @Override
    public FontInfo parse(JsonParser jsonParser) throws IOException {
        FontInfo instance = new FontInfo();
        // A parser that has not been advanced yet has no current token, so it is moved to the
        // first one; anything other than an object is skipped and yields null.
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        // Each pass reads a key, steps onto its value and hands it to parseField. skipChildren
        // then passes over any array or object value that parseField left unread, leaving the
        // parser on that value's last token.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(FontInfo instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("demo_sentence".equals(fieldName)) {
            instance.demoSentence = jsonParser.getValueAsString((String) null);
        } else if ("display_font_size".equals(fieldName)) {
            instance.displayFontSize = jsonParser.getValueAsInt();
        } else if ("file".equals(fieldName)) {
            instance.fileName = jsonParser.getValueAsString((String) null);
        } else if ("name".equals(fieldName)) {
            instance.name = jsonParser.getValueAsString((String) null);
        }
    }

    @Override
    public void serialize(FontInfo object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        // With writeStartAndEnd false only the fields are written, so a caller can place them
        // inside an object it has already opened.
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.getDemoSentence() != null) {
            jsonGenerator.writeStringField("demo_sentence", object.getDemoSentence());
        }
        // display_font_size is always written, as 0 when never set, while null strings are left
        // out.
        jsonGenerator.writeNumberField("display_font_size", object.getDisplayFontSize());
        if (object.fileName != null) {
            jsonGenerator.writeStringField("file", object.fileName);
        }
        if (object.name != null) {
            jsonGenerator.writeStringField("name", object.name);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
