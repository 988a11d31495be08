/*
 * LoganSquare model of the cursors object inside paging, holding the after and before cursor
 * strings of a list page.
 */
package com.galrono.mediapicker.service.facebook.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

// Cursors to the pages before and after this one.
@JsonObject
public class Cursors {
    @JsonField(name = "after") public String after;
    @JsonField(name = "before") public String before;

    public Cursors() {
    }
}
