/*
 * Owns one GL texture, a SurfaceTexture attached to it and a Surface that a producer draws into,
 * plus two copies of frame metadata. setPendingFrame stages metadata for an incoming frame, and
 * updateTexture latches the image and then copies the staged values into the drawn fields, so the
 * drawn fields describe what the texture holds. SurfaceTexture frame callbacks are forwarded to
 * the listener, which schedules updateTexture on the render thread. Two counters track staged
 * frames and update attempts; isUpdatePending compares them and resetFrameCounts zeroes both. The
 * constructor and release make GLES20 calls, so they need a GL context current on the calling
 * thread.
 */
package com.galrono.glmovie.player;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.crashlytics.android.Crashlytics;
import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.renderer.ClipTrackRenderer;
import com.galrono.mediapicker.model.Roi;
import com.galrono.pixgram.config.AppConfig;

public class ExternalRenderingSurface implements SurfaceTexture.OnFrameAvailableListener {
  private static final String TAG = ExternalRenderingSurface.class.getSimpleName();

  public interface ExternalRenderingSurfaceListener {
    public void onFrameAvailable(final ExternalRenderingSurface externalRenderingSurface);
  }

  private ExternalRenderingSurfaceListener listener;

  private String name = "";

  /**
   * A value of -1 means no texture is owned; release restores it so a second release skips the
   * delete.
   */
  private int textureId = -1;
  private SurfaceTexture surfaceTexture = null;
  private Surface surface = null;
  private boolean frameAvailable = false;
  private boolean containsAlpha;

  // pending frame info, committed to the drawn fields on texture update
  private Clip pendingClip;
  public ClipTrackRenderer.ScaleType pendingScaleType;
  public Roi pendingRoi;
  private float pendingAspectRatio;
  private float pendingRotationDegreeCW;
  /**
   * A pending position of -1 means nothing staged; committing it leaves hasDrawnFrame false.
   */
  private long pendingPositionUs = -1;

  // drawn frame info, updated by commitPendingFrame()
  public ClipTrackRenderer.ScaleType drawnScaleType;
  public Roi drawnRoi;

  public long drawnPositionUs;
  public float drawnAspectRatio;
  public float drawnRotationDegreeCW;
  private Clip drawnClip;

  private long drawnFrameCount;
  private long updatedFrameCount;

  // report the update failure only once
  private boolean errorLogged;

  public ExternalRenderingSurface(String name, boolean containsAlpha) {
    // Passing -1 for both sizes skips setDefaultBufferSize in the full constructor.
    this(name, -1, -1, containsAlpha);
  }

  public ExternalRenderingSurface(String name, int defaultBufferWidth, int defaultBufferHeight, boolean containsAlpha) {
    this.name = name;

    drawnClip = null;
    drawnPositionUs = -1;
    drawnAspectRatio = 0;
    drawnRotationDegreeCW = 0;
    drawnFrameCount = 0;
    updatedFrameCount = 0;

    int[] textures = new int[1];
    // The generated name is the texture the SurfaceTexture writes into and that getTextureId hands
    // to the renderer.
    GLES20.glGenTextures(1, textures, 0);
    textureId = textures[0];

    surfaceTexture = new SurfaceTexture(textures[0]);
    surfaceTexture.setOnFrameAvailableListener(this);
    surface = new Surface(surfaceTexture);

    // The size is applied only when both values are positive, so a zero or negative dimension
    // leaves the SurfaceTexture default.
    if (defaultBufferWidth > 0 && defaultBufferHeight > 0) {
      surfaceTexture.setDefaultBufferSize(defaultBufferWidth, defaultBufferHeight);
    }

    this.containsAlpha = containsAlpha;

    AppUtils.Logger.debug(TAG, String.format("ExternalRenderingSurface[%s] @%08x, surface(%08x)", name, this.hashCode(), surface.hashCode()));
  }

  public boolean getContainsAlpha() {
    return containsAlpha;
  }

  public void setDefaultBufferSize(int defaultBufferWidth, int defaultBufferHeight) {
    AppUtils.Logger.debug(TAG, String.format("ExternalRenderingSurface[%s] @%08x, changeDefaultSurfaceBufferSize(%d %d)", name, this.hashCode(), defaultBufferWidth, defaultBufferHeight));
    surfaceTexture.setDefaultBufferSize(defaultBufferWidth, defaultBufferHeight);
  }

  public void setListener(ExternalRenderingSurfaceListener listener) {
    this.listener = listener;
  }

