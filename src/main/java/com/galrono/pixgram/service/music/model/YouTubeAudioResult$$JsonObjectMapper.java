/*
 * Converts a YouTubeAudioResult to and from JSON; it holds a "tracks" list of YouTubeAudioTrack.
 * parse reads the object field by field, and parseField turns a "tracks" array into a list by
 * handing each element to the track mapper. serialize writes the list back as an array of track
 * objects through that mapper. It omits the key when the list is null.
 */
package com.galrono.pixgram.service.music.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class YouTubeAudioResult$$JsonObjectMapper extends JsonMapper<YouTubeAudioResult> {
  private static final JsonMapper<YouTubeAudioTrack> TRACK_MAPPER = LoganSquare.mapperFor(YouTubeAudioTrack.class);

  @Override
  public YouTubeAudioResult parse(JsonParser jsonParser) throws IOException {
    YouTubeAudioResult instance = new YouTubeAudioResult();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // The skipChildren after parseField matters for unknown keys, whose nested values are skipped
    // whole. A parsed "tracks" array already ends on END_ARRAY, where skipChildren does nothing.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(YouTubeAudioResult instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("tracks".equals(fieldName)) {
      // An empty array gives an empty list, while a value that is not an array, such as null, sets
      // tracks to null. Callers therefore see both cases.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<YouTubeAudioTrack> collection = new ArrayList<YouTubeAudioTrack>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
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
  public void serialize(YouTubeAudioResult object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    List<YouTubeAudioTrack> lslist = object.tracks;
    // A null list omits the "tracks" key, while an empty list writes "tracks":[]. Parsing that
    // output back gives an empty list in the second case and leaves the field untouched in the
    // first.
    if (lslist != null) {
      jsonGenerator.writeFieldName("tracks");
      jsonGenerator.writeStartArray();
      for (YouTubeAudioTrack track : lslist) {
        if (track != null) {
          TRACK_MAPPER.serialize(track, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
