/*
 * Handles track events without a handler of its own and applies seeks only while the track is
 * started. An accepted seek first posts the new position through the base class and then asks the
 * renderer to render at that same position. The other callbacks pass to the base class unchanged.
 */
package com.galrono.glmovie.player;

import android.os.Handler;

import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.renderer.ClipTrackRenderer;
import com.galrono.mediapicker.model.Roi;

public class SyncTrackStatusListener extends BaseTrackStatusListener {
	private static final String TAG = SyncTrackStatusListener.class.getSimpleName();

	public SyncTrackStatusListener(String name, PlayerRenderer renderer, ExternalRenderingSurface surface) {
		super(name, renderer, surface);
	}

	@Override
	public Handler getHandler() {
		// Returns no handler, where the main-thread variant returns one bound to the main looper.
		return null;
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
		// only handled while the track is started
		if (isStarted()) {
			// A seek arriving before onStart or after onStop posts no position and requests no
			// render; when accepted, the position goes to the render thread first, then
			// requestRenderAt receives the same value.
			super.onSeek(positionUs);

			// ask renderer to wake immediately for next rendering
			// on next coming frame, onFrameAvailable() will be called
			// onFrameAvailable -> surface.updateTexture() -> commitPendingFrame()
			renderer.requestRenderAt(positionUs);
		}
	}

	@Override
	public void onFrameAvailable(final ExternalRenderingSurface externalRenderingSurface) {
		super.onFrameAvailable(externalRenderingSurface);
	}
}
