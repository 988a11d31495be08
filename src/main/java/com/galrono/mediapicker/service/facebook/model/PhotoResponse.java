/*
 * LoganSquare model of one page of photos: the PhotoInfo entries under data, plus the Paging block
 * with cursors for neighbouring pages.
 */
package com.galrono.mediapicker.service.facebook.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

// Graph API photo list: one page of photos and its paging cursors.
@JsonObject
public class PhotoResponse {
    @JsonField(name = "data") public List<PhotoInfo> data;
    @JsonField(name = "paging") public Paging paging;

    public PhotoResponse() {
    }
}
