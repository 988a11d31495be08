/*
 * One music genre identified by its index into the Genres tables. The constructor copies that
 * index's string resource and key, so ids outside 0 to 16 throw, and getName resolves the resource
 * through a Context.
 */
package com.galrono.pixgram.service.music;

import android.content.Context;

public class Genre {
    private int id;
    private int nameRes;
    private String nameText;

    public Genre(int id) {
        this.id = id;
        nameRes = Genres.nameResIds[id];
        nameText = Genres.nameKeys[id];
    }

    public Genre(Genre copyFrom) {
        this.id = copyFrom.id;
        this.nameRes = copyFrom.nameRes;
        this.nameText = copyFrom.nameText;
    }

    public int getId() {
        return id;
    }

    public String getName(Context context) {
        return context.getString(nameRes);
    }
}
