/*
 * Maps a Graph album list response, a data array of albums plus a paging object, to and from
 * AlbumResponse. Array elements are parsed one by one with the AlbumInfo mapper, and paging with
 * the Paging mapper. fetchAlbums in FacebookService reads only data from the result.
 */
package com.galrono.mediapicker.service.facebook.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class AlbumResponse$$JsonObjectMapper extends JsonMapper<AlbumResponse> {
  private static final JsonMapper<Paging> COM_GALRONO_MEDIAPICKER_SERVICE_FACEBOOK_MODEL_PAGING__JSONOBJECTMAPPER = LoganSquare.mapperFor(Paging.class);
  private static final JsonMapper<AlbumInfo> COM_GALRONO_MEDIAPICKER_SERVICE_FACEBOOK_MODEL_ALBUMINFO__JSONOBJECTMAPPER = LoganSquare.mapperFor(AlbumInfo.class);

  @Override
  public AlbumResponse parse(JsonParser jsonParser) throws IOException {
    AlbumResponse instance = new AlbumResponse();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Non-object input yields null rather than an empty response.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips any unread array or object value so the loop always resumes at the next field name.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(AlbumResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("data".equals(fieldName)) {
      // A data value that is not an array, including null, sets data to null rather than to an
      // empty list.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<AlbumInfo> collection1 = new ArrayList<AlbumInfo>();
        // Each element is parsed in place; an element that is not an object becomes a null entry
        // in the list.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          AlbumInfo item1 = COM_GALRONO_MEDIAPICKER_SERVICE_FACEBOOK_MODEL_ALBUMINFO__JSONOBJECTMAPPER.parse(jsonParser);
          collection1.add(item1);
        }
        instance.data = collection1;
      } else {
        instance.data = null;
      }
    } else if ("paging".equals(fieldName)) {
      instance.paging = COM_GALRONO_MEDIAPICKER_SERVICE_FACEBOOK_MODEL_PAGING__JSONOBJECTMAPPER.parse(jsonParser);
    }
  }

  @Override
  public void serialize(AlbumResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // With writeStartAndEnd false only the fields are written, letting a caller place them inside
    // an object it opened itself.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    List<AlbumInfo> collection = object.data;
    if (collection != null) {
      jsonGenerator.writeFieldName("data");
      jsonGenerator.writeStartArray();
      for (AlbumInfo album : collection) {
        // Null entries are left out, so a list parsed with null elements serializes shorter than
        // it was.
        if (album != null) {
          COM_GALRONO_MEDIAPICKER_SERVICE_FACEBOOK_MODEL_ALBUMINFO__JSONOBJECTMAPPER.serialize(album, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.paging != null) {
      jsonGenerator.writeFieldName("paging");
      COM_GALRONO_MEDIAPICKER_SERVICE_FACEBOOK_MODEL_PAGING__JSONOBJECTMAPPER.serialize(object.paging, jsonGenerator, true);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
