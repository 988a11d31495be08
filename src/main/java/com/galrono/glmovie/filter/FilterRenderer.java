/*
 * Renders one external OES texture onto a four-vertex triangle strip transformed by an MVP matrix,
 * with a program built on the first enabled draw. Other threads queue GL work through runOnDraw.
 * draw makes the program current and then drains that queue, so queued uniform writes target this
 * program. Subclasses hook in at onInitialized, after the program is current, and at
 * onDrawArraysPre, after unit 0 holds the frame and just before the draw call. release deletes the
 * program and drops queued tasks, and the next draw rebuilds it.
 */
package com.galrono.glmovie.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.galrono.glmovie.gl.GlUtils;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Draws one external (SurfaceTexture) texture as a quad with an MVP matrix. Without a fragment
 * shader of its own it copies the frame as it is; filters pass theirs. The program is built on
 * the GL thread at the first draw; everything that touches GL runs there.
 */
public class FilterRenderer {

    /**
     * Positions and texture coordinates arrive as 2 floats per vertex; a fragment shader paired
     * with this vertex shader reads the varying textureCoordinate.
     */
    public static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = uMVPMatrix * position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    public static final String NO_FILTER_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    private final String fragmentShader;
    /**
     * Pending GL tasks, guarded by the list's own monitor; filled from any thread and drained in
     * order on the GL thread.
     */
    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();

    private int program;
    private int attribPosition;
    private int attribTextureCoordinate;
    private int uniformTexture;
    private int uniformMvpMatrix;
    private boolean initialized = false;
    /**
     * Starts false, so draw does nothing until setEnabled(true).
     */
    private boolean enabled = false;
    private int width;
    private int height;

    public FilterRenderer() {
        this(NO_FILTER_FRAGMENT_SHADER);
    }

    protected FilterRenderer(String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }

    /** Builds the program; runs on the GL thread. */
    public void onInit() {
        program = GlUtils.createProgram(VERTEX_SHADER, fragmentShader);
        attribPosition = GLES20.glGetAttribLocation(program, "position");
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture");
        uniformMvpMatrix = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        initialized = true;
    }

    /** Called once the program is built and in use. */
    public void onInitialized() {
    }

    private void ensureInitialized() {
        if (!initialized) {
            onInit();
            GLES20.glUseProgram(program);
            onInitialized();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getProgram() {
        return program;
    }

    public void draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, float[] mvpMatrix) {
        if (!enabled) {
            return;
        }
        ensureInitialized();
        // Called on every draw, not only after the build, because another program may have been
        // made current since the last draw.
        GLES20.glUseProgram(program);
        // Tasks run after glUseProgram so their glUniform calls apply to this program; a task
        // queued before the first draw runs right after the build.
        runPendingOnDrawTasks();

        // Buffers are rewound because glVertexAttribPointer reads from the buffer's current
        // position.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);
        GLES20.glUniformMatrix4fv(uniformMvpMatrix, 1, false, mvpMatrix, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // The sampler reads unit 0; extra textures go on units 3 to 5 through TextureSlot.
        GLES20.glUniform1i(uniformTexture, 0);
        onDrawArraysPre();

        // Four vertices as a strip make the two triangles of the quad, so each buffer must hold at
        // least 8 floats.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GlUtils.checkGlError("FilterRenderer.draw");
    }

    /** Binds extra textures before the quad is drawn. */
    protected void onDrawArraysPre() {
    }

    /** Frees the program; must run on the GL thread that built it. */
    public void release() {
        if (initialized) {
            GLES20.glDeleteProgram(program);
            initialized = false;
        }
        synchronized (runOnDraw) {
            // Queued tasks are dropped, so a setFloat or setTexture made before release never
            // runs.
            runOnDraw.clear();
        }
    }

    /** Queues GL work (uniforms, textures) for the next draw, on the GL thread. */
    protected void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    private void runPendingOnDrawTasks() {
        synchronized (runOnDraw) {
            // The lock is held while tasks run, so a runOnDraw call from another thread waits
            // until the queue is drained.
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
    }
}
