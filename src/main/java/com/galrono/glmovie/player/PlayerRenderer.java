/*
 * Runs the GL side of a slideshow player. Each track type gets an external rendering surface, and
 * these surfaces are handed to the playback controller as render targets. Each drawFrame
 * composites the tracks' latest frames through a filter renderer and then draws a text watermark
 * on top. Work from other threads, such as filter, watermark and controller changes, is queued and
 * run at the start of the next frame; postRenderTasks run after drawing. The object monitor guards
 * the state that the GL thread and callers share, and each task queue is locked on itself.
 * Surfaces are rebuilt in onSurfaceCreated and sized in onSurfaceChanged, and they are pushed to
 * the controller again whenever the surfaces or the controller change.
 */
package com.galrono.glmovie.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.TextOverlayFilter;
import com.galrono.glmovie.TimedFilter;
import com.galrono.glmovie.exoplayer.ExoSurfaceHolder;
import com.galrono.glmovie.exoplayer.PlaybackController;
import com.galrono.glmovie.exoplayer.renderer.ClipTrackRenderer;
import com.galrono.glmovie.filter.FilterFactory;
import com.galrono.glmovie.filter.FilterInfo;
import com.galrono.glmovie.filter.FilterRenderer;
import com.galrono.glmovie.filter.MaskedShaderFilter;
import com.galrono.glmovie.gl.GeometryUtils;
import com.galrono.glmovie.gl.GlUtils;
import com.galrono.glmovie.modle.MTextAttr;
import com.galrono.glmovie.player.SlideshowPlayer.ClipType;
import com.galrono.mediapicker.model.Roi;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 渲染主要流程：
 * 1. 设置Surface到ExoPlayer渲染器;
 * 2. 更新各个SurfaceTexture；
 * 3. 渲染各个SurfaceTexture到OutputSurface;
 */
class PlayerRenderer implements SlideshowPlayer.GlRenderer {

    private static final String TAG = PlayerRenderer.class.getSimpleName();

    /**
     * One slot per ClipType ordinal, filled in onSurfaceCreated. A slot is null for tracks that
     * are not renderer tracks or not viewable, and release sets the whole array to null.
     */
    private ExternalRenderingSurface[] renderSurfaces;
    /**
     * Indexed by ClipType ordinal like renderSurfaces and built in the constructor, so
     * onSurfaceCreated can rely on an entry existing for every renderer track.
     */
    private BaseTrackStatusListener[] trackRenderers;

    private int viewWidth;
    private int viewHeight;

    private BaseSlideshowPlayer playerMode;
    private PlaybackController exoPlayerRenderer;
    private Context context;

    private SlideshowPlayer.SlideshowView outputSurface;

    /**
     * Run at the start of each frame and on every step of the pending-texture wait; access is
     * guarded by locking the queue itself.
     */
    private final Queue<RenderTask> renderTasks;
    /**
     * Drained after each frame is drawn; exo-type entries are purged from it when the controller's
     * tracks are destroyed.
     */
    private final Queue<RenderTask> postRenderTasks;

    /**
     * Starts true in preview mode. While set, drawFrame neither waits for nor consumes surface
     * texture updates, but it still draws whatever the surfaces hold.
     */
    private boolean paused = false;
    private long positionUs = -1;
    private FilterRenderer filterRenderer = null;

    /**
     * True from onSurfaceCreated until release; drawFrame and attachSurfacesToExoPlayer use the
     * surfaces only while it holds.
     */
    private boolean surfaceValid = false;
    /**
     * While false, drawFrame returns false without drawing anything.
     */
    private boolean playbackEnabled = false;

    private Handler mainHandler;

    public PlayerRenderer(Context context, BaseSlideshowPlayer playerMode) {
        this.context = context;
        this.playerMode = playerMode;
        outputSurface = playerMode.getOutputSurface();
        renderTasks = new LinkedList<>();
        postRenderTasks = new LinkedList<>();
        mainHandler = new Handler(Looper.getMainLooper());
        // Preview mode starts paused, so the first frames skip the texture-update wait.
        paused = playerMode.isPreview();
        // No GL surface exists yet, so renderSurfaces is null here and every renderer is created
        // with a null surface; onSurfaceCreated supplies the real ones later.
        initTrackRenderers();
    }

