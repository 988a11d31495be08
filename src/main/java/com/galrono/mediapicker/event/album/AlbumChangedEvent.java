/*
 * Holds the album passed to the constructor in a public field.
 */
package com.galrono.mediapicker.event.album;

import com.galrono.mediapicker.model.Album;

public class AlbumChangedEvent {
    public Album album;

    public AlbumChangedEvent(Album album) {
        this.album = album;
    }
}
