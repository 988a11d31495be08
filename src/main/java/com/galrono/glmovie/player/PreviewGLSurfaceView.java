/*
 * On-screen GL surface for previewing the slideshow. It sets up a GLES 2.0 RGBA 8888 surface and
 * keeps its size at a chosen width-to-height ratio. It wraps the player's GlRenderer in a
 * GLRenderer adapter that draws only on request. The player sets the renderer once, then calls
 * isPlaying to request each frame; seekTo always throws.
 */
package com.galrono.glmovie.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.sysprop.BaseGLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PreviewGLSurfaceView extends BaseGLSurfaceView implements SlideshowPlayer.SlideshowView {

    private static final String TAG = PreviewGLSurfaceView.class.getSimpleName();

    /**
     * Width divided by height; 0 turns off ratio fitting, and the parent's measure specs are then
     * used unchanged.
     */
    private float ratio = 1f;

    private GLRenderer rendererAdapter = null;

    public PreviewGLSurfaceView(Context context) {
        super(context);
        configureSurface();
    }

    public PreviewGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureSurface();
    }

    /**
     * Both constructors call this, so every instance gets the same GL version, config and pixel
     * format.
     */
    private void configureSurface() {
        setEGLContextClientVersion(2); // select GLES 2.0
        setConfigChooser(8, 8, 8, 8, 16, 0); // RGBA 8888, 16-bit depth, no stencil

        SurfaceHolder holder = getHolder();
        // Matches the surface format to the 8-bit RGBA config chosen above.
        holder.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);

        AppUtils.Logger.debugWithThread(TAG, "surfaceDestroyed");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratio != 0f) {
            int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
            int w, h;
            // Fits the largest rectangle of this ratio inside the offered size. With ratio 16/9
            // and 1080×1920, 1080/1.78 ≈ 608 < 1920, giving 1080×608. With 1920×1000, 1920/1.78 =
            // 1080 ≥ 1000, giving 1778×1000.
            if (viewWidth / ratio < viewHeight) {
                w = viewWidth;
                h = Math.round(viewWidth / ratio);
            } else {
                h = viewHeight;
                w = Math.round(viewHeight * ratio);
            }
            // EXACTLY makes super.onMeasure adopt these sizes instead of the parent's constraints.
            int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        // Starts a new measure pass so the new ratio takes effect.
        requestLayout();
    }

    // ---- SlideshowView IMPLEMENTATIONS ----

    @Override
    public void isPlaying() {
        // Asks for one more frame; in request-only render mode nothing is drawn without such a
        // call.
        requestFrame();
    }

    @Override
    public void seekTo(long timestampUs) {
        // This view renders only on request via isPlaying. Synchronous rendering for a given
        // timestamp always throws.
        throw new UnsupportedOperationException(String.format(
                "%s blockingRequestRender is not supported", getClass()
                        .getSimpleName()));
    }

    @Override
    public void setSlideshowRenderer(final SlideshowPlayer.GlRenderer renderer) {
        // Allows only one renderer per view; a second call throws instead of replacing the
        // adapter.
        if(rendererAdapter!=null) throw new IllegalStateException(String.format("%s set render twice", TAG));

        // Forwards each GL callback to the player's renderer; onDrawFrame returns the result of
        // drawFrame.
        rendererAdapter = new GLRenderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.onSurfaceCreated(gl, config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                renderer.onSurfaceChanged(gl, width, height);
            }

            @Override
            public void release() {
                renderer.release();
            }

            @Override
            public boolean onDrawFrame(GL10 gl) {
                return renderer.drawFrame(gl);
            }
        };

        setRenderer(rendererAdapter);

        // render only when a frame is requested
        setRenderMode(0);
    }

    /**
     * Exposes this instance as a plain View.
     */
    public View getView() {
        return this;
    }

}
