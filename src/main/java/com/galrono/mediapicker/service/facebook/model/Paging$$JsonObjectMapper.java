/*
 * Maps the paging object of a Graph response to and from Paging, reading only its cursors child
 * through the Cursors mapper. Both AlbumResponse and the photo response carry it, and storeCursor
 * reads paging.cursors.after.
 */
package com.galrono.mediapicker.service.facebook.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class Paging$$JsonObjectMapper extends JsonMapper<Paging> {
  /**
   * Shared Cursors mapper, used for both reading and writing.
   */
  private static final JsonMapper<Cursors> COM_GALRONO_MEDIAPICKER_SERVICE_FACEBOOK_MODEL_CURSORS__JSONOBJECTMAPPER = LoganSquare.mapperFor(Cursors.class);

  @Override
  public Paging parse(JsonParser jsonParser) throws IOException {
    Paging instance = new Paging();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Returns null when paging is not an object, and storeCursor then stores nothing.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips the value of any other field, including nested objects, so the loop resumes at the
      // next name.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(Paging instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("cursors".equals(fieldName)) {
      instance.cursors = COM_GALRONO_MEDIAPICKER_SERVICE_FACEBOOK_MODEL_CURSORS__JSONOBJECTMAPPER.parse(jsonParser);
    }
  }

  @Override
  public void serialize(Paging object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Writes cursors only when present; with nothing set, an empty object is produced when
    // writeStartAndEnd is true.
    if (object.cursors != null) {
      jsonGenerator.writeFieldName("cursors");
      COM_GALRONO_MEDIAPICKER_SERVICE_FACEBOOK_MODEL_CURSORS__JSONOBJECTMAPPER.serialize(object.cursors, jsonGenerator, true);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
