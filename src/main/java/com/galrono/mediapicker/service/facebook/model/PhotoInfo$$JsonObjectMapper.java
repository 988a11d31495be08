/*
 * Converts PhotoInfo objects to and from JSON with a streaming Jackson parser and generator,
 * handling an "id" string and an "images" array. parse walks one JSON object and hands each field
 * to parseField, which fills the known fields; each array element goes to the shared Image mapper.
 * serialize writes only non-null fields, and its writeStartAndEnd flag decides whether it also
 * opens and closes the enclosing object.
 */
package com.galrono.mediapicker.service.facebook.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public final class PhotoInfo$$JsonObjectMapper extends JsonMapper<PhotoInfo> {
  private static final JsonMapper<Image> imageMapper = LoganSquare.mapperFor(Image.class);

  @Override
  public PhotoInfo parse(JsonParser jsonParser) throws IOException {
    com.galrono.mediapicker.service.facebook.model.PhotoInfo instance = new com.galrono.mediapicker.service.facebook.model.PhotoInfo();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any value other than an object, such as a JSON null, yields null rather than an empty
    // PhotoInfo.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips the nested value of an unknown field; after an array is parsed the parser sits on
      // END_ARRAY, so this does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(PhotoInfo instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("id".equals(fieldName)) {
      instance.id = jsonParser.getValueAsString((String) null);
    }
    else if ("images".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<com.galrono.mediapicker.service.facebook.model.Image> collection1 = new ArrayList<com.galrono.mediapicker.service.facebook.model.Image>();
        // Each element goes through the Image mapper, so "images":[{...},null] gives a two-entry
        // list whose second entry is null; serialize later drops such entries.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          com.galrono.mediapicker.service.facebook.model.Image item1 = imageMapper.parse(jsonParser);
          collection1.add(item1);
        }
        instance.images = collection1;
      } else {
        instance.images = null;
      }
    }
  }

  @Override
  public void serialize(PhotoInfo object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // Passing false lets a caller write these fields into an object it has already opened.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }

    if (object.id != null) {
      jsonGenerator.writeStringField("id", object.id);
    }

    java.util.List<com.galrono.mediapicker.service.facebook.model.Image> lslist = object.images;
    // A null list omits "images" entirely, while an empty list is written as [].
    if (lslist != null) {
      jsonGenerator.writeFieldName("images");
      jsonGenerator.writeStartArray();

      for (com.galrono.mediapicker.service.facebook.model.Image lslistItem : lslist) {
        if (lslistItem != null) {
          imageMapper.serialize(lslistItem, jsonGenerator, true);
        }
      }

      jsonGenerator.writeEndArray();
    }

    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
