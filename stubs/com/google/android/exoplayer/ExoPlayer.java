// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
package com.google.android.exoplayer;

import android.os.Looper;

public interface ExoPlayer {

  final class Factory {
    private Factory() {}

    public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
      return new ExoPlayerImpl(rendererCount, minBufferMs, minRebufferMs);
    }

    public static ExoPlayer newInstance(int rendererCount) {
      return new ExoPlayerImpl(rendererCount, 2500, 5000);
    }
  }

  interface Listener {
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    void onPlayWhenReadyCommitted();
    void onPlayerError(ExoPlaybackException error);
  }

  interface ExoPlayerComponent {
    void handleMessage(int messageType, Object message) throws ExoPlaybackException;
  }

  int STATE_IDLE = 1;
  int STATE_PREPARING = 2;
  int STATE_BUFFERING = 3;
  int STATE_READY = 4;
  int STATE_ENDED = 5;

  int TRACK_DISABLED = -1;
  int TRACK_DEFAULT = 0;

  long UNKNOWN_TIME = -1;

  Looper getPlaybackLooper();
  void addListener(Listener listener);
  void removeListener(Listener listener);
  int getPlaybackState();
  void prepare(TrackRenderer... renderers);
  int getTrackCount(int rendererIndex);
  MediaFormat getTrackFormat(int rendererIndex, int trackIndex);
  void setSelectedTrack(int rendererIndex, int trackIndex);
  int getSelectedTrack(int rendererIndex);
  void setPlayWhenReady(boolean playWhenReady);
  boolean getPlayWhenReady();
  boolean isPlayWhenReadyCommitted();
  void seekTo(long positionMs);
  void stop();
  void release();
  void sendMessage(ExoPlayerComponent target, int messageType, Object message);
  void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);
  long getDuration();
  long getCurrentPosition();
  long getBufferedPosition();
  int getBufferedPercentage();
}
