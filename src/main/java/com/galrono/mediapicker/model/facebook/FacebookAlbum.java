/*
 * Album subtype for albums read from Facebook that forwards every field to Album. MediaScanner
 * uses this type to keep these albums apart from device albums.
 */
package com.galrono.mediapicker.model.facebook;

import com.galrono.mediapicker.model.Album;

import java.util.Date;

/**
 * A Facebook album; the bucket id is the Graph API album id.
 */
public class FacebookAlbum extends Album {

    public FacebookAlbum(String name, String id, String coverUrl, int count, Date createdTime, Date updatedTime) {
        super(name, id, coverUrl, count, createdTime, updatedTime);
    }
}
