/*
 * Converts a FreeMusicArchiveResult to and from JSON; its only mapped field is a "dataset" array
 * of tracks. parse loops over the object's fields and passes each one to parseField. parseField
 * builds the list by handing every array element to the shared track mapper. serialize writes the
 * list back through that same mapper.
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

public final class FreeMusicArchiveResult$$JsonObjectMapper extends JsonMapper<FreeMusicArchiveResult> {
  /**
   * Looked up once when the class loads, then reused for every element in both parsing and
   * writing.
   */
  private static final JsonMapper<FreeMusicArchiveMusicTrack> TRACK_MAPPER = LoganSquare.mapperFor(FreeMusicArchiveMusicTrack.class);

  @Override
  public FreeMusicArchiveResult parse(JsonParser jsonParser) throws IOException {
    FreeMusicArchiveResult instance = new FreeMusicArchiveResult();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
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
  public void parseField(FreeMusicArchiveResult instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("dataset".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<FreeMusicArchiveMusicTrack> collection = new ArrayList<FreeMusicArchiveMusicTrack>();
        // Each nextToken moves onto the next element, and for an object the track mapper consumes
        // it up to its END_OBJECT. The loop ends at the array's END_ARRAY, so "[]" yields an empty
        // list. An element that is not an object, such as null, is added as a null entry.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          FreeMusicArchiveMusicTrack item = TRACK_MAPPER.parse(jsonParser);
          collection.add(item);
        }
        instance.dataset = collection;
      } else {
        instance.dataset = null;
      }
    }
  }

  @Override
  public void serialize(FreeMusicArchiveResult object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    List<FreeMusicArchiveMusicTrack> lslist = object.dataset;
    if (lslist != null) {
      jsonGenerator.writeFieldName("dataset");
      jsonGenerator.writeStartArray();
      for (FreeMusicArchiveMusicTrack track : lslist) {
        // Null entries, which parse can add, are dropped here, so a list of [track, null] is
        // written as a one-element array.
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
