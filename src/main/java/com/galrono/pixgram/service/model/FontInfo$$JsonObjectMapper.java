/*
 * Converts FontInfo to and from JSON with LoganSquare's streaming Jackson API: parse walks one
 * object and hands each key to parseField, and serialize writes the fields back under the same
 * snake_case keys.
 */
package com.galrono.pixgram.service.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.bluelinelabs.logansquare.JsonMapper;

import java.io.IOException;

public final class FontInfo$$JsonObjectMapper extends JsonMapper<FontInfo> {
  @Override
  public FontInfo parse(JsonParser jsonParser) throws IOException {
    FontInfo instance = new FontInfo();
    // Only a fresh parser is advanced; one already on START_OBJECT, as for an array element, is
    // used in place.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value such as JSON null is skipped and yields null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips any nested value that parseField left unread, so unknown keys with object or array
      // values do not break the loop.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(FontInfo instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Unknown keys are ignored; display_font_size falls back to 0 when the value is not numeric.
    if ("demo_sentence".equals(fieldName)) {
      instance.demoSentence = jsonParser.getValueAsString(null);
    } else if ("display_font_size".equals(fieldName)) {
      instance.displayFontSize = jsonParser.getValueAsInt();
    } else if ("file".equals(fieldName)) {
      instance.file = jsonParser.getValueAsString(null);
    } else if ("name".equals(fieldName)) {
      instance.name = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public void serialize(FontInfo object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getDemoSentence() != null) {
      jsonGenerator.writeStringField("demo_sentence", object.getDemoSentence());
    }
    // The int is always written, while null strings are omitted.
    jsonGenerator.writeNumberField("display_font_size", object.getDisplayFontSize());
    if (object.file != null) {
      jsonGenerator.writeStringField("file", object.file);
    }
    if (object.name != null) {
      jsonGenerator.writeStringField("name", object.name);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
