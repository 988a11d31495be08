/*
 * Shows photo clips by drawing a loaded bitmap onto a Surface through a Canvas, for preview and
 * for encoding. The constructor picks the photo clips and sizes a bitmap cache from the heap, and
 * a BitmapSampleSource loads bitmaps ahead of the playback position. Each doSomeWork call finds
 * the clip at the position, fetches its bitmap, draws it and reports the frame. The surface and
 * its size arrive through handleMessage, and no drawing happens until a valid surface is set.
 */
package com.galrono.glmovie.exoplayer.renderer;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;

import com.google.android.exoplayer.MediaFormat;
import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.exoplayer.ExoSurfaceHolder;
import com.galrono.glmovie.exoplayer.clip.Clip;
import com.galrono.glmovie.exoplayer.clip.PhotoClip;
import com.galrono.glmovie.exoplayer.bitmaploader.BitmapHolder;
import com.galrono.glmovie.exoplayer.bitmaploader.BitmapLoader;
import com.galrono.glmovie.exoplayer.bitmaploader.BitmapSampleSource;
import com.galrono.glmovie.exoplayer.bitmaploader.GlideBitmapLoader;
import com.galrono.glmovie.exoplayer.bitmaploader.LoaderOptions;
import com.galrono.glmovie.exoplayer.bitmaploader.ScreenBitmapLoader;
import com.galrono.mediapicker.model.Roi;
import com.galrono.pixgram.PGApp;

import java.util.ArrayList;
import java.util.List;

public class ImageTrackRenderer extends ClipTrackRenderer {
  static final String TAG = ImageTrackRenderer.class.getSimpleName();
  /**
   * Loads and holds bitmaps for the photo clips only, using the size limits and loader chosen in
   * notifyEnabled.
   */
  private BitmapSampleSource imageClipManager;
  private MediaFormat format;
  private LoaderOptions bitmapCache;
  private Surface surface = null;
  private Bitmap bitmap;
  private Canvas canvas = null;
  /**
   * True once a frame has been drawn; seekTo clears it so the new position is drawn even while
   * paused.
   */
  private boolean rendered = false;
  /**
   * The final clip of the timeline; while it is showing, reachedEnd is true.
   */
  private Clip lastClip = null;
  /**
   * Clip whose bitmap is held in bitmap; when the clip at the position changes, the bitmap is
   * dropped and reloaded.
   */
  private Clip currentPhotoClip = null;
  private boolean reachedEnd = false;

  private int surfaceWidth = 0;
  private int surfaceHeight = 0;
  private ScaleType forceScaleType;

  public ImageTrackRenderer(List<Clip> clips, long encodeDurationsUs, boolean isEncoding) {
    this(clips, encodeDurationsUs, isEncoding, null);
  }

  public ImageTrackRenderer(List<Clip> clips, long encodeDurationsUs, boolean isEncoding, ScaleType forceScaleType) {
    super(clips, encodeDurationsUs, isEncoding);

    this.forceScaleType = forceScaleType;

    // filter out the image clip info
    List<PhotoClip> imageClipInfos = new ArrayList<>();
    for (Clip clip : clips) {
      if (clip instanceof PhotoClip) {
        imageClipInfos.add((PhotoClip) clip);
      }
    }

    lastClip = clips != null && !clips.isEmpty() ? clips.get(clips.size() - 1) : null;
    reachedEnd = false;

    // The cache options are built before the sample source because the source receives them at
    // construction.
    bitmapCache = notifyEnabled();
    imageClipManager = new BitmapSampleSource(imageClipInfos, bitmapCache);
  }

  @Override
  protected boolean doPrepare(long positionUs) throws com.google.android.exoplayer.ExoPlaybackException {
    AppUtils.Logger.debug(TAG, String.format("doPrepare %d", positionUs));
    format = MediaFormat.createImageFormat(null, "images/jpeg", -1, getDurationUs(), new ArrayList(), null);

    imageClipManager.startLoading();

    // A prepare position at or past the duration marks the track as already ended.
    reachedEnd = positionUs >= getDurationUs();

    return true;
  }

  @Override
  protected int getTrackCount() {
    return 1;
  }

  @Override
  protected MediaFormat getFormat(int i) {
    return format;
  }

  @Override
  protected boolean isEnded() {
    // While encoding, this track always reports ended, so it never holds back the end of playback;
    // otherwise it depends on the clip reached in doSomeWork or on the position given to seekTo or
    // onEnabled.
    return isEncoding() ? true : reachedEnd;
  }

  @Override
  protected boolean isReady() {
    // Readiness needs both a valid surface and a loaded bitmap for the current clip.
    return surface != null && surface.isValid() && bitmap != null;
  }

