package com.galrono.pixgram.service.photo.model;

import com.b.a.a.d_2;
import com.b.a.a.g;
import com.b.a.a.j;
import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.galrono.pixgram.service.photo.scaling.ScaleTypeConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes PhotoModel as JSON. Keys that parseField does not list are ignored, and fields
 * missing from the input keep their Java defaults (null, 0, false).
 */
public final class PhotoModel$$JsonObjectMapper extends JsonMapper<PhotoModel> {
  protected static final ScaleTypeConverter SCALE_TYPE_CONVERTER = new ScaleTypeConverter();

  private static final JsonMapper<RoiModel> ROI_MODEL_MAPPER = LoganSquare.mapperFor(RoiModel.class);

  @Override
  public PhotoModel parse(g jsonParser) throws IOException {
    PhotoModel instance = new PhotoModel();
    if (jsonParser.c() == null) {
      jsonParser.a();
    }
    // Input that is not an object yields null rather than an empty PhotoModel.
    if (jsonParser.c() != j.START_OBJECT) {
      jsonParser.b();
      return null;
    }
    // A key that appears twice is parsed into the same instance, so the later value wins.
    while (jsonParser.a() != j.END_OBJECT) {
      String fieldName = jsonParser.d();
      jsonParser.a();
      parseField(instance, fieldName, jsonParser);
      jsonParser.b();
    }
    return instance;
  }

  @Override
  public void parseField(PhotoModel instance, String fieldName, g jsonParser) throws IOException {
    if ("albumId".equals(fieldName)) {
      instance.albumId = jsonParser.a((String) null);
    } else if ("createdTime".equals(fieldName)) {
      instance.createdTime = jsonParser.n();
    } else if ("imageFilename".equals(fieldName)) {
      instance.imageFilename = jsonParser.a((String) null);
    } else if ("reloaded".equals(fieldName)) {
      instance.reloaded = jsonParser.p();
    } else if ("roi".equals(fieldName)) {
      instance.roi = ROI_MODEL_MAPPER.parse(jsonParser);
    } else if ("scaleType".equals(fieldName)) {
      instance.scaleType = SCALE_TYPE_CONVERTER.parse(jsonParser);
    } else if ("selected".equals(fieldName)) {
      instance.selected = jsonParser.p();
    } else if ("socialNetworkAlbumId".equals(fieldName)) {
      instance.socialNetworkAlbumId = jsonParser.a((String) null);
    } else if ("socialNetworkUrl".equals(fieldName)) {
      instance.socialNetworkUrl = jsonParser.a((String) null);
    } else if ("suppMatrix".equals(fieldName)) {
      // Anything other than an array, including JSON null, leaves suppMatrix null rather than an
      // empty list.
      if (jsonParser.c() == j.START_ARRAY) {
        ArrayList<Float> collection1 = new ArrayList<Float>();
        while (jsonParser.a() != j.END_ARRAY) {
          // JSON null elements are kept as null entries, so positions match the input.
          collection1.add(jsonParser.c() == j.VALUE_NULL ? null : new Float(jsonParser.o()));
        }
        instance.suppMatrix = collection1;
      } else {
        instance.suppMatrix = null;
      }
    } else if ("uri".equals(fieldName)) {
      instance.uri = jsonParser.a((String) null);
    }
  }

  @Override
  public void serialize(PhotoModel object, d_2 jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
        jsonGenerator.c();
    }
    // Null strings and a null roi are left out of the output, not written as JSON null. Primitive
    // fields are always written.
    if (object.albumId != null) {
      jsonGenerator.a("albumId", object.albumId);
    }
    jsonGenerator.a("createdTime", object.createdTime);
    if (object.imageFilename != null) {
      jsonGenerator.a("imageFilename", object.imageFilename);
    }
    jsonGenerator.a("reloaded", object.reloaded);
    if (object.roi != null) {
      jsonGenerator.a("roi");
      ROI_MODEL_MAPPER.serialize(object.roi, jsonGenerator, true);
    }

    SCALE_TYPE_CONVERTER.serialize(object.scaleType, "scaleType", true, jsonGenerator);
    jsonGenerator.a("selected", object.selected);
    if (object.socialNetworkAlbumId != null) {
      jsonGenerator.a("socialNetworkAlbumId", object.socialNetworkAlbumId);
    }
    if (object.socialNetworkUrl != null) {
      jsonGenerator.a("socialNetworkUrl", object.socialNetworkUrl);
    }
    List<Float> lslf = object.suppMatrix;
    if (lslf != null) {
      jsonGenerator.a("suppMatrix");
      jsonGenerator.a();
      // Null elements are skipped, so [1.0, null, 2.0] is written as [1.0, 2.0] and later indices
      // shift by one.
      for (Float lslfElement : lslf) {
        if (lslfElement != null) {
          jsonGenerator.a(lslfElement.floatValue());
        }
      }
      jsonGenerator.b();
    }
    if (object.uri != null) {
      jsonGenerator.a("uri", object.uri);
    }
    if (writeStartAndEnd) {
        jsonGenerator.d();
    }
  }
}