    private void initTrackRenderers() {
        synchronized (this) {
            trackRenderers = new BaseTrackStatusListener[ClipType.values().length];

            for (ClipType trackType : ClipType.values()) {

                final int id = trackType.ordinal();

                // Non-renderer tracks get a null slot, and every loop over trackRenderers checks
                // for null.
                if (trackType.isRendererTrack()) {
                    ExternalRenderingSurface surface = renderSurfaces != null ? renderSurfaces[id] : null;
                    trackRenderers[id] = playerMode.createRenderer(trackType.name(), this, surface);
                } else {
                    trackRenderers[id] = null;
                }
            }
        }

    }

    /**
     * Resets each existing track renderer but keeps the array, so the same renderers are reused
     * when a new controller is attached.
     */
    private void releaseTrackRenderers() {
        synchronized (this) {
            if(trackRenderers != null) {
                for (ClipType trackType : ClipType.values()) {

                    final int id = trackType.ordinal();

                    if (trackRenderers[id] != null) {
                        trackRenderers[id].reset();
                    }
                }
            }
        }
    }

    protected void setPositionUs(long positionUs) {
        this.positionUs = positionUs;
    }

    protected void setExoPlayerRenderer(PlaybackController exoPlayerRenderer) {
        synchronized (this) {
            // The old renderers are reset before the new controller is stored, and the current
            // surfaces are pushed to it inside the same locked section.
            releaseTrackRenderers();
            this.exoPlayerRenderer = exoPlayerRenderer;
            attachSurfacesToExoPlayer();
        }
    }

    protected void onExoRendererTrackDestroyed() {
        AppUtils.Logger.debugWithThread(TAG, String.format("onExoRendererTrackDestroyed before sync"));
        synchronized (this) {
            AppUtils.Logger.debugWithThread(TAG, String.format("onExoRendererTrackDestroyed"));
            // Once this is null, postToRenderThread drops new exo tasks; queued ones are purged
            // below, outside the object lock.
            exoPlayerRenderer = null;

            releaseTrackRenderers();

        }

        removeTasksOfType(RenderTask.TASK_TYPE_EXO, renderTasks);
        removeTasksOfType(RenderTask.TASK_TYPE_EXO, postRenderTasks);
    }

