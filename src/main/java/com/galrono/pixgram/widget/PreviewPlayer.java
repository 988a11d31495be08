/*
 * Plays one track at a time: play stops any previous player, creates a MediaPlayer and prepares it
 * asynchronously, and the player's callbacks either start playback or end it through finish. Each
 * callback compares its player with the current one, so late events from a replaced player are
 * ignored. finish releases the player and then notifies the listener it captured first, while stop
 * releases silently.
 */
package com.galrono.pixgram.widget;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.galrono.pixgram.service.music.Track;

import java.io.IOException;

/**
 * Plays one track's preview at a time (the downloaded file, or the remote preview streamed) and
 * tells its listener when it is loading, started and completed.
 */
public class PreviewPlayer {

    public interface PreviewListener {
        void onLoading();

        void onStarted();

        void onCompleted();
    }

    private MediaPlayer mediaPlayer;
    private Track currentTrack;
    private PreviewListener listener;
    private boolean playing;

    public PreviewPlayer() {
    }

    public void play(Track track, PreviewListener previewListener) {
        // Stopping first clears the old listener, so the replaced track gets no onCompleted.
        stop();
        currentTrack = track;
        listener = previewListener;
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A prepare event from a player that was already stopped or replaced is ignored.
                if (mp != mediaPlayer)
                    return;
                mp.start();
                playing = true;
                if (listener != null)
                    listener.onStarted();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mediaPlayer)
                    finish();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer)
                    finish();
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });
        // onLoading fires before the data source is set, so a failure below reports loading and
        // then completed.
        if (listener != null)
            listener.onLoading();
        try {
            player.setDataSource(track.getPlayablePath());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            finish();
        }
    }

    /** Ends the preview and reports it completed. */
    private void finish() {
        // Captured first because release sets the listener to null.
        PreviewListener l = listener;
        release();
        if (l != null)
            l.onCompleted();
    }

    public boolean isCurrentTrack(Track track) {
        // Compares by identity, so an equal but separate Track instance does not count as current.
        return track != null && track == currentTrack;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        release();
    }

    private void release() {
        playing = false;
        listener = null;
        currentTrack = null;
        if (mediaPlayer != null) {
            MediaPlayer mp = mediaPlayer;
            // The field is cleared before stopping, so callbacks from this player no longer match
            // the current one and return.
            mediaPlayer = null;
            try {
                // stop throws IllegalStateException in some player states; it is ignored because
                // release follows anyway.
                mp.stop();
            } catch (IllegalStateException ignore) {
            }
            mp.release();
        }
    }
}
