/*
 * LoganSquare model of a photo region: the image size, a rotation, a user-adjusted flag and two
 * coordinate pairs, each stored under a JSON key equal to its field name.
 */
package com.galrono.pixgram.service.photo.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * A photo's region of interest, as fractions of the image, with its rotation.
 */
@JsonObject
public class RoiModel {
    @JsonField(name = "imageWidth")
    public int imageWidth;

    @JsonField(name = "imageHeight")
    public int imageHeight;

    @JsonField(name = "isRoiAdjustedByUser")
    public boolean isRoiAdjustedByUser;

    @JsonField(name = "rotation")
    public float rotation;

    @JsonField(name = "x")
    public float x;

    @JsonField(name = "y")
    public float y;

    @JsonField(name = "x2")
    public float x2;

    @JsonField(name = "y2")
    public float y2;

    /**
     * No-argument constructor for LoganSquare.
     */
    public RoiModel() {
    }
}
