package com.galrono.glmovie.exoplayer.demo.player;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.d.h;
import com.google.android.exoplayer.f.p;
import com.google.android.exoplayer.g;
import com.google.android.exoplayer.k;
import com.google.android.exoplayer.m;
import com.google.android.exoplayer.o;
import com.google.android.exoplayer.v;
import com.galrono.glmovie.exoplayer.renderer.AudioTrackRenderer;
import com.galrono.glmovie.exoplayer.renderer.AudioTrackRenderer2;
import com.galrono.glmovie.exoplayer.renderer.BaseRenderer;
import com.galrono.glmovie.exoplayer.renderer.VideoRenderer;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans player callbacks out to listeners. Any number of VideoListeners can be registered, but at
 * most one error, stats and caption listener.
 */
public class DemoPlayer implements h.a_2,
    com.google.android.exoplayer.e.d_2.a_2, com.google.android.exoplayer.f.e_2.a_2, g.c_2,
    k, o, AudioTrackRenderer.Listener, AudioTrackRenderer2.Listener, VideoRenderer.VideoEventListener {

  public static interface RendererBuilder {
    void cancel();
  }
  public static interface VideoListener {
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    void onPlayerError(Exception e);
    void onStateChanged(boolean playWhenReady, int playbackState);
  }
  public static interface CaptionListener {
    void onCues(List<com.google.android.exoplayer.text.b_2> cues);
  }
  public static interface StatsListener {
    void onDroppedFrames(int count, long elapsed);
    void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);
    void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
  }
  public static interface ErrorListener {
    void onLoadError(int sourceId, IOException e);
    void onCryptoError(MediaCodec.CryptoException e);
    void onDecoderInitError(com.google.android.exoplayer.a.c_2.d_2 e);
    void onAudioTrackError(com.google.android.exoplayer.a.c_2.f_2 e);
    void onChunkSourceError(BaseRenderer.RendererException e);
    void onBufferUpdate(int clipIndex, long position, long chunkDuration);
  }
  public static interface PlaybackListener {
  }

  private final Handler handler;
  private final RendererBuilder rendererBuilder;
  private final g player;
  private final com.google.android.exoplayer.f.p playerControl;
  private final CopyOnWriteArrayList<VideoListener> listeners;

  private int lastPlaybackState;
  private int rendererState;
  private boolean playWhenReady;

  private com.google.android.exoplayer.b_2 trackInfo;
  private com.google.android.exoplayer.e.d_2 trackSelector;
  private boolean backgrounded;

  private v videoRenderer;
  private com.google.android.exoplayer.b.a_2 audioInfo;

  private Surface surface;

  private ErrorListener errorListener;
  private StatsListener statsListener;
  private CaptionListener captionListener;
  private PlaybackListener playbackListener;

  private int savedVideoTrack;

  public DemoPlayer(RendererBuilder rendererBuilder) {
    this.rendererBuilder = rendererBuilder;
    player = g.b_2.a(8, 1000, 5000);
    player.a(this);
    playerControl = new p(player);
    // The no-argument Handler constructor throws on a thread without a Looper, so this constructor
    // must run on one.
    handler = new Handler();
    // CopyOnWriteArrayList lets a listener add listeners during a callback without
    // ConcurrentModificationException. A listener added that way misses the pass in progress.
    listeners = new CopyOnWriteArrayList<DemoPlayer.VideoListener>();
    // Both cached states start at 1, so the first notifyStateChanged fires only if the reported
    // state differs from 1 or playWhenReady is true.
    lastPlaybackState = 1;
    rendererState = 1;
    // track type 5 carries captions; start with it disabled
    player.b(5, -1);
  }

  public p getPlayerControl() {
    return playerControl;
  }

  public void addListener(VideoListener listener) {
    listeners.add(listener);
  }

  /**
   * Each setter replaces the previous listener. Passing null removes it, since every callback
   * checks for null.
   */
  public void setErrorListener(ErrorListener errorListener) {
    this.errorListener = errorListener;
  }

  public void setStatsListener(StatsListener statsListener) {
    this.statsListener = statsListener;
  }

  public void setCaptionListener(CaptionListener captionListener) {
    this.captionListener = captionListener;
  }

  public void setPlaybackListener(PlaybackListener playbackListener) {
    this.playbackListener = playbackListener;
  }

  public void releaseSurface() {
    this.surface = null;
    pushSurface(true);
  }

  public int getTrackCount(int type) {
    return player.a(type);
  }

  public MediaFormat getTrackFormat(int type, int index) {
    return player.a(type, index);
  }

  public int getSelectedTrack(int type) {
    return player.b(type);
  }

  public void setSelectedTrack(int type, int index) {
    player.b(type, index);
    // Clearing track type 5 also sends an empty cue list, so a caption view does not keep showing
    // the last cues.
    if(type == 5 && index < 0 && captionListener != null) {
      captionListener.onCues(Collections.<com.google.android.exoplayer.text.b_2>emptyList());
    }
  }

  public boolean isBackgrounded() {
    return backgrounded;
  }

  public void setEnabled(boolean backgrounded) {
    // This acts only on a change, so a second call with true cannot overwrite savedVideoTrack with
    // -1.
    if(this.backgrounded != backgrounded) {
      this.backgrounded = backgrounded;
      // while backgrounded, track type 0 is disabled and restored afterwards
      if(backgrounded) {
        // The selection is read before it is disabled. Reversing the order would later restore -1.
        savedVideoTrack = getSelectedTrack(0);
        setSelectedTrack(0, -1);
        releaseSurface();
      } else {
        setSelectedTrack(0, savedVideoTrack);
      }
    }
  }

  public void seekTo(long positionMs) {
    player.a(positionMs);
  }

  /**
   * Cancels the builder before the player call and resets rendererState to 1, so getPlaybackState
   * stops overriding the player.
   */
  public void release() {
    rendererBuilder.cancel();
    rendererState = 1;
    surface = null;
    player.d();
  }

  public int getPlaybackState() {
    int playerState;
    // rendererState 2 always reports 2, and 3 turns a player state of 1 into 2. Any other value
    // reports the player's state unchanged.
    if(rendererState == 2) {
      playerState = 2;
    } else {
      playerState = player.a();
      if(rendererState == 3 && playerState == 1) {
        playerState = 2;
      }
    }
    return playerState;
  }

  @Override
  public com.google.android.exoplayer.b.a_2 c() {
    return audioInfo;
  }

  @Override
  public com.google.android.exoplayer.e.d_2 d() {
    return trackSelector;
  }

  @Override
  public com.google.android.exoplayer.b_2 e() {
    return trackInfo;
  }

  @Override
  public long b() {
    return player.f();
  }

  public boolean getPlayWhenReady() {
    return player.b();
  }

  /**
   * Ignores its arguments and recomputes, because the reported state can differ from the player's
   * through rendererState.
   */
  @Override
  public void a(boolean playWhenReady, int state) {
    notifyStateChanged();
  }

  @Override
  public void a(com.google.android.exoplayer.f_2 e) {
    // rendererState is reset before listeners run, so a listener calling getPlaybackState sees the
    // player's own state.
    rendererState = 1;
    for(VideoListener listener : listeners) {
      listener.onPlayerError(e);
    }
  }

  @Override
  public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    for(VideoListener listener : listeners) {
      listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
    }
  }

  @Override
  public void a(int count, long elapsed) {
    if(statsListener != null) {
      statsListener.onDroppedFrames(count, elapsed);
    }
  }

  @Override
  public void a(int elapsedMs, long bytes, long bitrateEstimate) {
    if(statsListener != null) {
      statsListener.onBandwidthSample(elapsedMs, bytes, bitrateEstimate);
    }
  }

  @Override
  public void a(BaseRenderer.RendererException e) {
    if(errorListener != null) {
      errorListener.onChunkSourceError(e);
    }
  }

  @Override
  public void a(com.google.android.exoplayer.a.c_2.d_2 e) {
    if(errorListener != null) {
      errorListener.onDecoderInitError(e);
    }
  }

  @Override
  public void a(com.google.android.exoplayer.a.c_2.f_2 e) {
    if(errorListener != null) {
      errorListener.onAudioTrackError(e);
    }
  }

  /**
   * Arguments pass through in order: openType arrives as clipIndex, startPositionUs as position
   * and positionUs as chunkDuration.
   */
  @Override
  public void b(int openType, long startPositionUs, long positionUs) {
    if(errorListener != null) {
      errorListener.onBufferUpdate(openType, startPositionUs, positionUs);
    }
  }

  @Override
  public void a(m.a_2 e) {

  }

  @Override
  public void a(MediaCodec.CryptoException e) {
    if(errorListener != null) {
      errorListener.onCryptoError(e);
    }
  }

  @Override
  public void a(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
    if(statsListener != null) {
      statsListener.onDecoderInitialized(decoderName, elapsedRealtimeMs, initializationDurationMs);
    }
  }

  @Override
  public void a(int sourceId, IOException e) {
    if(errorListener != null) {
      errorListener.onLoadError(sourceId, e);
    }
  }

  @Override
  public void a() {
    
  }

  @Override
  public void a(Surface surface) {

  }

  /**
   * Notifies only when playWhenReady or the reported state differs from the last pair sent, then
   * stores the new pair. Repeated callbacks with no change stay silent.
   */
  private void notifyStateChanged() {
    boolean playWhenReady = player.b();
    int playbackState = getPlaybackState();
    if(this.playWhenReady != playWhenReady || lastPlaybackState != playbackState) {
      for(VideoListener listener : listeners) {
        listener.onStateChanged(playWhenReady, playbackState);
      }
      this.playWhenReady = playWhenReady;
      this.lastPlaybackState = playbackState;
    }
  }

  /**
   * Does nothing until both videoRenderer and surface are non-null. The flag only picks player.b
   * over player.a, with identical arguments.
   */
  private void pushSurface(boolean blockForSurfacePush) {
    if(videoRenderer == null || surface == null) {
      return;
    }
    if(blockForSurfacePush) {
      player.b(videoRenderer, 1, surface);
    } else {
      player.a(videoRenderer, 1, surface);
    }
  }
  
}
