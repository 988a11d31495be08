/*
 * LoganSquare model of one page of an album list: the albums under data, plus the cursors under
 * paging for reaching neighbouring pages.
 */
package com.galrono.mediapicker.service.facebook.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

// Graph API album list: one page of albums and its paging cursors.
@JsonObject
public class AlbumResponse {
    @JsonField(name = "data") public List<AlbumInfo> data;
    @JsonField(name = "paging") public Paging paging;

    public AlbumResponse() {
    }
}
