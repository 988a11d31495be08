/*
 * LoganSquare model of one photo in a list: its id and the images array, with each entry one size
 * as an Image.
 */
package com.galrono.mediapicker.service.facebook.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

// Graph API photo with its image sizes, largest first.
@JsonObject
public class PhotoInfo {
    @JsonField(name = "id") public String id;
    @JsonField(name = "images") public List<Image> images;

    public PhotoInfo() {
    }
}