  @Override
  protected void doSomeWork(long positionUs, long timeElapsedUs) throws com.google.android.exoplayer.ExoPlaybackException {
    super.doSomeWork(positionUs, timeElapsedUs);

    AppUtils.Logger.debug(TAG, String.format("doSomeWork %d, state %d @%08x", positionUs, getState(), hashCode()));

    if (surface == null || !surface.isValid()) {
      return;
    }

    // Loading advances before the clip lookup, so bitmaps near the position are requested even
    // when this call cannot draw yet.
    imageClipManager.maybeContinueLoading(positionUs);

    PhotoClip clipInfo = (PhotoClip) findClipAt(positionUs);

    if (clipInfo != currentPhotoClip) {
      bitmap = null;
      currentPhotoClip = clipInfo;
    }

    // The end is reached when no clip covers the position or the last clip is showing.
    reachedEnd = clipInfo == null || clipInfo == lastClip;

    if (clipInfo == null) {
      AppUtils.Logger.debug(TAG, String.format("current clip is null"));
      return;
    }

    if (bitmap == null) {
      bitmap = loadBitmap(clipInfo, positionUs);
    }

    // A missing bitmap is not an error: the next doSomeWork call asks the loader again. Outside
    // encoding, the first frame is drawn whatever the state, so a paused preview still shows an
    // image.
    if (bitmap == null) {
      AppUtils.Logger.debug(TAG, String.format("bitmap is not loaded yet"));
    } else if (!rendered && !isEncoding()) {
      renderBitmapToSurface(clipInfo, positionUs);
    }
    // after the first frame, only render while the renderer is started (state 3)
    else if (getState() != STATE_STARTED) {
      AppUtils.Logger.debug(TAG, "getState() != TrackRenderer.STATE_STARTED : " + getState());
    } else {
      renderBitmapToSurface(clipInfo, positionUs);
    }
  }

  @Override
  protected void maybeThrowError() throws com.google.android.exoplayer.ExoPlaybackException {
  }

  @Override
  protected void onEnabled(int track, long positionUs, boolean joining) throws com.google.android.exoplayer.ExoPlaybackException {
    reachedEnd = positionUs >= getDurationUs();
  }

  @Override
  protected void onDisabled() throws com.google.android.exoplayer.ExoPlaybackException {
    AppUtils.Logger.debug(TAG, String.format("onDisabled"));
    currentPhotoClip = null;
    super.onDisabled();
  }

  @Override
  protected void onReleased() throws com.google.android.exoplayer.ExoPlaybackException {
    AppUtils.Logger.debug(TAG, String.format("onReleased"));
    bitmap = null;
    imageClipManager.release();
    super.onReleased();
  }

  @Override
  protected long getBufferedPositionUs() {
    // During encoding the track reports itself fully buffered; otherwise buffering follows the
    // bitmap loader.
    return isEncoding() ? END_OF_TRACK_US : imageClipManager.getBufferedPositionUs();
  }

  @Override
  protected void seekTo(long positionUs) throws com.google.android.exoplayer.ExoPlaybackException {
    AppUtils.Logger.debug(TAG, String.format("seekTo %d", positionUs));
    imageClipManager.seekTo(positionUs);
    rendered = false;
    // Same end rule as in doPrepare and onEnabled: a target at or past the duration ends the
    // track.
    reachedEnd = positionUs >= getDurationUs();
  }


  @Override
  public void handleMessage(int messageType, Object message) throws com.google.android.exoplayer.ExoPlaybackException {
    // message 1 carries the surface holder
    if (messageType == 1) {
      setSurface((ExoSurfaceHolder) message);
    } else {
      super.handleMessage(messageType, message);
    }
  }

  private void renderBitmapToSurface(PhotoClip currClip, long positionUs) {
    AppUtils.Logger.debug(TAG, String.format("renderBitmapToSurface on surface(%08x)", surface.hashCode()));
    long tStart = System.currentTimeMillis();
    canvas = surface.lockCanvas(null);
    Paint paint = new Paint();

    Roi roi = currClip.getMedia().getRoi();
    ScaleType scaleType;

    // A forced scale type and a default ROI both use a full-frame ROI. Only a ROI adjusted by the
    // user keeps its crop, and the media's own scale type applies only when neither case holds.
    if (forceScaleType != null) {
      roi = new Roi(0, 0, 1, 1, 0, 1);
      scaleType = forceScaleType;
    } else if (roi != null && roi.isAdjustedByUser()) {
      // always crop center if roi is adjusted by user
      scaleType = ScaleType.CENTER_CROP;
    } else {
      roi = new Roi(0, 0, 1, 1, 0, 1);
      scaleType = ScaleTypeConverter.fromImageViewScaleType(currClip.getMedia().getScaleType());
    }

    // ROI fractions are scaled to bitmap pixels. With getX 0.25, getY 0, getX2 0.75 and getY2 1 on
    // a 4000x3000 bitmap, srcRect is (1000,0,3000,3000).
    Rect srcRect = new Rect((int) (roi.getX() * bitmap.getWidth()), (int) (roi.getY() * bitmap.getHeight()),
        (int) (roi.getX2() * bitmap.getWidth()), (int) (roi.getY2() * bitmap.getHeight()));

    // The source region is stretched over the whole canvas; the scale type is only passed on with
    // the frame notification.
    Rect dstRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
    canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

    // Aspect ratio of the drawn region in pixels. With getWidth 0.5 and getHeight 1 on that
    // 4000x3000 bitmap it is 2000/3000, about 0.667.
    float aspectRatio = roi.getWidth() * bitmap.getWidth() / (roi.getHeight() * bitmap.getHeight());
    Roi frameRoi = new Roi(0, 0, 1, 1, 0, 1);

    notifyFrameAvailable(currClip, aspectRatio, scaleType, frameRoi, 0, positionUs);

    // lockCanvas and unlockCanvasAndPost must be paired; the frame is posted only after the
    // frame-available notification.
    surface.unlockCanvasAndPost(canvas);
    canvas = null;
    rendered = true;
    notifyFrame(positionUs);
    AppUtils.Logger.debug(TAG, String.format("renderBitmapToSurface draw canvas %d ms", System.currentTimeMillis() - tStart));
  }

