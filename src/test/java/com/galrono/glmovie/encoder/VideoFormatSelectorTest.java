/*
 * Checks the encoder format chosen for each output shape once an AVC encoder is available.
 * Landscape is 1280×720, portrait 720×1280 and square 1280×1280, with the bitrate at most 5 Mbit/s
 * and at most 30 frames per second.
 */
package com.galrono.glmovie.encoder;

import static org.junit.Assert.assertEquals;

import com.galrono.pixgram.AppTestSupport;
import com.galrono.pixgram.watermark.OutputSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoFormatSelectorTest {

    @Test
    public void sizesFollowTheOutputShapeAndBitrateIsCapped() {
        // The AVC encoder is registered before any selection, since the default test environment
        // offers none.
        AppTestSupport.addAvcEncoder();
        VideoFormat landscape = VideoFormatSelector.selectVideoFormat(OutputSize.LANDSCAPE);
        assertEquals("video/avc", landscape.getMimeType());
        assertEquals(1280, landscape.getWidth());
        assertEquals(720, landscape.getHeight());
        VideoFormat portrait = VideoFormatSelector.selectVideoFormat(OutputSize.PORTRAIT);
        assertEquals(720, portrait.getWidth());
        assertEquals(1280, portrait.getHeight());
        VideoFormat square = VideoFormatSelector.selectVideoFormat(OutputSize.SQUARE);
        assertEquals(1280, square.getWidth());
        assertEquals(1280, square.getHeight());
        assertEquals(true, square.getBitrate() <= 5000000);
        assertEquals(true, square.getFrameRate() <= 30);
    }
}
