/*
 * A MediaController subclass that adds nothing to the platform constructor and gives the app its
 * own type to create.
 */
package com.galrono.pixgram.widget;

import android.content.Context;
import android.widget.MediaController;

/**
 * The media controller AudioSeekbar anchors to itself to play an audio source.
 */
public class AudioMediaController extends MediaController {

    public AudioMediaController(Context context) {
        super(context);
    }
}
