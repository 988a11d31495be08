/*
 * Event object holding one album in a public field set by the constructor.
 */
package com.galrono.mediapicker.event;

import com.galrono.mediapicker.model.Album;

public class AlbumEvent {
    public Album album;

    public AlbumEvent(Album album) {
        this.album = album;
    }
}
