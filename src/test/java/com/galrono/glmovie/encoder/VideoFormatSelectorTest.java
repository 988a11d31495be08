package com.galrono.glmovie.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.galrono.pixgram.watermark.OutputSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class VideoFormatSelectorTest {

    private static void addAvcEncoder(int maxWidth, int maxHeight) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", maxWidth, maxHeight);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.reset(); // the app's start has already listed (no) codecs
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    @Test
    public void noAvcEncoderGivesNoFormat() {
        ShadowMediaCodecList.reset();
        assertNull(VideoFormatSelector.selectVideoFormat(OutputSize.LANDSCAPE));
    }

    @Test
    public void sizesFollowTheOutputShapeAndBitrateIsCapped() {
        addAvcEncoder(1920, 1920);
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
