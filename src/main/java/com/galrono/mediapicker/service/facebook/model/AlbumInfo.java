/*
 * LoganSquare JSON model of one album from the Graph API. Each public field is filled from the key
 * named in its annotation, and created_time stays an unparsed string.
 */
package com.galrono.mediapicker.service.facebook.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

// Graph API album.
@JsonObject
public class AlbumInfo {
    @JsonField(name = "count") public int count;
    @JsonField(name = "cover_photo") public CoverPhoto coverPhoto;
    @JsonField(name = "created_time") public String createdTime;
    @JsonField(name = "id") public String id;
    @JsonField(name = "name") public String name;

    public AlbumInfo() {
    }
}
