/*
 * Wraps one ExoPlayer for a slideshow. prepare clears old renderers, marks the build as in
 * progress and passes itself to the RendererBuildCallback, whose implementation supplies renderers
 * through onRenderersBuilt; that method hands them to the player. Once renderers are built,
 * pushRendererTargets routes surfaces and clip listeners to the renderer for each clip type, and
 * setTrackVolume adjusts the two audio renderers, both by sending messages through the player.
 * Player state changes, errors and size changes go to the registered PlayerListeners; decoder,
 * load and underrun problems go to the PlaybackErrorListener, and counters to the
 * EventStatsListener, each only when set.
 */
package com.galrono.glmovie.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.CodecCounters;
import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.util.DebugTextViewHelper;
import com.google.android.exoplayer.util.PlayerControl;
import com.galrono.glmovie.exoplayer.renderer.AudioTrackRenderer;
import com.galrono.glmovie.exoplayer.renderer.AudioTrackRenderer2;
import com.galrono.glmovie.exoplayer.renderer.BaseRenderer;
import com.galrono.glmovie.exoplayer.renderer.ClipTrackRenderer;
import com.galrono.glmovie.exoplayer.renderer.VideoRenderer;
import com.galrono.glmovie.player.SlideshowPlayer;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlaybackController implements ExtractorSampleSource.EventListener, BandwidthMeter.EventListener, DebugTextViewHelper.Provider,
        ExoPlayer.Listener, MediaCodecAudioTrackRenderer.EventListener, MediaCodecVideoTrackRenderer.EventListener, AudioTrackRenderer.Listener, AudioTrackRenderer2.Listener,
        VideoRenderer.VideoEventListener {

    private final ExoPlayer player;
    private final PlayerControl playerControl;
    private final Handler handler;
    private final CopyOnWriteArrayList<PlayerListener> listeners;

    /**
     * Last state pair sent to listeners; updateState compares against this pair so listeners hear
     * only changes.
     */
    private int playbackState;
    private boolean playWhenReady;


    private final RendererBuildCallback rendererBuilder;

    /**
     * Moves from IDLE (1) to BUILDING (2) in prepare, then to BUILT (3) in onRenderersBuilt;
     * release and onPlayerError set it back to IDLE. pushRendererTargets and setTrackVolume act
     * only when it is BUILT.
     */
    private int rendererBuildingState;
    /**
     * These fields are filled from fixed array slots in onRenderersBuilt and set to null by reset.
     */
    private TrackRenderer videoRenderer;
    private TrackRenderer audioRenderer;
    private TrackRenderer titleRenderer;
    private TrackRenderer imageRenderer;
    private TrackRenderer auxAudioRenderer;
    private TrackRenderer observerRenderer;

    /**
     * Taken from the video renderer or, failing that, from slot 1, and returned by
     * getCodecCounters.
     */
    private CodecCounters videoFormatHolder;
    private Format trackInfo;

    private BandwidthMeter bandwidthMeter;
    /**
     * Every forwarding callback checks these for null and drops the event when they are unset.
     */
    private PlaybackErrorListener errorListener;
    private EventStatsListener statsListener;

    /**
     * prepare calls onRenderersBuilt with this controller, and the state reaches BUILT only when
     * onRenderersBuilt(TrackRenderer[], BandwidthMeter) is then called on it; reset and release
     * call onRendererBuildingFailed.
     */
    public interface RendererBuildCallback {
        void onRenderersBuilt(PlaybackController playbackController);

        void onRendererBuildingFailed();
    }

    public interface EventStatsListener {
        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs,
                                  long initializationDurationMs);

        void onDroppedFrames(int count, long elapsed);

        void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);
    }

    /**
     * The callbacks below send AudioTrack initialization failures to onVideoDecoderError and
     * AudioTrack write failures to onAudioDecoderError.
     */
    public interface PlaybackErrorListener {
        void onCryptoError(MediaCodec.CryptoException e);

        void onVideoDecoderError(AudioTrack.InitializationException e);

        void onAudioDecoderError(AudioTrack.WriteException e);

        void onRendererError(BaseRenderer.RendererException listener);

        void onLoadError(int sourceId, IOException e);

        void onBufferUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }

    /**
     * onStateChanged receives the states mapped by getPlaybackState, not the raw player states.
     */
    public interface PlayerListener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception exception);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);
    }

    /**
     * Creates the player with 8 renderer slots, matching the array that onRenderersBuilt fills,
     * and registers this object as its listener so that player state changes reach updateState.
     * The no-argument Handler binds to the calling thread's Looper, so that thread must have one.
     */
    public PlaybackController(RendererBuildCallback rendererBuilder, int minBufferMs, int minRebufferMs) {
        this.rendererBuilder = rendererBuilder;
        player = ExoPlayer.Factory.newInstance(8, minBufferMs, minRebufferMs);
        player.addListener(this);
        playerControl = new PlayerControl(player);
        handler = new Handler();
        listeners = new CopyOnWriteArrayList<PlayerListener>();
        // 1 is the player's idle state, so the first move to 2 in prepare reaches listeners as a
        // change.
        playbackState = 1;
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        // Track index -1 disables slot 5, one of the slots that onRenderersBuilt fills but does
        // not keep.
        player.setSelectedTrack(5, -1);
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    public void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }


    /**
     * Returns false and sends nothing unless the renderers are built. Both arrays are indexed by
     * SlideshowPlayer.ClipType ordinal, so they must be long enough for the ordinals used; null
     * entries are skipped. All listeners are sent before any surface, and the observer renderer
     * gets only a listener. With isBlocking true, each send waits until the playback thread has
     * handled the message.
     */
    public boolean pushRendererTargets(ExoSurfaceHolder[] surfaces, ClipTrackRenderer.RendererListener[] audioListeners, boolean isBlocking) {
        if (rendererBuildingState != RENDERER_BUILDING_STATE_BUILT) {
            return false;
        }
        int videoTypeIndex = SlideshowPlayer.ClipType.VIDEO.ordinal();
        int imageTypeIndex = SlideshowPlayer.ClipType.IMAGE.ordinal();
        int titleTypeIndex = SlideshowPlayer.ClipType.TITLE.ordinal();
        int observerTypeIndex = SlideshowPlayer.ClipType.OBSERVER.ordinal();

        pushTrackListener(audioListeners[videoTypeIndex], videoRenderer, isBlocking);
        pushTrackListener(audioListeners[imageTypeIndex], imageRenderer, isBlocking);
        pushTrackListener(audioListeners[titleTypeIndex], titleRenderer, isBlocking);
        pushTrackListener(audioListeners[observerTypeIndex], observerRenderer, isBlocking);

        pushSurface(surfaces[videoTypeIndex], videoRenderer, isBlocking);
        pushSurface(surfaces[imageTypeIndex], imageRenderer, isBlocking);
        pushSurface(surfaces[titleTypeIndex], titleRenderer, isBlocking);

        return true;
    }

    /**
     * Throws IllegalStateException unless the renderers are built. Only index 1, the main audio
     * slot, and index 3, the aux audio slot, match the slots in onRenderersBuilt; any other index
     * is ignored.
     */
    public void setTrackVolume(int trackIndex, float volume) {
        if (rendererBuildingState != RENDERER_BUILDING_STATE_BUILT) {
            throw new IllegalStateException("rendererBuildingState!= RENDERER_BUILDING_STATE_BUILT");
        }
        switch (trackIndex) {
            case 1:
                if (audioRenderer != null) {
                    setRendererVolume(volume, audioRenderer);
                }
                break;
            case 3:
                if (auxAudioRenderer != null) {
                    setRendererVolume(volume, auxAudioRenderer);
                }
                break;
        }
    }


    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    protected static final int RENDERER_BUILDING_STATE_BUILT = 3;

    public void prepare() {
        // reset runs first so renderers from an earlier build are cleared. The state is set to
        // building and listeners are told (getPlaybackState reports 2) before the builder callback
        // runs.
        reset();
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
        updateState();
        rendererBuilder.onRenderersBuilt(this);
    }

    /**
     * player.stop() runs only when built. onRendererBuildingFailed is called on every call, including
     * the one from prepare. rendererBuildingState is left unchanged.
     */
    public void reset() {
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
            player.stop();
        }
        rendererBuilder.onRendererBuildingFailed();
        trackInfo = null;
        videoRenderer = null;
        imageRenderer = null;
        titleRenderer = null;
        audioRenderer = null;
        auxAudioRenderer = null;
        observerRenderer = null;
    }

    /**
     * Expects at least 8 entries. Null slots get a new DummyTrackRenderer so the player always receives a full
     * array. Slots: 0 video, 1 audio, 2 image, 3 aux audio, 4 title, 7 observer. Slots 5 and 6 are
     * filled but not kept.
     */
    public void onRenderersBuilt(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {
        for (int i = 0; i < 8; i++){
            if(renderers[i] == null)
               renderers[i] = new DummyTrackRenderer();
        }
        videoRenderer = renderers[0];
        imageRenderer = renderers[2];
        titleRenderer = renderers[4];
        audioRenderer = renderers[1];
        auxAudioRenderer = renderers[3];
        observerRenderer = renderers[7];
        // Falls back to slot 1, so getCodecCounters() returns null when neither slot is a MediaCodecTrackRenderer.
        videoFormatHolder = videoRenderer instanceof MediaCodecTrackRenderer ? ((MediaCodecTrackRenderer) videoRenderer).codecCounters
                : renderers[1] instanceof MediaCodecTrackRenderer ? ((MediaCodecTrackRenderer) renderers[1]).codecCounters : null;
        this.bandwidthMeter = bandwidthMeter;
        // The whole array goes to the player, slots 5 and 6 included. BUILT is set only after
        // player.prepare returns, so an exception there leaves the state at BUILDING.
        player.prepare(renderers);
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
    }

    /**
     * Stops playback and releases the renderers; prepare builds new ones.
     */
    public void stop() {
        player.stop();
    }

    public void seekTo(long timeMs) {
        player.seekTo(timeMs);
    }

    /**
     * Sets the state back to IDLE so that the guards in pushRendererTargets and setTrackVolume
     * reject later calls. Unlike reset, it leaves the renderer fields as they were.
     */
    public void release() {
        rendererBuilder.onRendererBuildingFailed();
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        player.release();
    }

    /**
     * Reports 2 (preparing) while the renderer build is in progress, and also while built
     * renderers leave the player idle. In every other case it passes the player's state through.
     * Example: after prepare and before onRenderersBuilt, this returns 2 whatever the player
     * reports.
     */
    public int getPlaybackState() {
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILDING) {
            return 2;
        }
        int playerState = player.getPlaybackState();
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT && playerState == 1) {
            // Renderers are built but the player still reports idle.
            return 2;
        }
        return playerState;
    }


    @Override
    public Format getFormat() {
        return trackInfo;
    }

    @Override
    public BandwidthMeter getBandwidthMeter() {
        return bandwidthMeter;
    }

    @Override
    public CodecCounters getCodecCounters() {
        return videoFormatHolder;
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * Ignores both arguments and reads fresh values through updateState, so listeners see the
     * state mapped by getPlaybackState.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        updateState();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // An error sets the state to IDLE, so surface pushes and volume changes are rejected until
        // a new build completes.
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        for (PlayerListener listener : listeners) {
            listener.onError(error);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (PlayerListener listener : listeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        // Do nothing.
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
        // Do nothing.
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        if (errorListener != null) {
            errorListener.onCryptoError(e);
        }
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        if (statsListener != null) {
            statsListener.onDroppedFrames(count, elapsed);
        }
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
        if (statsListener != null) {
            statsListener.onBandwidthSample(elapsedMs, bytes, bitrateEstimate);
        }
    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
        if (statsListener != null) {
            statsListener.onDecoderInitialized(decoderName, elapsedRealtimeMs, initializationDurationMs);
        }
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
        if (errorListener != null) {
            errorListener.onLoadError(sourceId, e);
        }
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        if (errorListener != null) {
            errorListener.onBufferUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
        }
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException audioTrackException) {
        // Do nothing.
    }

    /**
     * This overload takes the app's BaseRenderer failures; unlike the MediaCodec overload above,
     * it forwards them to onRendererError.
     */
    @Override
    public void onDecoderInitializationError(BaseRenderer.RendererException error) {
        if (errorListener != null) {
            errorListener.onRendererError(error);
        }
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        if (errorListener != null) {
            errorListener.onVideoDecoderError(e);
        }
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        if (errorListener != null) {
            errorListener.onAudioDecoderError(e);
        }
    }

    // Misc private methods.

    private void updateState() {
        // Notifies each listener only when play-when-ready or the mapped playback state differs
        // from the stored pair, then stores the new pair. Example: prepare moves the pair from
        // (false, 1) to (false, 2) and listeners get one call; an immediate second call with
        // nothing changed sends none.
        boolean playWhenReady = player.getPlayWhenReady();
        int playbackState = getPlaybackState();
        if (this.playWhenReady != playWhenReady || this.playbackState != playbackState) {
            for (PlayerListener listener : listeners) {
                listener.onStateChanged(playWhenReady, playbackState);
            }
            this.playWhenReady = playWhenReady;
            this.playbackState = playbackState;
        }
    }

    /**
     * Sends the holder as message type 1. The blocking form waits until the playback thread has
     * handled the message; the other form only queues it.
     */
    private void pushSurface(ExoSurfaceHolder holder, TrackRenderer renderer, boolean blockForSurfacePush) {
        if (renderer == null || holder == null) {
            // We're not ready yet.
            return;
        }
        if (blockForSurfacePush) {
            player.blockingSendMessage(renderer, 1, holder);
        } else {
            player.sendMessage(renderer, 1, holder);
        }
    }

    /**
     * Uses the same message type 1 as the surface push, with the volume autoboxed to a Float as
     * payload and sent without blocking.
     */
    private void setRendererVolume(float volume, TrackRenderer renderer) {
        if (renderer == null) {
            return;
        }
        player.sendMessage(renderer, 1, volume);
    }

    /**
     * Only renderers that are a ClipTrackRenderer get message 1000 with the listener, so
     * DummyTrackRenderers placed in empty slots are skipped.
     */
    private void pushTrackListener(ClipTrackRenderer.RendererListener listener, TrackRenderer renderer, boolean isBlocking) {
        if (renderer == null || listener == null || !(renderer instanceof ClipTrackRenderer)) {
            return;
        }
        if (isBlocking) {
            player.blockingSendMessage(renderer, 1000, listener);
        } else {
            player.sendMessage(renderer, 1000, listener);
        }
    }
}
