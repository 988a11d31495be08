/*
 * Custom view that plays one audio source with MediaPlayer and serves as the player control for an
 * AudioMediaController anchored to itself. setup releases any earlier player, then prepares the
 * new source asynchronously; once it is prepared, the view links the controller, starts playback
 * and shows the controller on a later handler pass. The control methods pass straight to the
 * MediaPlayer, so they need setup to have run and the player not yet released.
 */
package com.galrono.pixgram.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;

/**
 * View that plays an audio source and shows a media controller anchored to itself
 */
public class AudioSeekbar extends View implements MediaController.MediaPlayerControl {

    MediaPlayer mediaPlayer ;
    AudioMediaController controller;
    Context context;

    /**
     * Keeps the context so setup can create the controller.
     */
    public AudioSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void setup (String audioUrl) {
      // Releasing first means repeated setup calls never leave two players or controllers alive.
      releasePlayer();

      mediaPlayer = new MediaPlayer();
      // Exceptions from creating the controller or setting the source are caught and dropped, so
      // playback just doesn't start.
      try
      {
        controller = new AudioMediaController(this.context);

         // give it the url of the song that you want to play
        mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC);
        mediaPlayer.setDataSource( audioUrl );
        mediaPlayer.setOnCompletionListener ( new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mp) {
            // Stop then reset puts the player back into the idle state, so it has to be set up
            // again before it plays.
            mediaPlayer.stop();
            mediaPlayer.reset();
          }
        });
        mediaPlayer.setOnPreparedListener (new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mp) {
            // link the player with the controller
            controller.setMediaPlayer  ( AudioSeekbar.this );
            Toast.makeText ( context, "Loading", 10 );

            View anchorView = AudioSeekbar.this;
            controller.setAnchorView ( anchorView );

            mp.start();

            // The show is posted instead of run inline, so it happens after this prepared callback
            // returns.
            new Handler().post(new Runnable() {
              @Override
              public void run() {
                // finally show the controller
                controller.setEnabled ( true );
                // A timeout of 0 keeps the controller visible until hide is called.
                controller.show ( 0 );
              }
            });

            Log.v("Player", "prepared done");
          }
        });

        mediaPlayer.prepareAsync();
        Log.v("Player", "start prepared");

      }
      catch (Exception e)
      {

      }
    }

    /**
     * Parts that are already null are skipped, so setup can call this every time before building a
     * new player.
     */
    public void releasePlayer() {
      if(mediaPlayer != null) {
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
      }

      if(controller != null) {
        controller.hide();
        controller = null;
      }

    }

    @Override
    public void start() {
      this.mediaPlayer.start();
    }

    @Override
    public void pause() {
      this.mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
      return this.mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
      return this.mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int i) {
      this.mediaPlayer.seekTo ( i );
    }

    @Override
    public boolean isPlaying() {
      return this.mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
      // No buffering is tracked, so 0 is reported.
      return 0;
    }

    @Override
    public boolean canPause() {
      return true;
    }

    @Override
    public boolean canSeekBackward() {
      return true;
    }

    @Override
    public boolean canSeekForward() {
      return true;
    }

    @Override
    public int getAudioSessionId() {
      return 0;
    }
}
