/*
 * Relays playback events from a clip renderer and frame-ready callbacks from an
 * ExternalRenderingSurface onto the player's render thread, doing every piece of work inside a
 * runnable passed to postToRenderThread. Frame metadata is staged on the surface with
 * setPendingFrame, a clip change replaces currentClip, a seek sets the renderer position, and a
 * surface frame callback runs updateTexture. The constructor and setSurface register this object
 * as the surface listener, which is what routes frames back here. The started flag is set by
 * onStart and onStop and read by subclasses through isStarted.
 */
package com.galrono.glmovie.player;

import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.renderer.ClipTrackRenderer;
import com.galrono.mediapicker.model.Roi;

abstract class BaseTrackStatusListener implements ClipTrackRenderer.RendererListener, ExternalRenderingSurface.ExternalRenderingSurfaceListener {
	private final static String TAG = BaseTrackStatusListener.class.getSimpleName();

	protected final PlayerRenderer renderer;

	protected final String name;
	protected ExternalRenderingSurface surface;
	protected Clip currentClip;
	private volatile boolean started;

	public BaseTrackStatusListener(String name, PlayerRenderer renderer, ExternalRenderingSurface surface) {
		// A null name becomes empty, so log lines show a blank tag instead of the text "null".
		this.name = (name == null) ? "" : name;
		this.renderer = renderer;

		this.surface = surface;
		if (this.surface != null) {
			// Without this registration the surface's frame callbacks would never reach
			// onFrameAvailable(ExternalRenderingSurface), and no texture update would be
			// scheduled.
			this.surface.setListener(this);
		}
	}

	public void reset() {
		currentClip = null;
		started = false;
	}

	public String getName() {
		return name;
	}

	public Clip getCurrentClip() {
		return currentClip;
	}

	public void setSurface(ExternalRenderingSurface surface) {
		// The check in onFrameAvailable(ExternalRenderingSurface) compares against this field when
		// the runnable runs, so only the surface set here passes it.
		this.surface = surface;
		if (this.surface != null) {
			this.surface.setListener(this);
		}
	}

	public ExternalRenderingSurface getSurface() {
		return surface;
	}

	/**
	 * The surface's drawn clip changes only when updateTexture commits, so this becomes true once
	 * a frame of the new clip has actually been latched, not merely staged.
	 */
	public boolean isShowingCurrentClip() {
		return (currentClip != null
			&& surface != null && surface.isDrawnClip(currentClip)
		);
	}

	/**
	 * Whether the track is currently started
	 */
	protected boolean isStarted() {
		return started;
	}

	@Override
	public void onStart() {
		AppUtils.Logger.debugWithThread(TAG, String.format("TrackStatus[%s] onTrackStarted", name));
		// The field is volatile, so isStarted called from another thread sees this write.
		started = true;
	}

	@Override
	public void onStop() {
		AppUtils.Logger.debugWithThread(TAG, String.format("TrackStatus[%s] onTrackStopped", name));
		started = false;
	}

	@Override
	public void onFrameAvailable(final Clip currentClipInfo, final float frameAspectRatio, final ClipTrackRenderer.ScaleType frameScaleType, final Roi frameRoi, final float unappliedRotationDegreeCW, final long positionUs) {
		// update pending frame info on the render thread
		AppUtils.Logger.debugWithThread(TAG, String.format("fire TrackStatus[%s][%08x] onPreFrameUpdate to glRenderer", name, this.hashCode()));
		// The pending info is written on the render thread, the same thread where updateTexture
		// later commits it.
		renderer.postToRenderThread(
			new Runnable() {
				@Override
				public void run() {
					AppUtils.Logger.debugWithThread(TAG, String.format("TrackStatusListenerImpl[%s][%08x] onPreFrameUpdate %f %d", name, BaseTrackStatusListener.this.hashCode(), frameAspectRatio, positionUs));

					// GL thread will update pending clip info to drawn
					surface.setPendingFrame(
						currentClipInfo
						, frameAspectRatio
						, frameScaleType
						, frameRoi
						, unappliedRotationDegreeCW
						, positionUs);
				}
			}
		);
	}

	@Override
	public void onFrame(long positoinUs) {
	}

	@Override
	public void onClipChanged(final Clip clip, final long positionUs) {
		AppUtils.Logger.debugWithThread(TAG, String.format("fire TrackStatus[%s] onClipChange to glRenderer", name));
		renderer.postToRenderThread(
			new Runnable() {
				@Override
				public void run() {
					AppUtils.Logger.debugWithThread(TAG, String.format("TrackStatusListenerImpl[%s] onClipChange clip %s %d", name, (clip != null) ? clip.getUri() : null, positionUs));
					// Assigned on the render thread, so it is ordered with the surface's commit
					// and with isShowingCurrentClip checks made there.
					currentClip = clip;
				}
			}
		);
	}

	@Override
	public void onSeek(final long positionUs) {
		AppUtils.Logger.debugWithThread(TAG, String.format("TrackStatus[%s][%08x] onRequestDraw %d", getName(), this.hashCode(), positionUs));
		renderer.postToRenderThread(
			new Runnable() {
				@Override
				public void run() {
					// The captured position is applied in posting order, so with several quick
					// seeks the last one posted wins.
					renderer.setPositionUs(positionUs);
				}
			}
		);
	}

	@Override
	public void onFrameAvailable(final ExternalRenderingSurface externalRenderingSurface) {
		// update texture on GLRenderThread
		AppUtils.Logger.debugWithThread(TAG, String.format("fire ExoRenderingSurface[%s][%08x] onFrameAvailable to glRenderer", name, this.hashCode()));
		renderer.postToRenderThread(
			new Runnable() {
				@Override
				public void run() {
					// If setSurface swapped the surface after this callback was posted, the
					// comparison fails and the render thread throws.
					if (externalRenderingSurface != surface) {
						String message = String.format("TrackStatus[%s] surface not match", name);
						AppUtils.Logger.error(TAG, message);
						throw new IllegalStateException(message);
					}

					// call updateTexture on GL context
					AppUtils.Logger.debugWithThread(TAG, String.format("TrackStatus[%s][%08x] onFrameAvailable", name, BaseTrackStatusListener.this.hashCode()));
					// This latches the image and commits the pending metadata in one step, keeping
					// drawn info in step with the texture.
					surface.updateTexture();
				}
			}
		);
	}
}
