/*
 * Converts PhotoSelectionModel to and from JSON: a count, a version and a list of photos, with
 * each photo handled by the PhotoModel mapper. parse walks the object's fields and passes each one
 * to parseField. serialize writes num, then the photos array, then ver.
 */
package com.galrono.pixgram.service.photo.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PhotoSelectionModel$$JsonObjectMapper extends JsonMapper<PhotoSelectionModel> {
  /**
   * Fetched once and reused for every element of the photos array.
   */
  private static final JsonMapper<PhotoModel> PHOTO_MODEL_MAPPER = LoganSquare.mapperFor(PhotoModel.class);

  @Override
  public PhotoSelectionModel parse(JsonParser jsonParser) throws IOException {
    PhotoSelectionModel instance = new PhotoSelectionModel();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Input that is not an object, such as a JSON null, returns null instead of an empty
    // selection.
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
  public void parseField(PhotoSelectionModel instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("num".equals(fieldName)) {
      instance.num = jsonParser.getValueAsInt();
    } else if ("photos".equals(fieldName)) {
      // A JSON null or any other non-array value sets photos to null rather than to an empty list.
      // Each element is parsed with the parser already on it. A null element makes the PhotoModel
      // mapper return null, and that null is still added, so [{...}, null] gives a two-entry list
      // whose second entry is null.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<PhotoModel> collection1 = new ArrayList<PhotoModel>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          PhotoModel collection1Element = PHOTO_MODEL_MAPPER.parse(jsonParser);
          collection1.add(collection1Element);
        }
        instance.photos = collection1;
      } else {
        instance.photos = null;
      }
    } else if ("ver".equals(fieldName)) {
      // The key "ver" fills the Java field version; every other key here matches its field name.
      instance.version = jsonParser.getValueAsInt();
    }
  }

  @Override
  public void serialize(PhotoSelectionModel object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
        jsonGenerator.writeStartObject();
    }
    jsonGenerator.writeNumberField("num", object.num);
    List<PhotoModel> lslf = object.photos;
    if (lslf != null) {
      jsonGenerator.writeFieldName("photos");
      jsonGenerator.writeStartArray();
      // Null entries are passed over, so a list read back with null entries is written out
      // shorter. Each non-null photo is written as a complete object, braces included.
      for (PhotoModel lslfElement : lslf) {
        if (lslfElement != null) {
          PHOTO_MODEL_MAPPER.serialize(lslfElement, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    jsonGenerator.writeNumberField("ver", object.version);
    if (writeStartAndEnd) {
        jsonGenerator.writeEndObject();
    }
  }
}
