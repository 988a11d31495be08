/*
 * Wraps the platform video view so callers can seek and read progress as a 0..1 fraction instead
 * of milliseconds, and tells a listener when playback starts or completes. setVideoPath records
 * the path so that prepare() can read the file's duration from its metadata. Fractions are
 * converted using the player's own duration once it reports one, and the metadata duration until
 * then. Call setVideoPath before prepare, because prepare reads the stored path.
 */
package com.galrono.pixgram.widget;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that seeks and reports its position as a fraction of the duration (0..1), and tells
 * a listener when playback starts and completes.
 */
public class SeekableVideoView extends VideoView {

    public interface PlaybackListener {
        void onStarted();

        void onCompleted();
    }

    private PlaybackListener playbackListener;
    private String videoPath;
    /**
     * Duration in ms that prepare() read from the file's metadata. It stays 0 when the read fails
     * or the file has no duration key.
     */
    private int metadataDuration;

    public SeekableVideoView(Context context) {
        this(context, null);
    }

    public SeekableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (playbackListener != null)
                    playbackListener.onCompleted();
            }
        });
    }

    public void setOnPlaybackListener(PlaybackListener listener) {
        this.playbackListener = listener;
    }

    @Override
    public void setVideoPath(String path) {
        videoPath = path;
        super.setVideoPath(path);
    }

    /**
     * Reads the duration from the file, so fractions work before the player is prepared.
     */
    public void prepare() {
        // Reset first so that a failed read never leaves the previous file's duration behind.
        metadataDuration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null)
                metadataDuration = Integer.parseInt(duration);
        } catch (RuntimeException e) {
            // This covers setDataSource rejecting the path and parseInt rejecting the value. In
            // both cases the duration stays 0 and fractions map to 0 until the player knows its
            // own duration.
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void start() {
        super.start();
        // The listener fires on every start() call, right after the platform start, whether or not
        // the player was already playing.
        if (playbackListener != null)
            playbackListener.onStarted();
    }

    public void stop() {
        stopPlayback();
    }

    private int getVideoDuration() {
        int duration = getDuration();
        // The player returns a non-positive duration while it is unprepared, so the metadata value
        // stands in until then.
        return duration > 0 ? duration : metadataDuration;
    }

    /**
     * @param fraction position as a fraction of the duration, 0..1
     */
    public void seekTo(float fraction) {
        // The fraction is clamped to 0..1 and then scaled. With an 8000 ms video, 0.25 becomes
        // 2000 ms and 1.5 becomes 8000 ms. When no duration is known, every fraction becomes 0.
        seekTo(Math.round(Math.max(0f, Math.min(1f, fraction)) * getVideoDuration()));
    }

    /**
     * @return the position as a fraction of the duration, 0 while the duration is unknown
     */
    public float getCurrentProgress() {
        int duration = getVideoDuration();
        // The result is capped at 1, because the position can run slightly past the reported
        // duration. For example, 4000 of 8000 ms gives 0.5.
        return duration > 0 ? Math.min(1f, (float) getCurrentPosition() / duration) : 0f;
    }
}
