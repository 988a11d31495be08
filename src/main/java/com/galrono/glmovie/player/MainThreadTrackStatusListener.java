package com.galrono.glmovie.player;

import android.os.Handler;
import android.os.Looper;

import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.renderer.ClipTrackRenderer;
import com.galrono.mediapicker.model.Roi;

/**
 * Track status listener whose handler runs on the main looper
 */
public class MainThreadTrackStatusListener extends BaseTrackStatusListener {
	private final static String TAG = MainThreadTrackStatusListener.class.getSimpleName();

	/**
	 * Bound to the main looper in the constructor, so getHandler always returns the same
	 * main-thread handler.
	 */
	private Handler mainHandler;

	public MainThreadTrackStatusListener(String name, PlayerRenderer renderer, ExternalRenderingSurface surface) {
		super(name, renderer, surface);

		mainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public Handler getHandler() {
		return mainHandler;
	}

	@Override
	public void onFrameAvailable(final Clip currentClipInfo, final float frameAspectRatio, final ClipTrackRenderer.ScaleType frameScaleType, final Roi frameRoi, final float unappliedRotationDegreeCW, final long positionUs) {
		super.onFrameAvailable(currentClipInfo, frameAspectRatio, frameScaleType, frameRoi, unappliedRotationDegreeCW, positionUs);
	}

	@Override
	public void onClipChanged(final Clip clip, final long positionUs) {
		super.onClipChanged(clip, positionUs);
	}

	@Override
	public void onSeek(final long positionUs) {
		// Unlike the sync variant, seeks are forwarded even while the track is stopped, and the
		// redraw request carries no position.
		super.onSeek(positionUs);

		// ask renderer to wake immediately for next rendering
		// on next coming frame, onFrameAvailable() will be called
		// onFrameAvailable -> surface.updateTexture() -> commitPendingFrame()
		renderer.requestRender();
	}

	@Override
	public void onFrameAvailable(final ExternalRenderingSurface externalRenderingSurface) {
		// The texture update is queued before the wake request, so it is already posted when the
		// renderer wakes.
		super.onFrameAvailable(externalRenderingSurface);

		// request to awake the renderer immediately to update frame
		renderer.requestRender();
	}
}
