/*
 * Converts a FreeMusicArchiveMusicTrack to and from a JSON object with a Jackson streaming parser
 * and generator. parse walks the object's fields and hands each value token to parseField.
 * parseField copies the six recognised string keys into the instance's public fields and ignores
 * every other key. serialize writes those same keys back and leaves out any field that is null.
 */
package com.galrono.pixgram.service.music.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.bluelinelabs.logansquare.JsonMapper;

import java.io.IOException;

public final class FreeMusicArchiveMusicTrack$$JsonObjectMapper extends JsonMapper<FreeMusicArchiveMusicTrack> {
  @Override
  public FreeMusicArchiveMusicTrack parse(JsonParser jsonParser) throws IOException {
    // The instance is created before the token check, so for input that is not an object it is
    // discarded and null is returned.
    FreeMusicArchiveMusicTrack instance = new FreeMusicArchiveMusicTrack();
    // A fresh parser has no current token yet, and advancing once covers that case. It lets this
    // mapper start either at the beginning of a stream or on an object the caller has already
    // reached, as the result mapper does for each array element.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Each turn reads the field name, advances onto its value, lets parseField read it, then calls
    // skipChildren. For an unrecognised nested value such as {"extra":{...}}, skipChildren moves
    // past the whole structure, so the loop resumes at the next field name.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(FreeMusicArchiveMusicTrack instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("album_title".equals(fieldName)) {
      // getValueAsString(null) returns text for scalar values, so 123 becomes "123". It returns
      // null for a JSON null, an object or an array.
      instance.albumTitle = jsonParser.getValueAsString(null);
    } else if ("artist_name".equals(fieldName)) {
      instance.artistName = jsonParser.getValueAsString(null);
    } else if ("track_id".equals(fieldName)) {
      instance.trackId = jsonParser.getValueAsString(null);
    } else if ("track_image_file".equals(fieldName)) {
      instance.trackImageFile = jsonParser.getValueAsString(null);
    } else if ("track_title".equals(fieldName)) {
      instance.trackTitle = jsonParser.getValueAsString(null);
    } else if ("track_url".equals(fieldName)) {
      instance.trackUrl = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public void serialize(FreeMusicArchiveMusicTrack object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // Passing false lets a caller write these fields into an object it has already opened. The
    // result mappers pass true, so each track becomes its own object.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.albumTitle != null) {
      jsonGenerator.writeStringField("album_title", object.albumTitle);
    }
    if (object.artistName != null) {
      jsonGenerator.writeStringField("artist_name", object.artistName);
    }
    if (object.trackId != null) {
      jsonGenerator.writeStringField("track_id", object.trackId);
    }
    if (object.trackImageFile != null) {
      jsonGenerator.writeStringField("track_image_file", object.trackImageFile);
    }
    if (object.trackTitle != null) {
      jsonGenerator.writeStringField("track_title", object.trackTitle);
    }
    if (object.trackUrl != null) {
      jsonGenerator.writeStringField("track_url", object.trackUrl);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
