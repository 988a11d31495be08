// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

  public static final long MATCH_LONGEST_US = -2;
  public static final long UNKNOWN_TIME_US = -1;
  public static final long END_OF_TRACK_US = -3;

  protected static final int STATE_RELEASED = -1;
  protected static final int STATE_UNPREPARED = 0;
  protected static final int STATE_PREPARED = 1;
  protected static final int STATE_ENABLED = 2;
  protected static final int STATE_STARTED = 3;

  private int state;

  protected MediaClock getMediaClock() {
    return null;
  }

  protected final int getState() {
    return state;
  }

  /* package */ final int prepare(long positionUs) throws ExoPlaybackException {
    if (state != STATE_UNPREPARED) {
      throw new IllegalStateException();
    }
    state = doPrepare(positionUs) ? STATE_PREPARED : STATE_UNPREPARED;
    return state;
  }

  protected abstract boolean doPrepare(long positionUs) throws ExoPlaybackException;

  protected abstract int getTrackCount();

  protected abstract MediaFormat getFormat(int track);

  /* package */ final void enable(int track, long positionUs, boolean joining)
      throws ExoPlaybackException {
    if (state != STATE_PREPARED) {
      throw new IllegalStateException();
    }
    state = STATE_ENABLED;
    onEnabled(track, positionUs, joining);
  }

  protected void onEnabled(int track, long positionUs, boolean joining)
      throws ExoPlaybackException {
  }

  /* package */ final void start() throws ExoPlaybackException {
    if (state != STATE_ENABLED) {
      throw new IllegalStateException();
    }
    state = STATE_STARTED;
    onStarted();
  }

  protected void onStarted() throws ExoPlaybackException {
  }

  /* package */ final void stop() throws ExoPlaybackException {
    if (state != STATE_STARTED) {
      throw new IllegalStateException();
    }
    state = STATE_ENABLED;
    onStopped();
  }

  protected void onStopped() throws ExoPlaybackException {
  }

  /* package */ final void disable() throws ExoPlaybackException {
    if (state != STATE_ENABLED) {
      throw new IllegalStateException();
    }
    state = STATE_PREPARED;
    onDisabled();
  }

  protected void onDisabled() throws ExoPlaybackException {
  }

  /* package */ final void release() throws ExoPlaybackException {
    if (state == STATE_ENABLED || state == STATE_STARTED || state == STATE_RELEASED) {
      throw new IllegalStateException();
    }
    state = STATE_RELEASED;
    onReleased();
  }

  protected void onReleased() throws ExoPlaybackException {
  }

  protected abstract boolean isEnded();

  protected abstract boolean isReady();

  protected abstract void doSomeWork(long positionUs, long elapsedRealtimeUs)
      throws ExoPlaybackException;

  protected abstract void maybeThrowError() throws ExoPlaybackException;

  protected abstract long getDurationUs();

  protected abstract long getBufferedPositionUs();

  protected abstract void seekTo(long positionUs) throws ExoPlaybackException;

  @Override
  public void handleMessage(int what, Object object) throws ExoPlaybackException {
  }
}
