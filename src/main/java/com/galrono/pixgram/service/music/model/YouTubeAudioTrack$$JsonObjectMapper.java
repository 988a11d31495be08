package com.galrono.pixgram.service.music.model;

import com.b.a.a.d_2;
import com.b.a.a.g;
import com.b.a.a.j;
import com.bluelinelabs.logansquare.JsonMapper;

import java.io.IOException;

public final class YouTubeAudioTrack$$JsonObjectMapper extends JsonMapper<YouTubeAudioTrack> {
  @Override
  public YouTubeAudioTrack parse(g jsonParser) throws IOException {
    YouTubeAudioTrack instance = new YouTubeAudioTrack();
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
  public void parseField(YouTubeAudioTrack instance, String fieldName, g jsonParser) throws IOException {
    if ("album".equals(fieldName)) {
      instance.album = jsonParser.a((String) null);
    } else if ("artist".equals(fieldName)) {
      instance.artist = jsonParser.a((String) null);
    } else if ("reference_vid".equals(fieldName)) {
      instance.referenceVid = jsonParser.a((String) null);
    } else if ("title".equals(fieldName)) {
      instance.title = jsonParser.a((String) null);
    }
  }

  /**
   * The JSON keys are written in alphabetical order.
   */
  @Override
  public void serialize(YouTubeAudioTrack object, d_2 jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.c();
    }
    // Uses getAlbum(), which is never null, so "album" is always written as "" and the parsed
    // album value is never written back.
    if (object.getAlbum() != null) {
      jsonGenerator.a("album", object.getAlbum());
    }
    if (object.artist != null) {
      jsonGenerator.a("artist", object.artist);
    }
    if (object.referenceVid != null) {
      jsonGenerator.a("reference_vid", object.referenceVid);
    }
    if (object.title != null) {
      jsonGenerator.a("title", object.title);
    }
    if (writeStartAndEnd) {
      jsonGenerator.d();
    }
  }
}