  public void setPendingFrame(
    final Clip clipInfo
    , final float frameAspectRatio
    , final ClipTrackRenderer.ScaleType frameScaleType
    , final Roi frameRoi
    , final float unappliedRotationDegreeCW
    , final long positionUs) {

    // Values are overwritten, not queued: staging positions 100000 and then 133000 before an
    // update means the next commit records 133000 only.
    this.pendingClip = clipInfo;
    this.pendingAspectRatio = frameAspectRatio;
    this.pendingScaleType = frameScaleType;
    this.pendingRoi = frameRoi;
    this.pendingRotationDegreeCW = unappliedRotationDegreeCW;
    this.pendingPositionUs = positionUs;

    // Counts staged frames despite the name; it is the counter isUpdatePending checks against
    // updatedFrameCount.
    this.drawnFrameCount++;

    AppUtils.Logger.debugWithThread(TAG, String.format("[%s] @%08x drawedFrameCount %d", name, this.hashCode(), drawnFrameCount));
  }

  /**
   * Calling this outside updateTexture would make the drawn fields describe a frame the texture
   * may not hold yet.
   */
  public void commitPendingFrame() {
    this.drawnClip = pendingClip;
    this.drawnAspectRatio = pendingAspectRatio;
    this.drawnScaleType = pendingScaleType;
    this.drawnRoi = pendingRoi;
    this.drawnRotationDegreeCW = pendingRotationDegreeCW;
    this.drawnPositionUs = pendingPositionUs;
  }

  public void release() {
    // Each resource is released under its own guard and nulled, so calling release twice does
    // nothing the second time.
    if (textureId != -1) {
      GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
      textureId = -1;
    }

    if (surfaceTexture != null) {
      surfaceTexture.release();
      surfaceTexture = null;
    }

    if (surface != null) {
      surface.release();
      surface = null;
    }
  }

  public int getTextureId() {
    return textureId;
  }

  public Surface getSurface() {
    return surface;
  }

  public boolean isDrawnClip(Clip clip) {
    // Identity comparison, so an equal but distinct Clip instance does not match, and null matches
    // before any commit.
    return clip == drawnClip;
  }

  public boolean hasDrawnFrame() {
    // drawnPositionUs starts at -1 and takes the staged position on the first successful commit.
    return (-1 != drawnPositionUs);
  }

  /**
   * True when at least one frame was set pending but no texture update
   * has happened since the counters were last reset.
   */
  public boolean isUpdatePending() {
    AppUtils.Logger.debugWithThread(TAG, String.format("[%s] @%08x drawedFrameCount %d, updatedFrameCount %d", name, this.hashCode(), drawnFrameCount, updatedFrameCount));
    // For example, two staged frames and no update gives true. After one updateTexture, even a
    // failed one, it gives false until resetFrameCounts.
    return (drawnFrameCount > 0 && updatedFrameCount == 0);
  }

  public void resetFrameCounts() {
    drawnFrameCount = 0;
    updatedFrameCount = 0;
  }

  /**
   * Latches the latest frame into the texture and commits the pending frame info.
   */
  protected void updateTexture() {
    AppUtils.Logger.debugWithThread(TAG, String.format("surfaceTexture[%s].updateTexture() @%08x", name, this.hashCode()));
    try {
      // updateTexImage must run on the thread whose GL context owns the texture; if it throws,
      // commitPendingFrame is skipped and the drawn fields keep describing the previous frame.
      surfaceTexture.updateTexImage();

      // move info from pending to drawn
      commitPendingFrame();

    } catch (Exception e) {
      String errorMessage = String.format("failed to updateTexImage [%s]", name);
      AppUtils.Logger.errorThrowable(TAG, errorMessage, e);

      // Only the first failure on this surface goes to the crash reporter; later failures are
      // still written to the local log.
      if (AppConfig.isCrashReportingEnabled() && !errorLogged) {
        Crashlytics.log(Log.WARN, TAG, errorMessage);
        Crashlytics.getInstance().core.logException(e);
        errorLogged = true;
      }
    } finally {
      frameAvailable = false;
      updatedFrameCount++;
    }
  }

  @Override
  public void onFrameAvailable(android.graphics.SurfaceTexture surfaceTexture) {
    // SurfaceTexture calls this when the producer queues a frame, on a thread it chooses, so the
    // listener defers GL work to the render thread rather than touching the texture here.
    AppUtils.Logger.debugWithThread(TAG, String.format("surfaceTexture[%s].onFrameAvailable() @%08x", name, this.hashCode()));
    if (listener != null) {
      listener.onFrameAvailable(this);
    }
    this.frameAvailable = true;
  }
}
