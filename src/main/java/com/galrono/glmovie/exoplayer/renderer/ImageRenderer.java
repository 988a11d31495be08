/*
 * Presents a still image as a track of fixed duration, with no sample source, and exposes a single
 * image MediaFormat that is built in doPrepare. The renderer always reports itself ready and fully
 * buffered, and each doSomeWork call passes the position on to notifySeek unless it is encoding
 * while not started. When an encoding clock is given, the renderer becomes the player's media
 * clock by relaying that clock's position, and it ends once that position reaches the duration.
 * Without a clock it reports ended at once and offers no media clock.
 */
package com.galrono.glmovie.exoplayer.renderer;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaClock;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.galrono.common.util.AppUtils.Logger;

import java.util.ArrayList;

public class ImageRenderer extends ClipTrackRenderer implements MediaClock {
    static final String TAG = ImageRenderer.class.getSimpleName();

    private MediaFormat format;

    /**
     * Optional. getPositionUs dereferences it, so getMediaClock exposes this renderer as a clock
     * only when it is non-null.
     */
    private MediaClock encodingClock;

    public ImageRenderer(long durationsUs, boolean encoding) {
        super(null, durationsUs, encoding);
    }

    public ImageRenderer(long durationsUs, boolean encoding, MediaClock encodingClock) {
        super(null, durationsUs, encoding);
        this.encodingClock = encodingClock;
    }

    @Override protected boolean doPrepare(long positionUs) throws ExoPlaybackException {
        Logger.debug(TAG, String.format("doPrepare %d", positionUs));
        // The format carries the clip duration, so the player sees a track exactly as long as the
        // image is shown. Returning true marks preparation as complete immediately.
        format = MediaFormat.createImageFormat(null, "images/jpeg",
                                        -1, getDurationUs(), new ArrayList<byte[]>(), null);

        return true;
    }

    @Override protected int getTrackCount() {
        return 1;
    }

    // has only one track, the image MediaFormat
    @Override
    protected MediaFormat getFormat(int track) {
        return format;
    }

    @Override
    protected boolean isEnded() {
        // For example, with a duration of 3,000,000 µs the track ends once the encoding clock
        // reaches 3,000,000 µs. With no clock it counts as ended straight away.
        return encodingClock == null   ||
                       encodingClock.getPositionUs() >= getDurationUs();
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    protected void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        super.doSomeWork(positionUs, elapsedRealtimeUs);
        Logger.debug(TAG, String.format("doSomeWork %d, state %d", positionUs, getState()));

        // notifySeek is skipped only when both conditions hold, so during playback the position is
        // still forwarded while not started.
        if (getState() != TrackRenderer.STATE_STARTED && isEncoding()) {
            Logger.debug(TAG, "getState() != TrackRenderer.STATE_STARTED : " + getState());
        } else {
            notifySeek(positionUs);
        }
    }

    @Override
    protected void maybeThrowError() throws ExoPlaybackException {
    }

    @Override
    protected void onStarted() throws ExoPlaybackException {
        Logger.debug(TAG, String.format("onStarted"));
        super.onStarted();
    }

    @Override
    protected void onStopped() throws ExoPlaybackException {
        Logger.debug(TAG, String.format("onStopped"));
        super.onStopped();
    }

    @Override
    protected void onDisabled() throws ExoPlaybackException {
        Logger.debug(TAG, String.format("onDisabled"));
        super.onDisabled();
    }

    @Override
    protected void onReleased() throws ExoPlaybackException {
        Logger.debug(TAG, String.format("onReleased"));
        super.onReleased();
    }

    @Override protected long getBufferedPositionUs() {
        // Nothing is loaded for an image, so the whole track counts as buffered.
        return TrackRenderer.END_OF_TRACK_US;
    }

    @Override
    protected void seekTo(long positionUs) throws ExoPlaybackException {
        Logger.debug(TAG, String.format("seekTo %d", positionUs));
    }

    @Override public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        super.handleMessage(messageType, message);
    }

    @Override public long getPositionUs() {
        long positionUs = encodingClock.getPositionUs();
        Logger.debugWithThread(TAG, String.format("get encoding positionUs %d", positionUs));
        return positionUs;
    }

    @Override protected MediaClock getMediaClock() {
        // Returning null leaves the player to use another clock when no encoding clock was
        // supplied.
        return encodingClock == null ? null : this;
    }
}
