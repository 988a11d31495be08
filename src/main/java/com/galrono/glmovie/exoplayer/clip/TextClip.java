/*
 * A Clip that carries a TextOverlay instead of a media source: its Uri is null, its start offset
 * is 0 and its scale type is AppConfig's default.
 */
package com.galrono.glmovie.exoplayer.clip;

import com.galrono.glmovie.player.TextOverlay;

public class TextClip extends Clip {
    private TextOverlay textParam;

    public TextClip(TextOverlay textParam, long durationUs, long playbackPositionUs) {
        super(0L, durationUs, playbackPositionUs, null);
        this.textParam = textParam;
    }

    public TextOverlay getTextParam() {
        return textParam;
    }

}
