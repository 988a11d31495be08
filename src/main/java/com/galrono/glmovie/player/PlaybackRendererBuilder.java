/*
 * Builds the track renderers for on-screen preview playback, using the same slot layout as the
 * encoding builder. Music uses AudioTrackRenderer2 instead of encoder inputs. The video and image
 * renderers get false as their flag plus videoScaleType. At most one music renderer gets true as
 * its last argument: the first when it exists, otherwise the second.
 */
package com.galrono.glmovie.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.exoplayer.PlaybackController;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.renderer.AudioTrackRenderer2;
import com.galrono.glmovie.exoplayer.renderer.ClipTrackRenderer;
import com.galrono.glmovie.exoplayer.renderer.ImageClipRenderer;
import com.galrono.glmovie.exoplayer.renderer.ImageRenderer;
import com.galrono.glmovie.exoplayer.renderer.ImageTrackRenderer;
import com.galrono.glmovie.exoplayer.renderer.SampleSourceFactory;
import com.galrono.glmovie.exoplayer.renderer.VideoRenderer;

import java.util.List;

public class PlaybackRendererBuilder extends RendererBuilder {

    private final String TAG = PlaybackRendererBuilder.class.getSimpleName();

    public PlaybackRendererBuilder(Context context, String userAgent) {
        super(context, userAgent);
    }

    @Override
    public void buildRenderers(PlaybackController player, long durationUs,
                               List<Clip> videoClips, List<Clip> imageClips,
                               List<Clip> musicClips1, List<Clip> musicClips2,
                               List<Clip> titleClips,
                               ClipTrackRenderer.ScaleType videoScaleType) {

        // Events from the renderers and the bandwidth meter are delivered on the main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, null);
        // Same buffer sizing as encoding, 16 MiB of sample buffer with the base class defaults.
        SampleSourceFactory extractorSampleSourceFactory = new SampleSourceFactory.Builder(getContext(), getUserAgent())
                .setBufferSegmentSize(getBufferSegmentSize())
                .setSampleBufferSize(getBufferSegmentCount() * getBufferSegmentSize())
                .setEventListener(player)
                .setHandler(mainHandler)
                .setBandwidthMeter(bandwidthMeter)
                .build();

        VideoRenderer videoTrackRenderer = null;
        if (videoClips != null && !videoClips.isEmpty()) {
            // Receives videoScaleType, which the encoding builder does not pass, and false where
            // encoding passes true.
            videoTrackRenderer = new VideoRenderer(getContext(), MediaCodecSelector.DEFAULT,
                    1, 5000,
                    mainHandler, player, 50, videoClips,
                    durationUs,
                    extractorSampleSourceFactory, false, videoScaleType);
        }

        AudioTrackRenderer2 audio1TrackRenderer = null;
        if (musicClips1 != null && !musicClips1.isEmpty()) {
            // The first music renderer always gets true as its last argument when it is created.
            audio1TrackRenderer = new AudioTrackRenderer2(
                    MediaCodecSelector.DEFAULT, mainHandler, player,
                    musicClips1, durationUs,
                    extractorSampleSourceFactory, true);
        }

        ImageTrackRenderer imageTrackRenderer = null;
        if (imageClips != null && !imageClips.isEmpty()) {
            // Passes false and the scale type, unlike the encoding builder's single true flag.
            imageTrackRenderer = new ImageTrackRenderer(imageClips, durationUs, false, videoScaleType);
        }

        // No media format here, unlike encoding; still created unconditionally so slot 7 is never
        // null.
        ImageRenderer observerTrackFakeRenderer = new ImageRenderer(durationUs, false);

        AudioTrackRenderer2 audio2TrackRenderer = null;
        if (musicClips2 != null && !musicClips2.isEmpty()) {
            audio2TrackRenderer = new AudioTrackRenderer2(
                    MediaCodecSelector.DEFAULT, mainHandler, player,
                    musicClips2, durationUs,
                    extractorSampleSourceFactory, audio1TrackRenderer == null);
        }


        ImageClipRenderer titleTrackRenderer = null;
        if (titleClips != null && !titleClips.isEmpty()) {
            titleTrackRenderer = new ImageClipRenderer(titleClips, durationUs, false);
        }

        // Same slot positions as EncodingRendererBuilder; slot 6 is left null and slot 5 set to
        // null explicitly.
        TrackRenderer[] renderers = new TrackRenderer[8];
        renderers[0]= videoTrackRenderer;
        renderers[1]= audio1TrackRenderer;
        renderers[2]= imageTrackRenderer;
        renderers[3]= audio2TrackRenderer;
        renderers[4]= titleTrackRenderer;

        renderers[5]= null;
        renderers[7]= observerTrackFakeRenderer;

        AppUtils.Logger.debug(TAG, String.format("videoTrackRenderer %s",videoTrackRenderer!=null ? String.format("%08x",videoTrackRenderer.hashCode()) : "null"));
        AppUtils.Logger.debug(TAG, String.format("audio1TrackRenderer %s",audio1TrackRenderer!=null ? String.format("%08x",audio1TrackRenderer.hashCode()) : "null"));
        AppUtils.Logger.debug(TAG, String.format("imageTrackRenderer %s",imageTrackRenderer!=null ? String.format("%08x",imageTrackRenderer.hashCode()) : "null"));
        AppUtils.Logger.debug(TAG, String.format("audio2TrackRenderer %s",audio2TrackRenderer!=null ? String.format("%08x",audio2TrackRenderer.hashCode()) : "null"));
        AppUtils.Logger.debug(TAG, String.format("titleTrackRenderer %s",titleTrackRenderer!=null ? String.format("%08x",titleTrackRenderer.hashCode()) : "null"));

        // Passes the renderers and the bandwidth meter to the controller, as the encoding builder
        // does.
        player.onRenderersBuilt(renderers, bandwidthMeter);
    }

}
