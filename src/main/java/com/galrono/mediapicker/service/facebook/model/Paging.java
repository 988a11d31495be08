/*
 * LoganSquare model wrapping the cursors object that AlbumResponse and PhotoResponse carry under
 * paging.
 */
package com.galrono.mediapicker.service.facebook.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

// Paging block of a Graph API list.
@JsonObject
public class Paging {
    @JsonField(name = "cursors") public Cursors cursors;

    public Paging() {
    }
}
