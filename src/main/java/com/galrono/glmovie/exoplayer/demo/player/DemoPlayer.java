/*
 * Wraps a single ExoPlayer and fans its events out to client listeners. The player, the extractor
 * source, the bandwidth meter and the renderers call back into this one object. It forwards each
 * event to the optional ErrorListener or StatsListener, or to every registered VideoListener. The
 * state reported to listeners comes from getPlaybackState, which adjusts the player's own state
 * according to rendererState, and notifyStateChanged passes it on only when it or playWhenReady
 * changes. Track selection goes straight to the player, with track type 5 used for captions and
 * track type 0 saved and disabled by setEnabled.
 */
package com.galrono.glmovie.exoplayer.demo.player;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.CodecCounters;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.util.DebugTextViewHelper;
import com.google.android.exoplayer.util.PlayerControl;
import com.galrono.glmovie.exoplayer.renderer.AudioTrackRenderer;
import com.galrono.glmovie.exoplayer.renderer.AudioTrackRenderer2;
import com.galrono.glmovie.exoplayer.renderer.BaseRenderer;
import com.galrono.glmovie.exoplayer.renderer.VideoRenderer;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DemoPlayer implements ExtractorSampleSource.EventListener,
    BandwidthMeter.EventListener, DebugTextViewHelper.Provider, ExoPlayer.Listener,
    MediaCodecAudioTrackRenderer.EventListener, MediaCodecVideoTrackRenderer.EventListener, AudioTrackRenderer.Listener, AudioTrackRenderer2.Listener, VideoRenderer.VideoEventListener {

  public static interface RendererBuilder {
    void cancel();
  }
  public static interface VideoListener {
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    void onPlayerError(Exception e);
    void onStateChanged(boolean playWhenReady, int playbackState);
  }
  public static interface CaptionListener {
    void onCues(List<Cue> cues);
  }
  public static interface StatsListener {
    void onDroppedFrames(int count, long elapsed);
    void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);
    void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
  }
  public static interface ErrorListener {
    void onLoadError(int sourceId, IOException e);
    void onCryptoError(MediaCodec.CryptoException e);
    void onDecoderInitError(AudioTrack.InitializationException e);
    void onAudioTrackError(AudioTrack.WriteException e);
    void onChunkSourceError(BaseRenderer.RendererException e);
    void onBufferUpdate(int clipIndex, long position, long chunkDuration);
  }
  public static interface PlaybackListener {
  }

  private final Handler handler;
  private final RendererBuilder rendererBuilder;
  private final ExoPlayer player;
  private final PlayerControl playerControl;
  /**
   * Copy-on-write, so each callback loop iterates a snapshot. A listener can add another listener
   * during a callback without causing a ConcurrentModificationException.
   */
  private final CopyOnWriteArrayList<VideoListener> listeners;

  private int lastPlaybackState;
  /**
   * Read only by getPlaybackState. release and onPlayerError reset it to 1.
   */
  private int rendererState;
  private boolean playWhenReady;

  private CodecCounters trackInfo;
  private BandwidthMeter trackSelector;
  private boolean backgrounded;

  private TrackRenderer videoRenderer;
  private Format audioInfo;

  private Surface surface;

  private ErrorListener errorListener;
  private StatsListener statsListener;
  private CaptionListener captionListener;
  private PlaybackListener playbackListener;

  /**
   * Holds the type 0 selection taken when entering the background, so that setEnabled(false) can
   * restore it.
   */
  private int savedVideoTrack;

  /**
   * Must run on a thread with a Looper, because new Handler() binds to the calling thread's
   * Looper. The factory call asks for 8 renderer slots, with 1000 and 5000 ms buffering
   * thresholds. Both state fields start at 1, the player's idle state.
   */
  public DemoPlayer(RendererBuilder rendererBuilder) {
    this.rendererBuilder = rendererBuilder;
    player = ExoPlayer.Factory.newInstance(8, 1000, 5000);
    // Because the object registers itself, onPlayerStateChanged and onPlayerError arrive here
    // before any client listener sees them.
    player.addListener(this);
    playerControl = new PlayerControl(player);
    handler = new Handler();
    listeners = new CopyOnWriteArrayList<DemoPlayer.VideoListener>();
    lastPlaybackState = 1;
    rendererState = 1;
    // track type 5 carries captions; start with it disabled
    player.setSelectedTrack(5, -1);
  }

  public PlayerControl getPlayerControl() {
    return playerControl;
  }

  public void addListener(VideoListener listener) {
    listeners.add(listener);
  }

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
    return player.getTrackCount(type);
  }

  public MediaFormat getTrackFormat(int type, int index) {
    return player.getTrackFormat(type, index);
  }

  public int getSelectedTrack(int type) {
    return player.getSelectedTrack(type);
  }

  /**
   * Disabling type 5 with any negative index also sends an empty cue list, which clears captions
   * already on screen. The constructor calls the player directly, so no cues are sent then.
   */
  public void setSelectedTrack(int type, int index) {
    player.setSelectedTrack(type, index);
    if(type == 5 && index < 0 && captionListener != null) {
      captionListener.onCues(Collections.<Cue>emptyList());
    }
  }

  public boolean isBackgrounded() {
    return backgrounded;
  }

  /**
   * A call with the current value does nothing. The selection must be read before
   * setSelectedTrack(0, -1); otherwise the saved index would be -1 and restoring would leave the
   * track off.
   */
  public void setEnabled(boolean backgrounded) {
    if(this.backgrounded != backgrounded) {
      this.backgrounded = backgrounded;
      // while backgrounded, track type 0 is disabled and restored afterwards
      if(backgrounded) {
        savedVideoTrack = getSelectedTrack(0);
        setSelectedTrack(0, -1);
        releaseSurface();
      } else {
        setSelectedTrack(0, savedVideoTrack);
      }
    }
  }

  public void seekTo(long positionMs) {
    player.seekTo(positionMs);
  }

  /**
   * Cancels the builder first, then clears local state, and releases the ExoPlayer last. The
   * instance cannot be played again after this.
   */
  public void release() {
    rendererBuilder.cancel();
    rendererState = 1;
    surface = null;
    player.release();
  }

  /**
   * Example: rendererState 3 with the player reporting 1 gives 2. rendererState 2 gives 2 whatever
   * the player reports. Any other pairing passes the player's value through unchanged.
   */
  public int getPlaybackState() {
    int playerState;
    if(rendererState == 2) {
      playerState = 2;
    } else {
      playerState = player.getPlaybackState();
      if(rendererState == 3 && playerState == 1) {
        playerState = 2;
      }
    }
    return playerState;
  }

  /**
   * The DebugTextViewHelper.Provider getters return the stored fields as they are, null included.
   */
  @Override
  public Format getFormat() {
    return audioInfo;
  }

  @Override
  public BandwidthMeter getBandwidthMeter() {
    return trackSelector;
  }

  @Override
  public CodecCounters getCodecCounters() {
    return trackInfo;
  }

  @Override
  public long getCurrentPosition() {
    return player.getCurrentPosition();
  }

  public boolean getPlayWhenReady() {
    return player.getPlayWhenReady();
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int state) {
    notifyStateChanged();
  }

  @Override
  public void onPlayerError(ExoPlaybackException e) {
    // Reset before notifying, so a listener that calls getPlaybackState already sees the reset
    // value.
    rendererState = 1;
    for(VideoListener listener : listeners) {
      listener.onPlayerError(e);
    }
  }

  @Override
  public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    for(VideoListener listener : listeners) {
      listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
    }
  }

  @Override
  public void onDroppedFrames(int count, long elapsed) {
    if(statsListener != null) {
      statsListener.onDroppedFrames(count, elapsed);
    }
  }

  @Override
  public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
    if(statsListener != null) {
      statsListener.onBandwidthSample(elapsedMs, bytes, bitrateEstimate);
    }
  }

  @Override
  public void onDecoderInitializationError(BaseRenderer.RendererException e) {
    if(errorListener != null) {
      errorListener.onChunkSourceError(e);
    }
  }

  @Override
  public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
    if(errorListener != null) {
      errorListener.onDecoderInitError(e);
    }
  }

  @Override
  public void onAudioTrackWriteError(AudioTrack.WriteException e) {
    if(errorListener != null) {
      errorListener.onAudioTrackError(e);
    }
  }

  @Override
  public void onAudioTrackUnderrun(int openType, long startPositionUs, long positionUs) {
    if(errorListener != null) {
      errorListener.onBufferUpdate(openType, startPositionUs, positionUs);
    }
  }

  @Override
  public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {

  }

  @Override
  public void onCryptoError(MediaCodec.CryptoException e) {
    if(errorListener != null) {
      errorListener.onCryptoError(e);
    }
  }

  @Override
  public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
    if(statsListener != null) {
      statsListener.onDecoderInitialized(decoderName, elapsedRealtimeMs, initializationDurationMs);
    }
  }

  @Override
  public void onLoadError(int sourceId, IOException e) {
    if(errorListener != null) {
      errorListener.onLoadError(sourceId, e);
    }
  }

  @Override
  public void onPlayWhenReadyCommitted() {
    
  }

  @Override
  public void onDrawnToSurface(Surface surface) {

  }

  /**
   * Sends only on a change, and the stored values are updated after the loop. Example: right after
   * construction, with playWhenReady false and state 1, nothing is sent because both match the
   * initial fields.
   */
  private void notifyStateChanged() {
    boolean playWhenReady = player.getPlayWhenReady();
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
   * Does nothing until both videoRenderer and surface are non-null. The flag only picks
   * player.blockingSendMessage over player.sendMessage, with identical arguments.
   */
  private void pushSurface(boolean blockForSurfacePush) {
    if(videoRenderer == null || surface == null) {
      return;
    }
    if(blockForSurfacePush) {
      // The blocking form waits until the playback thread has handled message 1 for the renderer.
      // The other form queues the message and returns at once.
      player.blockingSendMessage(videoRenderer, 1, surface);
    } else {
      player.sendMessage(videoRenderer, 1, surface);
    }
  }
  
}
