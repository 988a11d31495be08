/*
 * Converts PhotoResponse objects to and from JSON, handling a "paging" object and a "data" array
 * of PhotoInfo. parse reads one JSON object, passes each field to parseField and skips whatever
 * that leaves unread. Nested values are handed to the static Paging and PhotoInfo mappers, which
 * are looked up once and shared by all calls. serialize writes only non-null fields and wraps them
 * in braces only when writeStartAndEnd is true.
 */
package com.galrono.mediapicker.service.facebook.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public final class PhotoResponse$$JsonObjectMapper extends JsonMapper<PhotoResponse> {
  private static final JsonMapper<Paging> pagingMapper = LoganSquare.mapperFor(Paging.class);
  private static final JsonMapper<PhotoInfo> photoInfoMapper = LoganSquare.mapperFor(PhotoInfo.class);

  @Override
  public PhotoResponse parse(JsonParser jsonParser) throws IOException {
    com.galrono.mediapicker.service.facebook.model.PhotoResponse instance = new com.galrono.mediapicker.service.facebook.model.PhotoResponse();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A top-level value that is not an object is skipped whole and gives null.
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
  public void parseField(PhotoResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("paging".equals(fieldName)) {
      // The whole "paging" value, whatever its token, is delegated to the Paging mapper.
      instance.paging = pagingMapper.parse(jsonParser);
    }
    else if ("data".equals(fieldName)) {
      // A non-array value such as null sets data to null, while [] gives an empty list.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<com.galrono.mediapicker.service.facebook.model.PhotoInfo> collection1 = new ArrayList<com.galrono.mediapicker.service.facebook.model.PhotoInfo>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          // A JSON null element passes through PhotoInfo's own start-object check and is stored as
          // a null entry.
          com.galrono.mediapicker.service.facebook.model.PhotoInfo item1 = photoInfoMapper.parse(jsonParser);
          collection1.add(item1);
        }
        instance.data = collection1;
      } else {
        instance.data = null;
      }
    }
  }

  @Override
  public void serialize(PhotoResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }

    if (object.paging != null) {
      jsonGenerator.writeFieldName("paging");
      // true makes the nested mapper write its own braces after the field name.
      pagingMapper.serialize(object.paging, jsonGenerator, true);
    }

    java.util.List<com.galrono.mediapicker.service.facebook.model.PhotoInfo> lslist = object.data;
    if (lslist != null) {
      jsonGenerator.writeFieldName("data");
      jsonGenerator.writeStartArray();

      for (com.galrono.mediapicker.service.facebook.model.PhotoInfo lslistItem : lslist) {
        // Null entries are dropped, so a parsed list containing nulls is written back shorter.
        if (lslistItem != null) {
          photoInfoMapper.serialize(lslistItem, jsonGenerator, true);
        }
      }

      jsonGenerator.writeEndArray();
    }

    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
