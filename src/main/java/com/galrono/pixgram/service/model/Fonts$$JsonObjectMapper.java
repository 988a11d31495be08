package com.galrono.pixgram.service.model;

import com.b.a.a.d_2;
import com.b.a.a.g;
import com.b.a.a.j;
import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Fonts$$JsonObjectMapper extends JsonMapper<Fonts> {
  private static final JsonMapper<FontInfo> FONT_INFO_MAPPER = LoganSquare.mapperFor(FontInfo.class);

  @Override
  public Fonts parse(g jsonParser) throws IOException {
    Fonts instance = new Fonts();
    if (jsonParser.c() == null) {
      jsonParser.a();
    }
    // Input that is not an object yields null rather than an empty Fonts.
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
  public void parseField(Fonts instance, String fieldName, g jsonParser) throws IOException {
    // A non-array "fonts" value sets the list to null. Null items returned by the item mapper are
    // still added to the list.
    if ("fonts".equals(fieldName)) {
      if (jsonParser.c() == j.START_ARRAY) {
        ArrayList<FontInfo> collection0 = new ArrayList<FontInfo>();
        while (jsonParser.a() != j.END_ARRAY) {
          FontInfo item0;
          item0 = FONT_INFO_MAPPER.parse(jsonParser);
          collection0.add(item0);
        }
        instance.fonts = collection0;
      } else {
        instance.fonts = null;
      }
    } else if ("fonts_base_path".equals(fieldName)) {
      instance.fontsBasePath = jsonParser.a((String) null);
    }
  }

  @Override
  public void serialize(Fonts object, d_2 jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.c();
    }
    List<FontInfo> lslist = object.fonts;
    if (lslist != null) {
      jsonGenerator.a("fonts");
      jsonGenerator.a();
      // Null elements are skipped, so a round trip shifts the indices of later fonts.
      for (FontInfo element : lslist) {
        if (element != null) {
          FONT_INFO_MAPPER.serialize(element, jsonGenerator, true);
        }
      }
      jsonGenerator.b();
    }
    if (object.fontsBasePath != null) {
      jsonGenerator.a("fonts_base_path", object.fontsBasePath);
    }
    if (writeStartAndEnd) {
      jsonGenerator.d();
    }
  }
}