    protected void setPlaybackEnabled(boolean enable) {
        synchronized (this) {
            playbackEnabled = enable;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        AppUtils.Logger.debugWithThread(TAG, String.format("onSurfaceCreated before sync"));
        synchronized (this) {

            AppUtils.Logger.debugWithThread(TAG, String.format("onSurfaceCreated"));

            if (renderSurfaces != null) {
                for (int i = 0; i < renderSurfaces.length; ++i) {
                    if (renderSurfaces[i] != null) {
                        renderSurfaces[i].release();
                        renderSurfaces[i] = null;
                    }
                }

                renderSurfaces = null;
            }

            if (filterRenderer != null) {
                filterRenderer.release();
                filterRenderer = null;
            }

            // The watermark renderer is rebuilt lazily by drawWatermark.
            if (watermarkRenderer != null) {
                watermarkRenderer.stop();
                watermarkRenderer = null;
            }

            renderSurfaces = new ExternalRenderingSurface[ClipType.values().length];

             /* create a rendering surface for each track */
            for (ClipType trackType : ClipType.values()) {

                int id = trackType.ordinal();

                if (trackType.isRendererTrack()) {
                    // The second argument is true only for the TITLE track. Renderer tracks that
                    // are not viewable keep their renderer but are given a null surface.
                    renderSurfaces[id] = trackType.isViewable() ? (new ExternalRenderingSurface(trackType.name(), trackType == ClipType.TITLE)) : null;
                    // Safe to dereference because the constructor built an entry for every
                    // renderer track.
                    trackRenderers[id].setSurface(renderSurfaces[id]);
                } else {
                    renderSurfaces[id] = null;
                    trackRenderers[id] = null;
                }
            }

            // Always taken, since filterRenderer was set to null above; this default renderer
            // stays in place until setFilter replaces it.
            if (filterRenderer == null) {
                filterRenderer = new FilterRenderer();
                filterRenderer.setEnabled(true);
            }

            surfaceValid = true;

            GlUtils.checkGlError("onSurfaceCreated");
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        AppUtils.Logger.debugWithThread(TAG, String.format("onSurfaceChanged %d %d before sync", width, height));
        synchronized (this) {

            AppUtils.Logger.debugWithThread(TAG, String.format("onSurfaceChanged %d %d", width, height));

            viewWidth = width;
            viewHeight = height;

            if (filterRenderer != null) {
                filterRenderer.setSize(viewWidth, viewHeight);
            }

            if (watermarkRenderer != null) {
                watermarkRenderer.setSize(viewWidth, viewHeight);
            }

            watermarkVertices = null;
            watermarkMatrix = null;

            int maxGlTextureSize = GlUtils.getMaxTextureSize();
            AppUtils.Logger.debugWithThread(TAG, String.format("maxGlTextureSize: %d", maxGlTextureSize));
            // The player mode chooses one edge length, bounded by the GL max texture size, and it
            // is used for both width and height of every surface buffer.
            int surfaceSize = playerMode.computeTextureSize(maxGlTextureSize, viewWidth, viewHeight);

            for (ExternalRenderingSurface renderSurface : renderSurfaces) {
                if (renderSurface != null)
                    renderSurface.setDefaultBufferSize(surfaceSize, surfaceSize);
            }

            // ExoSurfaceHolder carries the view size, so the targets are pushed again after every
            // size change.
            attachSurfacesToExoPlayer();

            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            GlUtils.checkGlError("onSurfaceChanged");
        }
    }

    @Override
    public void release() {
        AppUtils.Logger.debugWithThread(TAG, String.format("onSurfaceDestroyed before sync"));
        synchronized (this) {

            AppUtils.Logger.debugWithThread(TAG, String.format("onSurfaceDestroyed"));
            surfaceValid = false;

            renderSurfaces = null;
            filterRenderer = null;
            watermarkRenderer = null;
        }
    }

    @Override
    public boolean drawFrame(GL10 gl) {

        boolean render = false;
        AppUtils.Logger.debug(TAG, "onDrawFrame");

        long frameStartTime = System.currentTimeMillis();

        runPendingTasks(renderTasks);

        synchronized (this) {

            if (!paused) {
                // wait until no surface texture update is pending
                while (playbackEnabled && surfaceValid && hasPendingSurfaceTexture()) {
                    AppUtils.Logger.debugWithThread(TAG, "wait for pending surface texture");
                    try {
                        // wait releases the object lock, so other threads can change state between
                        // polls. Queued tasks also run each round, so queued work is not held up
                        // by the wait.
                        wait(10);
                        runPendingTasks(renderTasks);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (playbackEnabled && surfaceValid) {
                    updateSurfaceTextures();
                }

                AppUtils.Logger.debug(TAG, String.format("mSurfaceValid %s, hasPendingSurfaceTexture %s",
                        surfaceValid ? "true" : "false", hasPendingSurfaceTexture() ? "true" : "false"));
            }

            // Checked inside the lock, so the drawing below runs only with a valid surface and
            // playback enabled as of this moment.
            if (!playbackEnabled || !surfaceValid) {
                return false;
            }
        }

        // Ready only when every track that has both a surface and a current clip shows that clip,
        // and at least one of those tracks has drawn a frame; otherwise nothing is cleared or
        // drawn.
        if (isFrameReady()) {
            render = true;
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // Tracks are drawn in ClipType declaration order, so later types land on top of
            // earlier ones.
            for (ClipType clipType : ClipType.values()) {
                // whether the surface should be drawn or not
                ExternalRenderingSurface surface = null;
                BaseTrackStatusListener renderer = trackRenderers[clipType.ordinal()];
                if (renderer != null) {
                    surface = renderer.getSurface();
                }

                if (surface != null && renderer != null && renderer.isShowingCurrentClip()) {

                    AppUtils.Logger.debug(TAG, String.format("render [%s] surface", clipType.name()));

                    // create vertices bound to aspect ratio
                    FloatBuffer vertexBuffer = createVertexBuffer(viewWidth, viewHeight,
                            surface.drawnAspectRatio, surface.drawnRotationDegreeCW);

                    FloatBuffer textureBuffer = createTextureBuffer(viewWidth, viewHeight,
                            surface.drawnAspectRatio, surface.drawnRotationDegreeCW);

                    // render input texture into output frame
                    int textureId = surface.getTextureId();

                    GlUtils.checkGlError("filter.onDraw before");
                    // alpha channel, render blending
                    if (surface.getContainsAlpha()) {
                        GLES20.glEnable(GLES20.GL_BLEND);
                        // Colour uses source-over blending, while the factors (ZERO, ONE) leave
                        // the framebuffer's alpha unchanged when overlays are drawn.
                        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA,
                                GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ZERO, GLES20.GL_ONE);
                    } else {
                        GLES20.glDisable(GLES20.GL_BLEND);
                    }

                    // compute matrix
                    float[] mvpMatrix = computeMvpMatrix(vertexBuffer, viewWidth, viewHeight,
                            surface.drawnScaleType, surface.drawnRoi);
                    filterRenderer.draw(textureId, vertexBuffer, textureBuffer, mvpMatrix);
                    GlUtils.checkGlError("filter.onDraw after");
                }
            }

            drawWatermark();
        }

        runPendingTasks(postRenderTasks);

        GlUtils.checkGlError("render");

        long frameEndTime = System.currentTimeMillis();
        long deltaTime = frameEndTime - frameStartTime;

        AppUtils.Logger.debug(TAG, String.format("deltaTime: %d ms", deltaTime));

        // Pads each frame to at least 16 ms: a 6 ms frame sleeps 10 ms, while a 20 ms frame does
        // not sleep.
        long frameMillis = 16;
        if (deltaTime < frameMillis) {
            try {
                Thread.sleep(frameMillis - deltaTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return render;
    }

    @Override
    public Bitmap getBitmap() {

        IntBuffer ib = IntBuffer.allocate(viewWidth * viewHeight);
        GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

        int[] ia = ib.array();

        // Uses ceil for halfH. With height 5, i runs 0 to 2 and row 2 swaps with itself (5-2-1=2).
        // With height 4, rows 0 and 3, then 1 and 2, are swapped.
        for (int i = 0, halfH = (int) Math.ceil(viewHeight / 2.0); i < halfH; ++i) {
            for (int j = 0; j < viewWidth; ++j) {
                int indexBot = (viewHeight - i - 1) * viewWidth + j;
                int indexTop = viewWidth * i + j;
                int tmp = ia[indexBot];
                ia[indexBot] = ia[indexTop];
                ia[indexTop]=tmp;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ib);

        return bitmap;
    }

    /**
     * Built lazily on the GL thread; null means it will be rebuilt from watermarkParam on the next
     * draw.
     */
    private TextOverlayFilter watermarkRenderer = null;
    private boolean watermarkEnabled = true;
    private TextOverlay watermarkParam = null;

    /**
     * Cached watermark geometry; onSurfaceChanged resets both fields to null so they match the new
     * view size.
     */
    private FloatBuffer watermarkVertices = null;
    private float[] watermarkMatrix = null;

    /**
     * Draws only when the watermark is enabled and has parameters. The quad uses the view's own
     * aspect with a full ROI, so in the CENTER_CROP branch viewH equals roiH and the projection
     * window is exactly the quad, filling the whole view.
     */
    private void drawWatermark() {
        if (watermarkEnabled && watermarkParam != null) {

            if (watermarkRenderer == null) {
                // The time range from 0 to Long.MAX_VALUE keeps the overlay active for the whole
                // timeline.
                watermarkRenderer = new TextOverlayFilter(0, Long.MAX_VALUE,
                        watermarkParam.text, toTextAttr(watermarkParam), 0);
                watermarkRenderer.start(TimedFilter.RenderMode.PREVODE_MODE);
                watermarkRenderer.setSize(viewWidth, viewHeight);
            }

            if (watermarkVertices == null) {
                float frameAspectRatio = viewWidth / (float) viewHeight;
                watermarkVertices = GeometryUtils.createAspectVertexBuffer(frameAspectRatio);
            }

            if (watermarkMatrix == null) {
                watermarkMatrix = computeMvpMatrix(watermarkVertices, viewWidth, viewHeight, ClipTrackRenderer.ScaleType.CENTER_CROP, null);
            }

            watermarkRenderer.draw(0, 0, true, watermarkVertices, watermarkMatrix);
        }
    }

    /*********************************** render tasks ***********************************/
    class RenderTask implements Runnable {
        static final int TASK_TYPE_COMMON = 0;
        static final int TASK_TYPE_EXO = 1;

        int type;
        Runnable runnable;

        RenderTask(int type, Runnable runnable) {
            this.type = type;
            this.runnable = runnable;
        }

        public int getType() {
            return type;
        }

        @Override
        public void run() {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * Silently dropped when no controller is attached. Otherwise the task is queued as exo type
     * and runs at the start of the next frame.
     */
    void postToRenderThread(Runnable runnable) {
        synchronized (this) {
            if (exoPlayerRenderer == null) {
                AppUtils.Logger.debug(TAG, "postExoTrackMessage, ignore, due to null mExoPlayerRenderer");
                return;
            }
        }

        synchronized (renderTasks) {
            renderTasks.add(new RenderTask(RenderTask.TASK_TYPE_EXO, runnable));
        }
    }

    private void removeTasksOfType(int type, Queue<RenderTask> queue) {
        synchronized (queue) {
            // Matches are collected first and removed afterwards, so the queue is not changed
            // while it is being iterated.
            List<RenderTask> removeList = new ArrayList<>();
            for (RenderTask renderTask : queue) {
                if (renderTask.getType() == type) {
                    removeList.add(renderTask);
                }
            }
            queue.removeAll(removeList);
        }
    }

    /**
     * Used for common-type tasks, which onExoRendererTrackDestroyed leaves in place.
     */
    private void enqueueTask(RenderTask runnable) {
        synchronized (renderTasks) {
            renderTasks.add(runnable);
        }
    }

    private void runPendingTasks(Queue<RenderTask> queue) {
        // The queue is drained into a local list under its lock, and the tasks then run with no
        // queue lock held. A task that enqueues more work therefore adds it for the next drain. A
        // failing task is logged and reported to Crashlytics, and the remaining tasks still run.
        List<Runnable> runnables = new ArrayList<>();

        synchronized (queue) {
            while (!queue.isEmpty()) {
                runnables.add(queue.poll());
            }
        }

        for (Runnable task : runnables) {
            try {
                task.run();
            } catch (Exception e) {
                String message = e != null ? e.getMessage() : null;

                // Falls back from the exception message to toString and then to a fixed text, so
                // the log never gets an empty message.
                if (message == null || message.isEmpty()) {
                    message = e.toString();
                }

                if (message == null || message.isEmpty()) {
                    message = "render pending task error";
                }

                AppUtils.Logger.warnThrowable(TAG, message, e);
                e.printStackTrace();

                Crashlytics.log(Log.WARN, TAG, message);
                Crashlytics.getInstance().core.logException(e);
            }
        }
    }

    /**
     * Returns the controller's result, or false when no controller is set. The object lock is
     * reentrant, so calls from setExoPlayerRenderer and onSurfaceChanged, which already hold it,
     * do not block.
     */
    private boolean attachSurfacesToExoPlayer() {
        AppUtils.Logger.debugWithThread(TAG, String.format("%s setSurfaceToExoPlayerRenderer before sync", getClass().getSimpleName()));
        synchronized (this) {
            AppUtils.Logger.debugWithThread(TAG, String.format("%s setSurfaceToExoPlayerRenderer", getClass().getSimpleName()));

            boolean ret = false;

            if (exoPlayerRenderer != null) {

                ExoSurfaceHolder[] surfaceHolders = new ExoSurfaceHolder[ClipType.values().length];
                ClipTrackRenderer.RendererListener[] trackListeners = new ClipTrackRenderer.RendererListener[ClipType.values().length];

                // When the surfaces are invalid every holder slot stays null. Otherwise each slot
                // gets a holder, and tracks without a surface get one with a null Surface.
                if (surfaceValid && renderSurfaces != null) {
                    for (int i = 0; i < renderSurfaces.length; ++i) {
                        surfaceHolders[i] = renderSurfaces[i] != null ? new ExoSurfaceHolder(renderSurfaces[i].getSurface(), viewWidth, viewHeight) : new ExoSurfaceHolder(null, viewWidth, viewHeight);
                    }
                }

                if (trackRenderers != null) {
                    for (int i = 0; i < trackRenderers.length; ++i) {
                        // Listeners mirror trackRenderers slot for slot, with null where there is
                        // no renderer.
                        trackListeners[i] = trackRenderers[i] != null ? trackRenderers[i] : null;
                    }
                }

                ret = exoPlayerRenderer.pushRendererTargets(surfaceHolders, trackListeners, false);

                if (!ret) {
                    AppUtils.Logger.debugWithThread(TAG, "Failed to setSurfaceToExoPlayerRenderer");
                } else {
                    AppUtils.Logger.debugWithThread(TAG, "Succeed to setSurfaceToExoPlayerRenderer");
                }
            }

            return ret;
        }
    }

    /**
     * True if any track's surface reports an update pending; drawFrame calls it with the object
     * lock held.
     */
    private boolean hasPendingSurfaceTexture() {
        boolean ret = false;
        for (ClipType trackType : ClipType.values()) {
            BaseTrackStatusListener renderer = trackRenderers[trackType.ordinal()];
            ExternalRenderingSurface surface = renderer != null ? renderer.getSurface() : null;
            if (surface != null) {
                ret = ret || surface.isUpdatePending();
            }
        }

        return ret;
    }

    /**
     * Resets the frame counts on every track surface once the pending updates have settled.
     */
    private void updateSurfaceTextures() {
        for (ClipType trackType : ClipType.values()) {
            BaseTrackStatusListener renderer = trackRenderers[trackType.ordinal()];
            ExternalRenderingSurface surface = renderer != null ? renderer.getSurface() : null;
            if (surface != null) {
                surface.resetFrameCounts();
            }
        }
    }

    /**
     * Tracks with no surface or no current clip are skipped. If none remain, hasFrames stays false
     * and the method returns false.
     */
    private boolean isFrameReady() {
        boolean ret = true;

        boolean matchClips = true;
        boolean hasFrames = false;
        boolean framesSync = true;
        for (ClipType trackType : ClipType.values()) {
            BaseTrackStatusListener renderer = trackRenderers[trackType.ordinal()];
            final ExternalRenderingSurface surface = renderer != null ? renderer.getSurface() : null;

            if (surface != null && renderer.getCurrentClip() != null) {
                matchClips = matchClips && surface.isDrawnClip(renderer.getCurrentClip());
                hasFrames = hasFrames || surface.hasDrawnFrame();
            }
        }

        ret = ret && framesSync && matchClips && hasFrames;
        return ret;
    }

    private float[] computeMvpMatrix(FloatBuffer vertexBuffer, int outputW, int outputH,
                                     ClipTrackRenderer.ScaleType scaleType, Roi drawnRoi) {
        if (drawnRoi == null) {
            drawnRoi = new Roi(0, 0, 1.f, 1.f, 0.f, 1.f);
        }

        float[] matrix = new float[16];

        float frameVertexL = vertexBuffer.get(0);
        float frameVertexR = vertexBuffer.get(2);
        float frameVertexB = vertexBuffer.get(1);
        float frameVertexT = vertexBuffer.get(5);

        float frameW = (frameVertexR - frameVertexL);
        float frameH = (frameVertexT - frameVertexB);

        float frameAsoectRatio = frameW / frameH;

        float roiW = drawnRoi.getWidth() * frameW;
        float roiH = drawnRoi.getHeight() * frameH;

        float roiVertexL = frameVertexL + drawnRoi.getX() * frameW;
        float roiVertexR = roiVertexL + roiW;

        float roiVertexT = frameVertexT - drawnRoi.getY() * frameH;
        float roiVertexB = roiVertexT - roiH;

        float roiAsoectRatio = roiW / roiH;

        float outputAspectRatio = outputW / (float) outputH;
        float l = -1;
        float r = 1;
        float b = -1;
        float t = 1;

        // Any other scale type keeps the window at -1 to 1 on both axes.
        switch (scaleType) {

            // fit the whole region of interest inside the view
            case FIT_CENTER:
                if (outputAspectRatio >= roiAsoectRatio) {
                    float viewW = 1 * roiH * outputAspectRatio;
                    l = (roiVertexR + roiVertexL) / 2 - viewW / 2;
                    r = (roiVertexR + roiVertexL) / 2 + viewW / 2;
                    t = roiVertexT;
                    b = roiVertexB;
                } else {
                    float viewH = 1 * roiW / outputAspectRatio;
                    t = (roiVertexT + roiVertexB) / 2 + viewH / 2;
                    b = (roiVertexT + roiVertexB) / 2 - viewH / 2;
                    l = roiVertexL;
                    r = roiVertexR;
                }
                break;

            // fill the view with the region of interest, cropping what overflows
            case CENTER_CROP:
                if (outputAspectRatio >= roiAsoectRatio) {
                    float viewH = 1 * roiW / outputAspectRatio;
                    t = (roiVertexT + roiVertexB) / 2 + viewH / 2;
                    b = (roiVertexT + roiVertexB) / 2 - viewH / 2;
                    l = roiVertexL;
                    r = roiVertexR;
                } else {
                    float viewW = 1 * roiH * outputAspectRatio;
                    l = (roiVertexR + roiVertexL) / 2 - viewW / 2;
                    r = (roiVertexR + roiVertexL) / 2 + viewW / 2;
                    t = roiVertexT;
                    b = roiVertexB;
                }
                break;

        }

        Matrix.orthoM(matrix, 0, l, r, b, t, 0, 1);
        return matrix;
    }

    /**
     * For 90 or 270 degrees the aspect is inverted so the quad matches the rotated content; a 16:9
     * frame at 90 degrees becomes a 0.5625 quad. The degrees are cast to int before the modulo,
     * and other values leave the aspect unchanged.
     */
    private FloatBuffer createVertexBuffer(int outputW, int outputH, float frameAspectRatio, float unappliedRotationDegreeCW) {
        int degree = (int) unappliedRotationDegreeCW % 360;

        switch (degree) {
            case 90:
            case 270:
                frameAspectRatio = 1 / frameAspectRatio;
        }

        FloatBuffer vertexBuffer = GeometryUtils.createAspectVertexBuffer(frameAspectRatio);
        return vertexBuffer;
    }

    private FloatBuffer createTextureBuffer(int outputW, int outputH, float frameAspectRatio, float unappliedRotationDegreeCW) {
        int degree = (int) unappliedRotationDegreeCW % 360;
        // The texture is turned by 360 minus the clockwise angle, so 90 passes 270 and 0 passes
        // 360.
        FloatBuffer textureBuffer = GeometryUtils.createTransformedTextureBuffer(360 - degree, 1, 1);
        return textureBuffer;
    }

    /**
     * Throws IllegalStateException when no output surface is attached.
     */
    protected void requestRender() {
        if (outputSurface == null) {
            throw new IllegalStateException(String.format("%s requestRender error, not output surface attached", getClass().getSimpleName()));
        }

        this.outputSurface.isPlaying();
    }

    /**
     * Asks the output surface to seek to the given time, and throws when none is attached.
     */
    protected void requestRenderAt(long timestampsUs) {
        if (outputSurface == null) {
            throw new IllegalStateException(String.format("%s requestRender error, not output surface attached", getClass().getSimpleName()));
        }
        this.outputSurface.seekTo(timestampsUs);
    }

    /**
     * The flag changes on the render thread at the start of the next frame rather than at once;
     * redraw additionally requests a render.
     */
    protected void enableWatermark(final boolean enable, boolean redraw) {
        enqueueTask(new RenderTask(RenderTask.TASK_TYPE_COMMON, new Runnable() {
            @Override
            public void run() {
                AppUtils.Logger.debugWithThread(TAG, String.format("enableWatermark, enable %s", enable ? "true" : "false"));
                watermarkEnabled = enable;
            }
        }));

        if (redraw) {
            requestRender();
        }
    }

    /**
     * The current watermark renderer is stopped on the render thread so drawWatermark builds a new
     * one from the new parameters; null parameters hide the watermark.
     */
    protected void updateWatermark(final TextOverlay textParam, boolean redraw) {
        enqueueTask(new RenderTask(RenderTask.TASK_TYPE_COMMON, new Runnable() {
            @Override
            public void run() {
                AppUtils.Logger.debugWithThread(TAG, String.format("updateWatermark, %s", textParam != null ? textParam.text : "null"));

                if (watermarkRenderer != null) {
                    watermarkRenderer.stop();
                    watermarkRenderer = null;
                }

                watermarkParam = textParam;
            }
        }));

        if (redraw) {
            requestRender();
        }
    }

    /**
     * The filter is created inside the task on the render thread. It then replaces the current
     * renderer, which is released first, and is sized to the current view.
     */
    protected void setFilter(final FilterInfo filterInfo, boolean redraw) {

        enqueueTask(new RenderTask(RenderTask.TASK_TYPE_COMMON, new Runnable() {
            @Override
            public void run() {
                AppUtils.Logger.debugWithThread(TAG, String.format("setFilter, %s", filterInfo != null ? filterInfo.getName() : "null"));

                MaskedShaderFilter filter = FilterFactory.createFilter(context, filterInfo, null);

                if (filterRenderer != null) {
                    filterRenderer.release();
                    filterRenderer = null;
                }

                filterRenderer = filter;
                filterRenderer.setEnabled(true);
                filterRenderer.setSize(viewWidth, viewHeight);
            }
        }));

        if (redraw) {
            requestRender();
        }
    }


    /**
     * Converts overlay parameters into text attributes with an unbounded time range, a fixed
     * background and border colour, no border and a padding of 10.
     */
    private MTextAttr toTextAttr(TextOverlay textParam) {
        MTextAttr textAttr = new MTextAttr();
        textAttr.startTime = 0;
        textAttr.endTime = Float.MAX_VALUE;
        textAttr.snapshotTime = 0;
        textAttr.zPos = 0;
        textAttr.backgroundColor = "00000000";
        textAttr.borderColor = "00000000";
        // Colours become eight lowercase hex digits, as parseColor needs: 0xFF00FF00 gives
        // "ff00ff00", 0x00FF0000 gives "00ff0000", and -1 gives "ffffffff".
        textAttr.textColor = String.format("%08x", textParam.color);
        textAttr.shadowColor = String.format("%08x", textParam.outlineColor);
        textAttr.borderSize = 0;
        textAttr.shadowRadius = textParam.rotation;
        textAttr.shadowDx = textParam.scaleX;
        textAttr.shadowDy = textParam.scaleY;
        textAttr.textPaddingSize = 10;
        textAttr.textSize = textParam.textSize;

        textAttr.boundingBox = null;
        textAttr.callback = textParam.alignment;
        textAttr.typeface = textParam.typeface;

        return textAttr;
    }
}
