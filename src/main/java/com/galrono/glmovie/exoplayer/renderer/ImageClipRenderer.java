/*
 * Draws text clips as bitmaps onto a Surface delivered by a message of type 1. On each doSomeWork
 * it finds the TextClip at the playback position, builds a bitmap for it if none is cached, locks
 * the canvas, draws, and then notifies listeners of the frame. The cached bitmap is dropped when
 * the clip, the surface size or the renderer's lifetime changes. A seek clears hasRenderedFrame,
 * so one frame is drawn even when not started, unless encoding.
 */
package com.galrono.glmovie.exoplayer.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.ExoPlaybackException;
import com.galrono.common.util.AppUtils.Logger;
import com.galrono.glmovie.exoplayer.ExoSurfaceHolder;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.clip.TextClip;
import com.galrono.glmovie.gl.TextOverlay;
import com.galrono.mediapicker.model.Roi;

import java.util.ArrayList;
import java.util.List;

/**
 * 把text clip生成的bitmap绘制到surface上
 */
public class ImageClipRenderer extends ClipTrackRenderer {

    static final String TAG = ImageClipRenderer.class.getSimpleName();
    private Surface surface = null;
    private int surfaceWidth = -1;
    private int surfaceHeight = -1;
    private Canvas canvas = null;
    /**
     * False initially and after each seek; lets one frame be drawn outside STATE_STARTED when not
     * encoding.
     */
    private boolean hasRenderedFrame = false;
    private MediaFormat format;
    private Clip currentClip = null;
    /**
     * Bitmap for currentClip at the current surface size; rebuilt lazily in renderFrame.
     */
    private Bitmap frameBitmap;
    /**
     * Last position seen by doSomeWork; isEnded compares it with the duration.
     */
    private long lastPositionUs = 0;

    public ImageClipRenderer(List<Clip> clips, long totalDurationUs, boolean syncEncoding) {
        super(clips, totalDurationUs, syncEncoding);
    }

    @Override
    protected boolean doPrepare(long positionUs) throws ExoPlaybackException {
        Logger.debug(TAG, String.format("doPrepare %d", positionUs));
        // A synthetic image format whose duration comes from the base class, so preparing never
        // waits.
        format = MediaFormat.createImageFormat(null, "images/jpeg", -1, getDurationUs(), new ArrayList<byte[]>(), null);
        return true;
    }


    // 只有一个主track
    @Override
    protected int getTrackCount() {
        return 1;
    }

    @Override
    protected MediaFormat getFormat(int track) {
        return format;
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    protected boolean isEnded() {
        return lastPositionUs >= getDurationUs();
    }

    @Override
    protected void doSomeWork(long playbackPositionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        super.doSomeWork(playbackPositionUs, elapsedRealtimeUs);
        lastPositionUs = playbackPositionUs;

        Logger.debug(TAG, String.format("doSomeWork %d, state %d @%08x", playbackPositionUs, getState(), hashCode()));

        // Nothing is drawn until a valid surface has been set.
        if (surface != null && surface.isValid()) {
            // Every clip found here must be a TextClip or the cast throws.
            TextClip currClipInfo = (TextClip) findClipAt(playbackPositionUs);
            // Identity check; moving to another clip, or off all clips, drops the cached bitmap.
            if (currClipInfo != currentClip) {
                frameBitmap = null;
                currentClip = currClipInfo;
            }

            if (currClipInfo == null) {
                Logger.debug(TAG, String.format("current clip is null"));
            } else if (!hasRenderedFrame && !isEncoding()) {
                renderFrame(currClipInfo, playbackPositionUs);
            } else if (getState() != STATE_STARTED) {
                Logger.debug(TAG, "getState() != TrackRenderer.STATE_STARTED : " + getState());
            } else {
                renderFrame(currClipInfo, playbackPositionUs);
            }
        }
    }

    @Override
    protected void maybeThrowError() throws ExoPlaybackException {

    }

    @Override
    protected void onDisabled() throws ExoPlaybackException {
        Logger.debug(TAG, String.format("onDisabled"));

        currentClip = null;
        super.onDisabled();
    }

    @Override
    protected void onReleased() throws ExoPlaybackException {
        Logger.debug(TAG, String.format("onReleased"));

        frameBitmap = null;
        super.onReleased();
    }

    @Override
    protected long getBufferedPositionUs() {
        return END_OF_TRACK_US;
    }


    @Override
    protected void seekTo(long positionUs) throws ExoPlaybackException {
        Logger.debug(TAG, String.format("seekTo %d", positionUs));
        hasRenderedFrame = false;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        // Type 1 carries an ExoSurfaceHolder; other messages go to the base class.
        if (messageType == 1) {
            setSurface((ExoSurfaceHolder) message);
        } else {
            super.handleMessage(messageType, message);
        }
    }

    private void renderFrame(TextClip currClip, long positionUs) {
        Logger.debug(TAG, String.format(String.format("renderBitmapToSurface on surface(%08x)", surface.hashCode())));

        long tStart = System.currentTimeMillis();
        // Locking with null covers the whole surface; unlockCanvasAndPost below must follow.
        canvas = surface.lockCanvas(null);

        if (frameBitmap == null) {
            // If the holder has not given a positive size, the canvas size is used.
            int width = surfaceWidth > 0 ? surfaceWidth : canvas.getWidth();
            int height = surfaceHeight > 0 ? surfaceHeight : canvas.getHeight();
            frameBitmap = TextOverlay.renderTextBitmap(currClip.getTextParam(), width, height);
        }
        TextOverlay.drawTitle(canvas, frameBitmap, currClip.getTextParam().alignment, surfaceWidth, surfaceHeight);
        notifyFrameAvailable(currClip, 1, ClipTrackRenderer.ScaleType.FIT_CENTER, new Roi(0f,0f,1f,1f,0f,1f), 0, positionUs);
        surface.unlockCanvasAndPost(canvas);
        canvas = null;

        hasRenderedFrame = true;
        notifyFrame(positionUs);

        Logger.debug(TAG, String.format("renderBitmapToSurface draw canvas %d ms", System.currentTimeMillis() - tStart));
    }

    private void setSurface(ExoSurfaceHolder surfaceHolder_) throws ExoPlaybackException {
        Logger.debug(TAG, String.format("setSurface %s @0%8x", surfaceHolder_ != null ? String.format("surface %08x", surfaceHolder_.hashCode()) : "null", hashCode()));

        if (surface != surfaceHolder_.getSurface()) {
            surface = surfaceHolder_.getSurface();
        } else {
            Logger.debug(TAG, String.format("same surface"));
        }

        // 输出画面大小变化时, 重新生成bitmap
        if (surfaceWidth != surfaceHolder_.getWidth() || surfaceHeight != surfaceHolder_.getHeight()) {
            surfaceWidth = surfaceHolder_.getWidth();
            surfaceHeight = surfaceHolder_.getHeight();
            frameBitmap = null;
            Logger.debug(TAG, String.format("surface output size changed, %d %d", surfaceHolder_.getWidth(), surfaceHolder_.getHeight()));
        }

    }
}
