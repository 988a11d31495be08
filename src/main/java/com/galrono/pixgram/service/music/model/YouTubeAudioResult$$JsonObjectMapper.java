package com.galrono.pixgram.service.music.model;

import com.b.a.a.d_2;
import com.b.a.a.g;
import com.b.a.a.j;
import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Same layout as the FreeMusicArchiveResult mapper, but under the "tracks" key with
 * YouTubeAudioTrack items.
 */
public final class YouTubeAudioResult$$JsonObjectMapper extends JsonMapper<YouTubeAudioResult> {
  private static final JsonMapper<YouTubeAudioTrack> TRACK_MAPPER = LoganSquare.mapperFor(YouTubeAudioTrack.class);

  @Override
  public YouTubeAudioResult parse(g jsonParser) throws IOException {
    YouTubeAudioResult instance = new YouTubeAudioResult();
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
  public void parseField(YouTubeAudioResult instance, String fieldName, g jsonParser) throws IOException {
    if ("tracks".equals(fieldName)) {
      // A non-array "tracks" value sets tracks to null rather than to an empty list.
      if (jsonParser.c() == j.START_ARRAY) {
        ArrayList<YouTubeAudioTrack> collection = new ArrayList<YouTubeAudioTrack>();
        // Non-object elements parse to null and are kept, so the list may contain nulls.
        while (jsonParser.a() != j.END_ARRAY) {
          YouTubeAudioTrack item = TRACK_MAPPER.parse(jsonParser);
          collection.add(item);
        }
        instance.tracks = collection;
      } else {
        instance.tracks = null;
      }
    }
  }

  @Override
  public void serialize(YouTubeAudioResult object, d_2 jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.c();
    }
    List<YouTubeAudioTrack> lslist = object.tracks;
    // A null list omits the key. An empty list is still written.
    if (lslist != null) {
      jsonGenerator.a("tracks");
      jsonGenerator.a();
      for (YouTubeAudioTrack track : lslist) {
        // Null entries are dropped on write, so list length is not preserved through a round trip.
        if (track != null) {
          TRACK_MAPPER.serialize(track, jsonGenerator, true);
        }
      }
      jsonGenerator.b();
    }
    if (writeStartAndEnd) {
      jsonGenerator.d();
    }
  }
}
