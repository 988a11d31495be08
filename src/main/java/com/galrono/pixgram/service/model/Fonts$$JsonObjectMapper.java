/*
 * Converts the Fonts container to and from JSON. Each entry of the fonts array goes to the shared
 * FontInfo mapper, fetched once from LoganSquare, and fonts_base_path is read as a plain string.
 */
package com.galrono.pixgram.service.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Fonts$$JsonObjectMapper extends JsonMapper<Fonts> {
  private static final JsonMapper<FontInfo> FONT_INFO_MAPPER = LoganSquare.mapperFor(FontInfo.class);

  @Override
  public Fonts parse(JsonParser jsonParser) throws IOException {
    Fonts instance = new Fonts();
    // Same entry protocol as the FontInfo mapper: advance a fresh parser, return null for any
    // non-object, then dispatch each key to parseField.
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
      // Any non-array value, including JSON null, sets fonts to null rather than to an empty list.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<FontInfo> collection0 = new ArrayList<FontInfo>();
        // Each nextToken leaves the parser on an element's first token, so FONT_INFO_MAPPER.parse
        // starts on START_OBJECT. A non-object element becomes a null entry: [{...}, 5] gives a
        // two-item list whose second item is null.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          FontInfo item0;
          item0 = FONT_INFO_MAPPER.parse(jsonParser);
          collection0.add(item0);
        }
        instance.fonts = collection0;
      } else {
        instance.fonts = null;
      }
    } else if ("fonts_base_path".equals(fieldName)) {
      instance.fontsBasePath = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public void serialize(Fonts object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    List<FontInfo> lslist = object.fonts;
    // A null list omits the key entirely. Null entries are dropped on output, so a list that
    // parsed with nulls serializes shorter.
    if (lslist != null) {
      jsonGenerator.writeFieldName("fonts");
      jsonGenerator.writeStartArray();
      for (FontInfo element : lslist) {
        if (element != null) {
          FONT_INFO_MAPPER.serialize(element, jsonGenerator, true);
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
