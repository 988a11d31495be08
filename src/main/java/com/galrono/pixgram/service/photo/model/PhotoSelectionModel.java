/*
 * LoganSquare model that stores a photo selection under the short keys ver, num and photos.
 */
package com.galrono.pixgram.service.photo.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

/**
 * A saved photo selection: its format version, the count and the photos.
 */
@JsonObject
public class PhotoSelectionModel {
    @JsonField(name = "ver")
    public int version;

    /**
     * The count is stored separately from the list; nothing here keeps it equal to photos.size().
     */
    @JsonField(name = "num")
    public int num;

    @JsonField(name = "photos")
    public List<PhotoModel> photos;

    public PhotoSelectionModel() {
    }
}
