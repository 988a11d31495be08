/*
 * Draws the per-frame gains of a decoded SoundFile as vertical lines, with a translucent region
 * and a playback marker over them, all positioned in ms. Milliseconds become pixels through one
 * factor, the view width times 2^zoomLevel spread over the track's duration, and both drawing and
 * dragging use that factor. A touch-down records the finger's x and the region start. Each move
 * shifts the region by the dragged distance converted to ms, clamped inside the track, with its
 * length unchanged. The listener hears the region when the drag starts and when it ends.
 */
package com.galrono.pixgram.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galrono.audio.soundfile.SoundFile;

/**
 * Draws a decoded track's waveform with a region (in ms) over it; dragging moves the region along
 * the track, keeping its length, and reports its new start and end.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void onDragStart(int start, int end);

        void onDragEnd(int start, int end);
    }

    private SoundFile soundFile;
    private int zoomLevel;
    private float scale = 1f;
    private int regionStartMs;
    private int regionEndMs;
    /**
     * Position of the playback marker line. setRegion sets it, and a drag moves it to the new
     * region start.
     */
    private int playbackMs;
    private WaveformListener listener;
    /**
     * Finger x and region start captured on ACTION_DOWN. Each move is measured from these, so the
     * offset does not build up across events.
     */
    private float touchX;
    private int touchStartMs;
    private final Paint wavePaint = new Paint();
    private final Paint regionPaint = new Paint();

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setColor(Color.LTGRAY);
        regionPaint.setColor(0x6600BCD4);
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
    }

    /**
     * Zoom level 0 fits the whole track in the view; each level doubles the width of a second.
     */
    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    /**
     * Vertical scale of the waveform.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setRegion(int startMs, int endMs, int playbackMs) {
        this.regionStartMs = startMs;
        this.regionEndMs = endMs;
        this.playbackMs = playbackMs;
        invalidate();
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    /**
     * The track's length in ms, 0 without a sound file.
     */
    public long getDuration() {
        if (soundFile == null || soundFile.getSampleRate() == 0) {
            return 0;
        }
        // The track length is total samples times 1000 divided by the rate. For example, 100
        // frames × 1024 samples × 1000 / 44100 gives 2321 ms. The long cast keeps the product from
        // overflowing int.
        return (long) soundFile.getNumFrames() * soundFile.getSamplesPerFrame() * 1000 / soundFile.getSampleRate();
    }

    private float pixelsPerMs() {
        long duration = getDuration();
        // Shifting left by zoomLevel multiplies the width by 2^zoomLevel. A 1000 px view at zoom 1
        // over a 10000 ms track gives 0.2 px per ms. The result is 0 without a duration, and the
        // drag code checks for that before dividing.
        return duration > 0 ? (getWidth() << zoomLevel) / (float) duration : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float ppm = pixelsPerMs();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchStartMs = regionStartMs;
                if (listener != null) listener.onDragStart(regionStartMs, regionEndMs);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (ppm > 0) {
                    int length = regionEndMs - regionStartMs;
                    // Pixels become ms through ppm. At 0.2 px/ms, a 50 px drag to the right adds
                    // 250 ms.
                    int start = touchStartMs + (int) ((event.getX() - touchX) / ppm);
                    // The start is clamped to 0..duration-length so the whole region stays on the
                    // track. If the region is longer than the track, the outer max puts it at 0.
                    start = (int) Math.max(0, Math.min(start, getDuration() - length));
                    setRegion(start, start + length, start);
                }
                // onDragEnd fires on ACTION_UP even when ppm is 0 and the region did not move.
                if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                    listener.onDragEnd(regionStartMs, regionEndMs);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (soundFile == null || soundFile.getNumFrames() == 0) {
            return;
        }
        float ppm = pixelsPerMs();
        // The region is drawn before the waveform lines, so the lines show on top of it.
        canvas.drawRect(regionStartMs * ppm, 0, regionEndMs * ppm, getHeight(), regionPaint);
        int[] gains = soundFile.getFrameGains();
        float msPerFrame = soundFile.getSamplesPerFrame() * 1000f / soundFile.getSampleRate();
        float center = getHeight() / 2f;
        for (int i = 0; i < gains.length; i++) {
            float x = i * msPerFrame * ppm;
            // The line half-height is capped at the centre, so loud frames with a large scale stay
            // inside the view.
            float h = Math.min(center, gains[i] * scale * center / 182f); // 182 = sqrt of the loudest 16-bit sample
            canvas.drawLine(x, center - h, x, center + h, wavePaint);
        }
        canvas.drawLine(playbackMs * ppm, 0, playbackMs * ppm, getHeight(), wavePaint);
    }
}
