/*
 * Maps the cursors object of a Graph paging block, holding the 'after' and 'before' strings, to
 * and from Cursors. FacebookService.storeCursor reads after to fetch the next photo page.
 */
package com.galrono.mediapicker.service.facebook.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class Cursors$$JsonObjectMapper extends JsonMapper<Cursors> {

  @Override
  public Cursors parse(JsonParser jsonParser) throws IOException {
    Cursors instance = new Cursors();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value, such as null, gives a null Cursors, which storeCursor treats as no next
    // page.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips array or object values under any field, since only the two strings are read.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(Cursors instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("after".equals(fieldName)) {
      // A null or non-scalar value leaves after as null.
      instance.after = jsonParser.getValueAsString((String) null);
    } else if ("before".equals(fieldName)) {
      instance.before = jsonParser.getValueAsString((String) null);
    }
  }

  @Override
  public void serialize(Cursors object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Absent cursors are omitted rather than written as null.
    if (object.after != null) {
      jsonGenerator.writeStringField("after", object.after);
    }
    if (object.before != null) {
      jsonGenerator.writeStringField("before", object.before);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
