/*
 * LoganSquare model of an album's cover_photo object: the photo's id and its list of image sizes,
 * each one an Image.
 */
package com.galrono.mediapicker.service.facebook.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

// An album's cover photo with its image sizes.
@JsonObject
public class CoverPhoto {
    @JsonField(name = "id") public String id;
    @JsonField(name = "images") public List<Image> images;

    public CoverPhoto() {
    }
}
