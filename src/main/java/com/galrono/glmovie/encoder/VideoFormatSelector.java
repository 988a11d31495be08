/*
 * Chooses the H.264 output format for an OutputSize: width, height, frame rate and bitrate. On
 * Lollipop and later, it reads the capabilities of the first encoder for the mime type and tries a
 * fixed list of preferred sizes. If none of those sizes is supported, it derives the size from the
 * device's camcorder profiles, rounded to the encoder's alignment. Older versions go straight to
 * the camcorder path with an alignment of 16. If no encoder exists, the Lollipop path returns
 * null. Audio is always AAC at 44100 Hz in two channels.
 */
package com.galrono.glmovie.encoder;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Range;

import com.galrono.pixgram.config.AppConfig;
import com.galrono.pixgram.watermark.OutputSize;

/**
 * A util to select the video and audio output formats from the codec's capabilities.
 */
public class VideoFormatSelector {

    /**
     * The caller must handle a null result, which the Lollipop path returns when no encoder
     * supports the mime type.
     */
    public static VideoFormat selectVideoFormat(final OutputSize outSize) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return selectFormatForMime("video/avc", outSize);
        } else {
            return selectFallbackFormat("video/avc", outSize);
        }
    }

    public static AudioFormat audioFormat() {
        return new AudioFormat("audio/mp4a-latm", 44100, 2);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static VideoFormat selectFormatForMime(String mime, OutputSize outSize) {
        final MediaCodecInfo mediaCodecInfo = findEncoder(mime);
        VideoFormat format = null;
        if (mediaCodecInfo == null) {
            /**no encoder for the mime type, no format is returned. **/
        } else {
            /**use the encoder's capabilities for the size matching the output size**/
            MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(mime);
            // The bitrate and frame rate below are taken from the same capabilities that accepted
            // the chosen size.
            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
            Point videoSize = selectVideoSize(videoCapabilities, outSize);
            if (videoSize != null) {
                int bitrate = selectBitrate(videoCapabilities);
                int framerate = selectFramerate(videoCapabilities, videoSize.x, videoSize.y);
                format = new VideoFormat(mime, videoSize.x, videoSize.y, framerate, bitrate);
            } else {
                /**fallback to the camcorder profiles, aligned to the encoder's alignment**/
                Range<Integer> widths = videoCapabilities.getSupportedWidths();
                Range<Integer> heights = videoCapabilities.getSupportedHeights();
                if (AppConfig.isDebugLogEnabled()) {
                    com.crashlytics.android.Crashlytics.log(String.format("getSupportedWidths %d %d",
                            ((widths != null) ? widths.getLower() : -1), (widths != null) ? widths.getUpper(): -1));
                    com.crashlytics.android.Crashlytics.log(String.format("getSupportedHeights %d %d",
                            ((heights != null) ? heights.getLower() : -1), (heights != null) ? heights.getUpper(): -1));
                }

                format = selectFormatByCamcorderProfile(mime, outSize, videoCapabilities.getWidthAlignment(),
                        videoCapabilities.getHeightAlignment());
            }
        }
        return format;
    }

    private static VideoFormat selectFallbackFormat(String mime, OutputSize outSize) {
        // Assumes 16-pixel alignment because no encoder capabilities are queried on this path.
        return selectFormatByCamcorderProfile(mime, outSize, 16, 16);
    }

    /**
     * Picks the largest supported video size for the output size, or null if none is supported.
     * @param videoCapabilities
     * @param outSize
     * @return
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Point selectVideoSize(MediaCodecInfo.VideoCapabilities videoCapabilities,
                                         OutputSize outSize) {
        Point videoSize = null;
        // LANDSCAPE and PORTRAIT map to 1280x720 and 720x1280; every other value takes the square
        // branch.
        switch (outSize) {
            case LANDSCAPE:
                if (videoCapabilities.isSizeSupported(1280, 720)) {
                    videoSize = new Point(1280, 720);
                } else {
                    if (AppConfig.isDebugLogEnabled()) {
                        com.crashlytics.android.Crashlytics.log(String.format("Not support the HD landscape mode %d %d", 1280, 720));
                    }
                }
            break;
            case PORTRAIT:
                if (videoCapabilities.isSizeSupported(720, 1280)) {
                    videoSize = new Point(720,  1280);
                } else {
                    // When only 1280x720 is reported as supported, 720x1280 is still returned;
                    // selectFramerate then retries the swapped size if the encoder rejects this
                    // one.
                    if (videoCapabilities.isSizeSupported(1280, 720)) {
                        /*inverted*/
                        videoSize = new Point(720,  1280);
                    } else {
                        if (AppConfig.isDebugLogEnabled()) {
                            com.crashlytics.android.Crashlytics.log(String.format("Not support the portrait mode %d %d", 720, 1280));
                        }
                    }
                }
            break;
            default:
                // Squares are tried from largest to smallest, and the first one supported is used.
                if (videoCapabilities.isSizeSupported(1280, 1280)) {
                    videoSize = new Point(1280, 1280);
                } else if (videoCapabilities.isSizeSupported(1080, 1080)) {
                    videoSize = new Point(1080, 1080);
                } else if (videoCapabilities.isSizeSupported(960, 960)) {
                    videoSize = new Point(960, 960);
                } else if (videoCapabilities.isSizeSupported(720, 720)) {
                    videoSize = new Point(720, 720);
                } else {
                    if (AppConfig.isDebugLogEnabled()) {
                        com.crashlytics.android.Crashlytics.getInstance();
                        com.crashlytics.android.Crashlytics.log(String.format("not event support %d %d", 720, 720));
                    }
                    // If 1280x720 is supported even though the 720 square was not, 720x720 is
                    // returned anyway.
                    if (videoCapabilities.isSizeSupported(1280, 720)) {
                        videoSize = new Point(720, 720);
                    } else {
                        if (AppConfig.isDebugLogEnabled()) {
                            com.crashlytics.android.Crashlytics.log(String.format("Not support the landscape mode %d %d", 1280, 720));
                        }
                    }
                }
                break;
        }
        return videoSize;
    }

    /**
     * Selects the format from the camcorder profiles, aligned to the given alignments.
     * @param mime
     * @return
     */
    private static VideoFormat selectFormatByCamcorderProfile(String mime, final OutputSize size,
                                                              final int widthAlignment, final int heightAlignment) {
        Point videoSize;
        int bitrate;
        final int framerate = 30;
        // The 720p branch uses the profile's frame dimensions unaligned. For a 1280x720 profile,
        // this gives 720x1280 for PORTRAIT and 720x720 for a square.
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            switch (size) {
                case LANDSCAPE:
                    videoSize = new Point(profile.videoFrameWidth,  profile.videoFrameHeight);
                    break;
                case PORTRAIT:
                    videoSize = new Point(profile.videoFrameHeight,  profile.videoFrameWidth);
                    break;
                default:
                    videoSize = new Point(profile.videoFrameHeight, profile.videoFrameHeight);
                    break;
            }

            // Caps the profile's bitrate at 5,000,000 bits per second; framerate is fixed at 30 on
            // every camcorder path.
            bitrate = Math.min(profile.videoBitRate, 5000000);
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            final int maxAllowed = 640;
            switch (size) {
                case LANDSCAPE:
                    final int maxw = maxAllowed;
                    // The width is 640 rounded to the width alignment. With an alignment of 16,
                    // 640 stays 640, and the 16:9 height is 360, which rounds to 368, giving
                    // 640x368.
                    final int alignedW = alignSize(maxw, widthAlignment);
                    videoSize = new Point(alignedW, get16x9Height(alignedW, heightAlignment));
                    break;
                case PORTRAIT:
                    final int maxh = maxAllowed;
                    final int alignedH2 = alignSize(maxh, heightAlignment);
                    // This is the landscape computation with the axes swapped. With alignments of
                    // 16 it gives 368x640.
                    videoSize = new Point(get16x9Height(alignedH2, widthAlignment), alignedH2);
                    break;
                default:
                    videoSize = new Point(alignSize(profile.videoFrameHeight, widthAlignment),
                            alignSize(profile.videoFrameHeight, heightAlignment));
                    break;
            }
            bitrate = Math.min(profile.videoBitRate, 5000000);
        } else {
            // Used when neither profile exists. With alignments of 16, this gives 480x272 for
            // landscape, 272x480 for portrait and 368x368 for a square; the bitrate is fixed at
            // 512000.
            switch (size) {
                case LANDSCAPE:
                    videoSize = new Point(alignSize(480, widthAlignment),
                            get16x9Height(alignSize(480, widthAlignment), heightAlignment));
                    break;
                case PORTRAIT:
                    videoSize = new Point(get16x9Height(alignSize(480, heightAlignment), widthAlignment),
                            alignSize(480, heightAlignment));
                    break;
                default:
                    videoSize = new Point(alignSize(360, widthAlignment), alignSize(360, heightAlignment));
                    break;
            }
            bitrate = 512000;
        }

        if (AppConfig.isDebugLogEnabled())
            com.crashlytics.android.Crashlytics.log(String.format("selectFormatByCamcorderProfile, size %d %d, bitrate %d, alignment %d %d, sdk %d",
                    videoSize.x, videoSize.y, bitrate, widthAlignment, heightAlignment, Build.VERSION.SDK_INT));

        return new VideoFormat(mime, videoSize.x, videoSize.y, framerate, bitrate);
    }

    /**
     * The encoder's max bitrate, limited to 5M.
     * @param videoCapabilities
     * @return
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static int selectBitrate(MediaCodecInfo.VideoCapabilities videoCapabilities) {
        // Takes the top of the encoder's bitrate range capped at 5,000,000. For example, a range
        // topping out at 20,000,000 gives 5,000,000.
        Range<Integer> range = videoCapabilities.getBitrateRange();
        return Math.min(range.getUpper(), 5000000);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static int selectFramerate(MediaCodecInfo.VideoCapabilities videoCapabilities, int outWidth, int outHeight) {
        Range<Double> range = null;
        try {
            // getSupportedFrameRatesFor throws IllegalArgumentException for sizes the encoder does
            // not support; it is caught, and range stays null.
            range = videoCapabilities.getSupportedFrameRatesFor(outWidth, outHeight);
        } catch (Exception e) {
            if (AppConfig.isDebugLogEnabled()) {
                com.crashlytics.android.Crashlytics.getInstance();
                com.crashlytics.android.Crashlytics.log(String.format("Exception getSupportedFrameRatesFor %d %d, %s",
                        outWidth, outHeight, e.getMessage() != null ? e.getMessage(): ""));
            }
        }

        //invert?
        if (range == null) {
            // Only portrait sizes are retried swapped, which covers the 720x1280 returned when
            // just 1280x720 is supported.
            if ( outHeight > outWidth) {
                try {
                    range = videoCapabilities.getSupportedFrameRatesFor(outHeight, outWidth);
                } catch (Exception e) {
                    if (AppConfig.isDebugLogEnabled()) {
                        com.crashlytics.android.Crashlytics.getInstance();
                        com.crashlytics.android.Crashlytics.log(String.format("Exception getSupportedFrameRatesFor %d %d, %s",
                                outHeight, outWidth, e.getMessage() != null ? e.getMessage():""));
                    }
                }
            }
        }

        /**at most 30 fps, 30 if the range is not available**/
        return range != null ? Math.min(range.getUpper().intValue(), 30) : 30;
    }

    /**
     * Return the first encoder supporting the mime type
     * @param mimeType
     * @return
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static MediaCodecInfo findEncoder(String mimeType) {
        // ALL_CODECS includes every codec on the device; the first encoder in list order that
        // matches the mime type, ignoring case, is returned.
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mediaCodecInfo = mediaCodecList.getCodecInfos();
        final int NUMBER_INFOS = mediaCodecInfo.length;
        MediaCodecInfo current;
        for (int infoIndex = 0; infoIndex < NUMBER_INFOS; infoIndex++) {
            current = mediaCodecInfo[infoIndex];
            String[] types;
            if (current.isEncoder()) {
                types = current.getSupportedTypes();
                for (int i = 0; i < types.length; i++) {
                    if (types[i].equalsIgnoreCase(mimeType)) {
                        return mediaCodecInfo[infoIndex];
                    }
                }
            }
        }
        return null;
    }

    private static int get16x9Height(int w, final int h) {
        // The height is nine sixteenths of w, rounded to the alignment h. For example, w = 480
        // gives 270, which at alignment 16 becomes 272.
        float eh = w * 9.0f/16;
        return alignSize(eh, h);
    }

    /**
     * Rounds to the nearest multiple of align, with halves rounded up. For example, 360 at
     * alignment 16 is 22.5 multiples, which rounds to 23 and gives 368.
     */
    private static int alignSize(float w, int align) {
        int m = Math.round(w / align);
        int r = m * align;
        return r;
    }
}
