package com.galrono.pixgram.service.photo.model;

import com.b.a.a.d_2;
import com.b.a.a.g;
import com.b.a.a.j;
import com.bluelinelabs.logansquare.JsonMapper;

import java.io.IOException;

/**
 * Reads and writes RoiModel as JSON. Every field is written unconditionally, so the output always
 * carries all eight keys.
 */
public final class RoiModel$$JsonObjectMapper extends JsonMapper<RoiModel> {
  @Override
  public RoiModel parse(g jsonParser) throws IOException {
    RoiModel instance = new RoiModel();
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
  public void parseField(RoiModel instance, String fieldName, g jsonParser) throws IOException {
    // A key missing from the input leaves its field at 0 or false, which looks the same as a
    // stored zero.
    if ("imageHeight".equals(fieldName)) {
      instance.imageHeight = jsonParser.m();
    } else if ("imageWidth".equals(fieldName)) {
      instance.imageWidth = jsonParser.m();
    } else if ("isRoiAdjustedByUser".equals(fieldName)) {
      instance.isRoiAdjustedByUser = jsonParser.p();
    } else if ("rotation".equals(fieldName)) {
      // The cast to float drops any precision the stored number has beyond float.
      instance.rotation = (float) jsonParser.o();
    } else if ("x".equals(fieldName)) {
      instance.x = (float) jsonParser.o();
    } else if ("x2".equals(fieldName)) {
      instance.x2 = (float) jsonParser.o();
    } else if ("y".equals(fieldName)) {
      instance.y = (float) jsonParser.o();
    } else if ("y2".equals(fieldName)) {
      instance.y2 = (float) jsonParser.o();
    }
  }

  @Override
  public void serialize(RoiModel object, d_2 jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
        jsonGenerator.c();
    }
    jsonGenerator.a("imageHeight", object.imageHeight);
    jsonGenerator.a("imageWidth", object.imageWidth);
    jsonGenerator.a("isRoiAdjustedByUser", object.isRoiAdjustedByUser);
    jsonGenerator.a("rotation", object.rotation);
    jsonGenerator.a("x", object.x);
    jsonGenerator.a("x2", object.x2);
    jsonGenerator.a("y", object.y);
    jsonGenerator.a("y2", object.y2);
    if (writeStartAndEnd) {
        jsonGenerator.d();
    }
  }
}
