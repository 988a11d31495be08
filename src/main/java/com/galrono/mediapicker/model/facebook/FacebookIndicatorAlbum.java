/*
 * Placeholder Album named "Facebook" with no cover, a count of zero and no dates. getIconResId
 * supplies the drawable shown in place of a cover.
 */
package com.galrono.mediapicker.model.facebook;

import com.galrono.mediapicker.model.Album;
import com.vlog.makers.R;

/**
 * The row at the top of the album list that logs in to Facebook and shows or hides its albums.
 */
public class FacebookIndicatorAlbum extends Album {

    public FacebookIndicatorAlbum() {
        super("Facebook", "", null, 0, null, null);
    }

    public int getIconResId() {
        return R.drawable.mediapicker_facebook_icon;
    }
}
