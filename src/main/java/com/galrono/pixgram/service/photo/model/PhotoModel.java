/*
 * Holds one photo's stored state. Each @JsonField name sets the key that
 * PhotoModel$$JsonObjectMapper reads and writes, so renaming a key stops existing JSON from being
 * matched, while renaming only the Java field does not.
 */
package com.galrono.pixgram.service.photo.model;

import android.widget.ImageView;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.galrono.pixgram.service.photo.scaling.ScaleTypeConverter;

import java.util.List;

@JsonObject
public class PhotoModel {
    @JsonField(name = "albumId")
    public String albumId;

    @JsonField(name = "createdTime")
    public long createdTime;

    @JsonField(name = "uri")
    public String uri;

    @JsonField(name = "socialNetworkAlbumId")
    public String socialNetworkAlbumId;

    @JsonField(name = "socialNetworkUrl")
    public String socialNetworkUrl;

    @JsonField(name = "imageFilename")
    public String imageFilename;

    /**
     * Read and written through ScaleTypeConverter rather than as a plain JSON value.
     */
    @JsonField(name = "scaleType", typeConverter = ScaleTypeConverter.class)
    public ImageView.ScaleType scaleType;

    @JsonField(name = "reloaded")
    public boolean reloaded;

    @JsonField(name = "selected")
    public boolean selected;

    @JsonField(name = "suppMatrix")
    public List<Float> suppMatrix;

    @JsonField(name = "roi")
    public RoiModel roi;
}
