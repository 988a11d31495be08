/*
 * Bundles the inputs of one encoding run in public mutable fields: the builder the encoder
 * rebuilds clips from for each pass, the output size, a watermark overlay and a filter.
 */
package com.galrono.glmovie.encoder;

import com.galrono.glmovie.filter.FilterInfo;
import com.galrono.glmovie.player.SlideshowBuilder;
import com.galrono.glmovie.player.TextOverlay;
import com.galrono.pixgram.watermark.OutputSize;

public class EncodingSettings {
    public SlideshowBuilder clipsBuilder;
    public OutputSize outputSize;
    public TextOverlay watermark;
    public FilterInfo filter;

    /**
     * Stores the references as given; filterInfo lands in the field named filter.
     */
    public EncodingSettings(SlideshowBuilder clipsBuilder,
                            OutputSize outputSize,
                            TextOverlay watermark,
                            FilterInfo filterInfo) {
        this.clipsBuilder = clipsBuilder;
        this.outputSize = outputSize;
        this.watermark = watermark;
        this.filter = filterInfo;
    }

}
