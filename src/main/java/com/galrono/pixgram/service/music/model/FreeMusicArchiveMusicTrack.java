/*
 * LoganSquare model that maps one track entry of the Free Music Archive JSON, by its snake_case
 * keys, onto public string fields.
 */
package com.galrono.pixgram.service.music.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * One track of Free Music Archive tracks.json.
 */
@JsonObject
public class FreeMusicArchiveMusicTrack {

    /**
     * Every value, the id included, is read as a string.
     */
    @JsonField(name = "track_id")
    public String trackId;

    @JsonField(name = "track_title")
    public String trackTitle;

    @JsonField(name = "track_url")
    public String trackUrl;

    @JsonField(name = "artist_name")
    public String artistName;

    @JsonField(name = "album_title")
    public String albumTitle;

    @JsonField(name = "track_image_file")
    public String trackImageFile;

    /** Not in the JSON; the track's artwork is its image file. */
    public String attribution;

    /**
     * LoganSquare needs this public no-argument constructor to create the model while parsing.
     */
    public FreeMusicArchiveMusicTrack() {
    }
}
