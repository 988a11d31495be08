/*
 * Maps a cover_photo object, an id and an images array, to and from CoverPhoto, using the Image
 * mapper for each array element. fetchAlbums uses the first image's source and skips albums whose
 * images list is null or empty.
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

public final class CoverPhoto$$JsonObjectMapper extends JsonMapper<CoverPhoto> {
  private static final JsonMapper<Image> COM_GALRONO_MEDIAPICKER_SERVICE_FACEBOOK_MODEL_IMAGE__JSONOBJECTMAPPER = LoganSquare.mapperFor(Image.class);

  @Override
  public CoverPhoto parse(JsonParser jsonParser) throws IOException {
    CoverPhoto instance = new CoverPhoto();
    // Advances a fresh parser onto its first token before the object check.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Returns null for a non-object value, and AlbumInfo's mapper then stores that null in
    // coverPhoto.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips values parseField left unread, such as unknown nested fields, so the loop stays on
      // field names.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(CoverPhoto instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("id".equals(fieldName)) {
      instance.id = jsonParser.getValueAsString((String) null);
    } else if ("images".equals(fieldName)) {
      // A non-array images value sets images to null, which fetchAlbums treats like an empty list.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<Image> collection1 = new ArrayList<Image>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          // Elements that are not objects are added as null.
          Image item1 = COM_GALRONO_MEDIAPICKER_SERVICE_FACEBOOK_MODEL_IMAGE__JSONOBJECTMAPPER.parse(jsonParser);
          collection1.add(item1);
        }
        instance.images = collection1;
      } else {
        instance.images = null;
      }
    }
  }

  @Override
  public void serialize(CoverPhoto object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.id != null) {
      jsonGenerator.writeStringField("id", object.id);
    }
    List<Image> collection = object.images;
    if (collection != null) {
      jsonGenerator.writeFieldName("images");
      jsonGenerator.writeStartArray();
      for (Image image : collection) {
        // Null images are skipped on output.
        if (image != null) {
          COM_GALRONO_MEDIAPICKER_SERVICE_FACEBOOK_MODEL_IMAGE__JSONOBJECTMAPPER.serialize(image, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