  private void setSurface(ExoSurfaceHolder exoSurfaceHolder) throws com.google.android.exoplayer.ExoPlaybackException {
    AppUtils.Logger.debug(TAG, String.format("setSurface %s @0%8x",
        exoSurfaceHolder != null ? String.format("surface %08x", exoSurfaceHolder.hashCode()) : "null", hashCode()));
    if (surface != exoSurfaceHolder.getSurface()) {
      surface = exoSurfaceHolder.getSurface();
    } else {
      AppUtils.Logger.debug(TAG, String.format("same surface"));
    }

    if (surfaceWidth != exoSurfaceHolder.getWidth() ||
        surfaceHeight != exoSurfaceHolder.getHeight()) {
      surfaceWidth = exoSurfaceHolder.getWidth();
      surfaceHeight = exoSurfaceHolder.getHeight();

      // A new surface size is given to the loader, so later loads target the new output size.
      bitmapCache.getOperation().setSize(surfaceWidth, surfaceHeight);

      AppUtils.Logger.debug(TAG, String.format("surface output size changed, %d %d", exoSurfaceHolder.getWidth(), exoSurfaceHolder.getHeight()));
    }
  }

  private Bitmap loadBitmap(PhotoClip clipInfo, long positionUs) {
    Bitmap bm = null;

    if (clipInfo != null ) {
      // Bitmaps for positions before this one are released first, limiting how many stay in
      // memory.
      imageClipManager.releaseBefore(positionUs, true);
      BitmapHolder bmWrapper = imageClipManager.getBitmap(clipInfo);
      // A null holder means the bitmap is not loaded yet, and null is returned.
      if (bmWrapper != null) {
        bm = bmWrapper.bitmap;
      }
    }

    return bm;
  }

  private LoaderOptions notifyEnabled() {
    Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);

    ActivityManager am = (ActivityManager) PGApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
    int memoryClass = am.getLargeMemoryClass();

    // Heap size
    Runtime rt = Runtime.getRuntime();
    long maxMem = rt.maxMemory();
    long totalMem = rt.totalMemory();
    long freeMem = rt.freeMemory();
    // Heap still obtainable: the maximum, minus what has been taken, plus what is free inside it.
    long heapSize = maxMem - totalMem + freeMem;

    BitmapLoader operation;
    long bitmapCacheSize = 0;
    long maxBufferSize = 100 * 1048576L;
    long minBufferSize = 10 * 1048576L;
    long memoryCacheSize = 0;

    // Encoding passes a cache size of -1 and no memory cache, with a GlideBitmapLoader. Preview
    // gets a bounded cache with a ScreenBitmapLoader.
    if (isEncoding()) {
      bitmapCacheSize = -1;
      memoryCacheSize = 0;

      operation = new GlideBitmapLoader(b);
    } else {
      // The cache is the larger of a quarter of the max heap and the free heap, kept between 10
      // MiB and 100 MiB. A 512 MiB max heap with 20 MiB free gives 128 MiB, capped to 100 MiB.
      bitmapCacheSize = maxMem / 4;
      bitmapCacheSize = Math.max(bitmapCacheSize, freeMem);
      bitmapCacheSize = Math.max(bitmapCacheSize, minBufferSize);
      bitmapCacheSize = Math.min(bitmapCacheSize, maxBufferSize);

      // A memory cache of a quarter of the bitmap cache is added only when the large memory class
      // exceeds 256; with 100 MiB that is 25 MiB.
      memoryCacheSize = memoryClass > 256 ? bitmapCacheSize / 4 : 0;

      operation = new ScreenBitmapLoader(b);
    }

    return new LoaderOptions(bitmapCacheSize, memoryCacheSize, operation);
  }
}
