/*
 * Converts RoiModel to and from JSON: image height and width, a user-adjustment flag, a rotation,
 * and the coordinates x, y, x2 and y2. parse walks an object and hands each field to parseField.
 * serialize writes all eight fields with no null checks.
 */
package com.galrono.pixgram.service.photo.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.bluelinelabs.logansquare.JsonMapper;

import java.io.IOException;

public final class RoiModel$$JsonObjectMapper extends JsonMapper<RoiModel> {
  @Override
  public RoiModel parse(JsonParser jsonParser) throws IOException {
    RoiModel instance = new RoiModel();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Input that is not an object yields null, and PhotoModel then stores that as a null roi.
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
  public void parseField(RoiModel instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Unknown keys are ignored. getValueAsInt returns 0 for a value it cannot read as an int, such
    // as a JSON null or a non-numeric string.
    if ("imageHeight".equals(fieldName)) {
      instance.imageHeight = jsonParser.getValueAsInt();
    } else if ("imageWidth".equals(fieldName)) {
      instance.imageWidth = jsonParser.getValueAsInt();
    } else if ("isRoiAdjustedByUser".equals(fieldName)) {
      instance.isRoiAdjustedByUser = jsonParser.getValueAsBoolean();
    } else if ("rotation".equals(fieldName)) {
      // Float fields are read as double and then narrowed, so 0.1 comes back as the nearest float.
      // A JSON null reads as 0.
      instance.rotation = (float) jsonParser.getValueAsDouble();
    } else if ("x".equals(fieldName)) {
      instance.x = (float) jsonParser.getValueAsDouble();
    } else if ("x2".equals(fieldName)) {
      instance.x2 = (float) jsonParser.getValueAsDouble();
    } else if ("y".equals(fieldName)) {
      instance.y = (float) jsonParser.getValueAsDouble();
    } else if ("y2".equals(fieldName)) {
      instance.y2 = (float) jsonParser.getValueAsDouble();
    }
  }

  @Override
  public void serialize(RoiModel object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
        jsonGenerator.writeStartObject();
    }
    // Fields are written in the same order that parseField tests them, but parsing does not depend
    // on that order.
    jsonGenerator.writeNumberField("imageHeight", object.imageHeight);
    jsonGenerator.writeNumberField("imageWidth", object.imageWidth);
    jsonGenerator.writeBooleanField("isRoiAdjustedByUser", object.isRoiAdjustedByUser);
    jsonGenerator.writeNumberField("rotation", object.rotation);
    jsonGenerator.writeNumberField("x", object.x);
    jsonGenerator.writeNumberField("x2", object.x2);
    jsonGenerator.writeNumberField("y", object.y);
    jsonGenerator.writeNumberField("y2", object.y2);
    if (writeStartAndEnd) {
        jsonGenerator.writeEndObject();
    }
  }
}
