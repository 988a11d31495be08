/*
 * Reads and writes the JSON of one Graph API album entry as an AlbumInfo. parse checks that the
 * parser sits on an object, hands each field's value to parseField, and skips whatever that left
 * unread. serialize writes the same five fields back, delegating cover_photo to the CoverPhoto
 * mapper.
 */
package com.galrono.mediapicker.service.facebook.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class AlbumInfo$$JsonObjectMapper extends JsonMapper<AlbumInfo> {
  /**
   * Mapper for the nested cover_photo object, looked up once and reused by both parse and
   * serialize.
   */
  private static final JsonMapper<CoverPhoto> COM_GALRONO_MEDIAPICKER_SERVICE_FACEBOOK_MODEL_COVERPHOTO__JSONOBJECTMAPPER = LoganSquare.mapperFor(CoverPhoto.class);

  @Override
  public AlbumInfo parse(JsonParser jsonParser) throws IOException {
    AlbumInfo instance = new AlbumInfo();
    // A fresh parser has no current token yet, so it is advanced to the first one.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Anything other than an object, such as a JSON null, is skipped and yields null instead of an
    // instance.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips the rest of an array or object value that parseField did not consume, such as an
      // unknown field. After a scalar or a fully parsed object it does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(AlbumInfo instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("count".equals(fieldName)) {
      instance.count = jsonParser.getValueAsInt();
    } else if ("cover_photo".equals(fieldName)) {
      instance.coverPhoto = COM_GALRONO_MEDIAPICKER_SERVICE_FACEBOOK_MODEL_COVERPHOTO__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("created_time".equals(fieldName)) {
      instance.createdTime = jsonParser.getValueAsString((String) null);
    } else if ("id".equals(fieldName)) {
      instance.id = jsonParser.getValueAsString((String) null);
    } else if ("name".equals(fieldName)) {
      instance.name = jsonParser.getValueAsString((String) null);
    }
  }

  @Override
  public void serialize(AlbumInfo object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // count is always written because an int cannot be null; string and object fields are omitted
    // when null.
    jsonGenerator.writeNumberField("count", object.count);
    if (object.coverPhoto != null) {
      jsonGenerator.writeFieldName("cover_photo");
      COM_GALRONO_MEDIAPICKER_SERVICE_FACEBOOK_MODEL_COVERPHOTO__JSONOBJECTMAPPER.serialize(object.coverPhoto, jsonGenerator, true);
    }
    if (object.createdTime != null) {
      jsonGenerator.writeStringField("created_time", object.createdTime);
    }
    if (object.id != null) {
      jsonGenerator.writeStringField("id", object.id);
    }
    if (object.name != null) {
      jsonGenerator.writeStringField("name", object.name);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
