/*
 * Converts a YouTubeAudioTrack to and from a JSON object with four string keys. parse steps
 * through the object's fields, and parseField stores "album", "artist", "reference_vid" and
 * "title" in the public fields while ignoring any other key. serialize writes the fields that are
 * not null under those same keys. The result mapper calls parse once per array element, with the
 * parser already on that element's START_OBJECT.
 */
package com.galrono.pixgram.service.music.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.bluelinelabs.logansquare.JsonMapper;

import java.io.IOException;

public final class YouTubeAudioTrack$$JsonObjectMapper extends JsonMapper<YouTubeAudioTrack> {
  @Override
  public YouTubeAudioTrack parse(JsonParser jsonParser) throws IOException {
    YouTubeAudioTrack instance = new YouTubeAudioTrack();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Anything other than an object, such as a JSON null or a bare string in the tracks array,
    // yields null. skipChildren has an effect only when this token opens an array.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // Moves from the field name onto its value, which parseField then reads as the current
      // token.
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(YouTubeAudioTrack instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("album".equals(fieldName)) {
      // getValueAsString(null) returns numbers as text and returns null for a JSON null, an object
      // or an array.
      instance.album = jsonParser.getValueAsString(null);
    } else if ("artist".equals(fieldName)) {
      instance.artist = jsonParser.getValueAsString(null);
    } else if ("reference_vid".equals(fieldName)) {
      // This value is the id that YouTubeAudioTrack.getDownloadUrl puts into the download URL.
      instance.referenceVid = jsonParser.getValueAsString(null);
    } else if ("title".equals(fieldName)) {
      instance.title = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public void serialize(YouTubeAudioTrack object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Uses the album field directly, so the parsed album value is written back.
    if (object.album != null) {
      jsonGenerator.writeStringField("album", object.album);
    }
    if (object.artist != null) {
      jsonGenerator.writeStringField("artist", object.artist);
    }
    if (object.referenceVid != null) {
      jsonGenerator.writeStringField("reference_vid", object.referenceVid);
    }
    if (object.title != null) {
      jsonGenerator.writeStringField("title", object.title);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
