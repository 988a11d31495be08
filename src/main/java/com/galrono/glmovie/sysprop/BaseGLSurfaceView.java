/*
 * Wraps GLSurfaceView so callers supply a GLRenderer, which setRenderer adapts to the platform
 * Renderer by forwarding the three callbacks. pause first queues the renderer's release onto the
 * GL thread and then pauses the view; resume resumes it. The preview methods are aliases of these
 * two.
 */
package com.galrono.glmovie.sysprop;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GL surface view: a GLSurfaceView whose renderer can tell whether it drew a frame
 * and is told when its GL objects are gone (pause, surface lost). With render mode 0 (when
 * dirty) it draws only when requestFrame() asks.
 */
public class BaseGLSurfaceView extends GLSurfaceView {

    public interface GLRenderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        /** Returns true when a frame was drawn. */
        boolean onDrawFrame(GL10 gl);

        /** The GL context goes away: drop the GL objects. */
        void release();
    }

    private GLRenderer renderer;

    public BaseGLSurfaceView(Context context) {
        super(context);
    }

    public BaseGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * GLSurfaceView allows setRenderer only once per view, and setConfigChooser must be called
     * before it.
     */
    public void setRenderer(final GLRenderer renderer) {
        this.renderer = renderer;
        super.setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.onSurfaceCreated(gl, config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                renderer.onSurfaceChanged(gl, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                renderer.onDrawFrame(gl);
            }
        });
    }

    /**
     * Sizes are bits per channel for red, green, blue and alpha, then the depth and stencil buffer
     * sizes.
     */
    public void setConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        setEGLConfigChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize);
    }

    public void requestFrame() {
        requestRender();
    }

    public void resume() {
        onResume();
    }

    /** The renderer releases its GL objects on the GL thread before the context goes. */
    public void pause() {
        if (renderer != null) {
            // Captured in a final local, so the queued task releases the renderer that was set
            // when pause was called.
            final GLRenderer r = renderer;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    r.release();
                }
            });
        }
        // Queued before onPause, so the GL thread takes the release task ahead of the pause
        // request.
        onPause();
    }

    public void resumePreview() {
        resume();
    }

    public void pausePreview() {
        pause();
    }
}
