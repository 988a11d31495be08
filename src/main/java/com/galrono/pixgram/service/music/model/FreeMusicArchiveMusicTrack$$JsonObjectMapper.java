package com.galrono.pixgram.service.music.model;

import com.b.a.a.d_2;
import com.b.a.a.g;
import com.b.a.a.j;
import com.bluelinelabs.logansquare.JsonMapper;

import java.io.IOException;

/**
 * Maps the JSON keys to FreeMusicArchiveMusicTrack fields one to one, using the field names
 * exactly as they appear in the JSON.
 */
public final class FreeMusicArchiveMusicTrack$$JsonObjectMapper extends JsonMapper<FreeMusicArchiveMusicTrack> {
  @Override
  public FreeMusicArchiveMusicTrack parse(g jsonParser) throws IOException {
    FreeMusicArchiveMusicTrack instance = new FreeMusicArchiveMusicTrack();
    if (jsonParser.c() == null) {
      jsonParser.a();
    }
    // Any value that is not START_OBJECT yields null rather than an exception, so callers must
    // handle a null track.
    if (jsonParser.c() != j.START_OBJECT) {
      jsonParser.b();
      return null;
    }
    // One pass handles one key until END_OBJECT. Keys that parseField does not know are passed
    // over and leave the instance unchanged.
    while (jsonParser.a() != j.END_OBJECT) {
      String fieldName = jsonParser.d();
      jsonParser.a();
      parseField(instance, fieldName, jsonParser);
      jsonParser.b();
    }
    return instance;
  }

  @Override
  public void parseField(FreeMusicArchiveMusicTrack instance, String fieldName, g jsonParser) throws IOException {
    // Key matching is exact and case-sensitive. If a key repeats, the later value overwrites the
    // earlier one.
    if ("album_title".equals(fieldName)) {
      instance.albumTitle = jsonParser.a((String) null);
    } else if ("artist_name".equals(fieldName)) {
      instance.artistName = jsonParser.a((String) null);
    } else if ("track_id".equals(fieldName)) {
      instance.trackId = jsonParser.a((String) null);
    } else if ("track_image_file".equals(fieldName)) {
      instance.trackImageFile = jsonParser.a((String) null);
    } else if ("track_title".equals(fieldName)) {
      instance.trackTitle = jsonParser.a((String) null);
    } else if ("track_url".equals(fieldName)) {
      instance.trackUrl = jsonParser.a((String) null);
    }
  }

  @Override
  public void serialize(FreeMusicArchiveMusicTrack object, d_2 jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // When the flag is false, only the field entries are written, so the caller must supply the
    // enclosing object.
    if (writeStartAndEnd) {
      jsonGenerator.c();
    }
    // Null fields are left out rather than written as JSON null, so a missing key stays missing on
    // a round trip.
    if (object.albumTitle != null) {
      jsonGenerator.a("album_title", object.albumTitle);
    }
    if (object.artistName != null) {
      jsonGenerator.a("artist_name", object.artistName);
    }
    if (object.trackId != null) {
      jsonGenerator.a("track_id", object.trackId);
    }
    if (object.trackImageFile != null) {
      jsonGenerator.a("track_image_file", object.trackImageFile);
    }
    if (object.trackTitle != null) {
      jsonGenerator.a("track_title", object.trackTitle);
    }
    if (object.trackUrl != null) {
      jsonGenerator.a("track_url", object.trackUrl);
    }
    if (writeStartAndEnd) {
      jsonGenerator.d();
    }
  }
}
