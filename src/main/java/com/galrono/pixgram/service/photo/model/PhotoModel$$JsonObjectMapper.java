/*
 * Converts PhotoModel to and from JSON using the Jackson streaming API under LoganSquare's
 * JsonMapper contract. parse positions the parser on an object and loops over its fields. It hands
 * each value to parseField, which matches the key and sets the matching field. Nested roi objects
 * go through the RoiModel mapper, and scaleType goes through ScaleTypeConverter. serialize writes
 * the fields in a fixed alphabetical order and omits null strings, a null roi and a null
 * suppMatrix; the long and boolean fields are written every time.
 */
package com.galrono.pixgram.service.photo.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.galrono.pixgram.service.photo.scaling.ScaleTypeConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PhotoModel$$JsonObjectMapper extends JsonMapper<PhotoModel> {
  /**
   * A single converter instance serves both reading and writing the scaleType field.
   */
  protected static final ScaleTypeConverter SCALE_TYPE_CONVERTER = new ScaleTypeConverter();

  /**
   * Looked up once when the class loads, then reused for every nested roi object in both
   * directions.
   */
  private static final JsonMapper<RoiModel> ROI_MODEL_MAPPER = LoganSquare.mapperFor(RoiModel.class);

  @Override
  public PhotoModel parse(JsonParser jsonParser) throws IOException {
    PhotoModel instance = new PhotoModel();
    // A fresh parser has no current token yet, so it is advanced once. A parser already on this
    // object's START_OBJECT is left where it is, as happens when another mapper calls this one for
    // a nested value.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any input other than an object, such as a JSON null or an array, is skipped whole and yields
    // null rather than an empty model.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Each pass reads a field name, steps to its value and lets parseField consume it.
    // skipChildren then jumps past any object or array that parseField left unread, so an unknown
    // key with a nested value does not derail the loop.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(PhotoModel instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Unknown keys fall through every branch and are ignored. getValueAsString(null) yields null
    // for a JSON null, so a null string field stays null.
    if ("albumId".equals(fieldName)) {
      instance.albumId = jsonParser.getValueAsString(null);
    } else if ("createdTime".equals(fieldName)) {
      instance.createdTime = jsonParser.getValueAsLong();
    } else if ("imageFilename".equals(fieldName)) {
      instance.imageFilename = jsonParser.getValueAsString(null);
    } else if ("reloaded".equals(fieldName)) {
      instance.reloaded = jsonParser.getValueAsBoolean();
    } else if ("roi".equals(fieldName)) {
      instance.roi = ROI_MODEL_MAPPER.parse(jsonParser);
    } else if ("scaleType".equals(fieldName)) {
      instance.scaleType = SCALE_TYPE_CONVERTER.parse(jsonParser);
    } else if ("selected".equals(fieldName)) {
      instance.selected = jsonParser.getValueAsBoolean();
    } else if ("socialNetworkAlbumId".equals(fieldName)) {
      instance.socialNetworkAlbumId = jsonParser.getValueAsString(null);
    } else if ("socialNetworkUrl".equals(fieldName)) {
      instance.socialNetworkUrl = jsonParser.getValueAsString(null);
    } else if ("suppMatrix".equals(fieldName)) {
      // A non-array value, including a JSON null, sets suppMatrix to null. Null elements inside
      // the array are kept as null entries, and numbers are read as double and then narrowed to
      // Float, so [1, null, 2.5] becomes [1.0, null, 2.5].
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<Float> collection1 = new ArrayList<Float>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          collection1.add(jsonParser.getCurrentToken() == JsonToken.VALUE_NULL ? null : new Float(jsonParser.getValueAsDouble()));
        }
        instance.suppMatrix = collection1;
      } else {
        instance.suppMatrix = null;
      }
    } else if ("uri".equals(fieldName)) {
      instance.uri = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public void serialize(PhotoModel object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // writeStartAndEnd is false when the caller has already opened the enclosing object and wants
    // only these fields appended.
    if (writeStartAndEnd) {
        jsonGenerator.writeStartObject();
    }
    if (object.albumId != null) {
      jsonGenerator.writeStringField("albumId", object.albumId);
    }
    jsonGenerator.writeNumberField("createdTime", object.createdTime);
    if (object.imageFilename != null) {
      jsonGenerator.writeStringField("imageFilename", object.imageFilename);
    }
    jsonGenerator.writeBooleanField("reloaded", object.reloaded);
    if (object.roi != null) {
      jsonGenerator.writeFieldName("roi");
      ROI_MODEL_MAPPER.serialize(object.roi, jsonGenerator, true);
    }

    // Unlike the other reference fields, this one has no null check here; ScaleTypeConverter
    // decides how a null scaleType is written.
    SCALE_TYPE_CONVERTER.serialize(object.scaleType, "scaleType", true, jsonGenerator);
    jsonGenerator.writeBooleanField("selected", object.selected);
    if (object.socialNetworkAlbumId != null) {
      jsonGenerator.writeStringField("socialNetworkAlbumId", object.socialNetworkAlbumId);
    }
    if (object.socialNetworkUrl != null) {
      jsonGenerator.writeStringField("socialNetworkUrl", object.socialNetworkUrl);
    }
    // Each non-null element is written as a JSON number, and null elements are passed over.
    List<Float> lslf = object.suppMatrix;
    if (lslf != null) {
      jsonGenerator.writeFieldName("suppMatrix");
      jsonGenerator.writeStartArray();
      for (Float lslfElement : lslf) {
        if (lslfElement != null) {
          jsonGenerator.writeNumber(lslfElement.floatValue());
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.uri != null) {
      jsonGenerator.writeStringField("uri", object.uri);
    }
    if (writeStartAndEnd) {
        jsonGenerator.writeEndObject();
    }
  }
}
