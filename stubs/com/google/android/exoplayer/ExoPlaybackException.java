// Stands in for ExoPlayer v1 (com.google.android.exoplayer r1.5.x), which is not served here: only the members the app calls.
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {
  public final boolean caughtAtTopLevel;

  public ExoPlaybackException(String message) {
    super(message);
    caughtAtTopLevel = false;
  }

  public ExoPlaybackException(Throwable cause) {
    super(cause);
    caughtAtTopLevel = false;
  }

  public ExoPlaybackException(String message, Throwable cause) {
    super(message, cause);
    caughtAtTopLevel = false;
  }

  /* package */ ExoPlaybackException(Throwable cause, boolean caughtAtTopLevel) {
    super(cause);
    this.caughtAtTopLevel = caughtAtTopLevel;
  }
}
