package com.galrono.pixgram.service.photo.model;

import com.b.a.a.d_2;
import com.b.a.a.g;
import com.b.a.a.j;
import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes PhotoSelectionModel as JSON. The field version is stored under the key "ver",
 * so the key and the field name differ.
 */
public final class PhotoSelectionModel$$JsonObjectMapper extends JsonMapper<PhotoSelectionModel> {
  private static final JsonMapper<PhotoModel> PHOTO_MODEL_MAPPER = LoganSquare.mapperFor(PhotoModel.class);

  @Override
  public PhotoSelectionModel parse(g jsonParser) throws IOException {
    PhotoSelectionModel instance = new PhotoSelectionModel();
    if (jsonParser.c() == null) {
      jsonParser.a();
    }
    if (jsonParser.c() != j.START_OBJECT) {
      jsonParser.b();
      return null;
    }
    while (jsonParser.a() != j.END_OBJECT) {
      String fieldName = jsonParser.d();
      jsonParser.a();
      parseField(instance, fieldName, jsonParser);
      jsonParser.b();
    }
    return instance;
  }

  @Override
  public void parseField(PhotoSelectionModel instance, String fieldName, g jsonParser) throws IOException {
    if ("num".equals(fieldName)) {
      instance.num = jsonParser.m();
    } else if ("photos".equals(fieldName)) {
      // A value that is not an array, JSON null included, leaves photos null rather than empty.
      if (jsonParser.c() == j.START_ARRAY) {
        ArrayList<PhotoModel> collection1 = new ArrayList<PhotoModel>();
        while (jsonParser.a() != j.END_ARRAY) {
          // The photo mapper returns null for an element that is not an object, so the list may
          // hold null entries.
          PhotoModel collection1Element = PHOTO_MODEL_MAPPER.parse(jsonParser);
          collection1.add(collection1Element);
        }
        instance.photos = collection1;
      } else {
        instance.photos = null;
      }
    } else if ("ver".equals(fieldName)) {
      instance.version = jsonParser.m();
    }
  }

  @Override
  public void serialize(PhotoSelectionModel object, d_2 jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
        jsonGenerator.c();
    }
    jsonGenerator.a("num", object.num);
    List<PhotoModel> lslf = object.photos;
    if (lslf != null) {
      jsonGenerator.a("photos");
      jsonGenerator.a();
      // Null photos are not written, so a list with null entries comes back shorter after a round
      // trip.
      for (PhotoModel lslfElement : lslf) {
        if (lslfElement != null) {
          PHOTO_MODEL_MAPPER.serialize(lslfElement, jsonGenerator, true);
        }
      }
      jsonGenerator.b();
    }
    jsonGenerator.a("ver", object.version);
    if (writeStartAndEnd) {
        jsonGenerator.d();
    }
  }
}
