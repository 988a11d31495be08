/*
 * LoganSquare model of one rendition of a photo: the image URL in source, plus its width and
 * height in pixels.
 */
package com.galrono.mediapicker.service.facebook.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

// One size of a photo.
@JsonObject
public class Image {
    @JsonField(name = "source") public String source;
    @JsonField(name = "width") public int width;
    @JsonField(name = "height") public int height;

    public Image() {
    }
}
