package com.galrono.pixgram.service.model;

import com.b.a.a.d_2;
import com.b.a.a.g;
import com.b.a.a.j;
import com.bluelinelabs.logansquare.JsonMapper;

import java.io.IOException;

public final class FontInfo$$JsonObjectMapper extends JsonMapper<FontInfo> {
  @Override
  public FontInfo parse(g jsonParser) throws IOException {
    FontInfo instance = new FontInfo();
    // If no current token is set, a() is called once before the START_OBJECT check.
    if (jsonParser.c() == null) {
      jsonParser.a();
    }
    // Anything other than START_OBJECT yields null, not an empty FontInfo.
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
  public void parseField(FontInfo instance, String fieldName, g jsonParser) throws IOException {
    if ("demo_sentence".equals(fieldName)) {
      instance.demoSentence = jsonParser.a((String) null);
    } else if ("display_font_size".equals(fieldName)) {
      instance.displayFontSize = jsonParser.m();
    } else if ("file".equals(fieldName)) {
      instance.file = jsonParser.a((String) null);
    } else if ("name".equals(fieldName)) {
      instance.name = jsonParser.a((String) null);
    }
  }

  @Override
  public void serialize(FontInfo object, d_2 jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.c();
    }
    if (object.getDemoSentence() != null) {
      jsonGenerator.a("demo_sentence", object.getDemoSentence());
    }
    // display_font_size is always written, even when 0. Null strings are left out.
    jsonGenerator.a("display_font_size", object.getDisplayFontSize());
    if (object.file != null) {
      jsonGenerator.a("file", object.file);
    }
    if (object.name != null) {
      jsonGenerator.a("name", object.name);
    }
    if (writeStartAndEnd) {
      jsonGenerator.d();
    }
  }
}
