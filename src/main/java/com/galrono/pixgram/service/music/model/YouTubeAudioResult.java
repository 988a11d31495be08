/*
 * LoganSquare model of one response page, which maps its tracks array onto a list of
 * YouTubeAudioTrack models.
 */
package com.galrono.pixgram.service.music.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

/**
 * One page of the YouTube audio library's audioswap_ajax answer.
 */
@JsonObject
public class YouTubeAudioResult {

    @JsonField(name = "tracks")
    public List<YouTubeAudioTrack> tracks;

    public YouTubeAudioResult() {
    }
}
