/*
 * Draws a string as a textured rectangle into a given framebuffer while the playback time falls in
 * the filter's [start, end) window. onStart builds a pass-through shader program. The first draw
 * after that, or after setSize or release cleared the texture, renders the text with Canvas into
 * an ARGB bitmap and uploads it as a texture. The rectangle's corners are computed once from the
 * reference background quad and the bitmap size, cached in vertexArray, and cleared whenever the
 * size or the bitmap changes. Every GL call here needs a current GL context on the calling thread.
 */
package com.galrono.glmovie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.galrono.common.util.AppUtils.Logger;
import com.galrono.glmovie.gl.GeometryUtils;
import com.galrono.glmovie.gl.GlUtils;
import com.galrono.glmovie.matrix.MatrixUtils;
import com.galrono.glmovie.modle.MTextAttr;
import com.galrono.pixgram.PGApp;

import java.nio.FloatBuffer;

public class TextOverlayFilter extends TimedFilter {
    private static final String TAG = TextOverlayFilter.class.getSimpleName();

    /**
     * Positions pass through uMVPMatrix and texture coordinates pass through unchanged; the
     * fragment shader only samples the text texture.
     */
    private final String vertexShader =
            "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    " \n" +
                    "varying vec2 textureCoordinate;\n" +
                    " \n" +
                    "uniform mat4 uMVPMatrix; \n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = uMVPMatrix*position;\n" +
                    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "}";

    private final String fragmentShader =
            "precision mediump float;\n" +
                    "varying highp vec2 textureCoordinate;\n" +
                    " \n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}";

    private int program;
    private int glPosition;
    private int glTexCoord;
    private int glTexture;
    private int glMvpMatrix;

    private long snapshotMillis = 0;

    private int textureWidth = 0;
    private int textureHeight = 0;
    /**
     * -1 means no texture is uploaded; release tests it before deleting, and draw tests it to
     * decide whether to render and upload the text.
     */
    private int textureId = -1;

    private MTextAttr textAttr;
    private volatile String text;
    /**
     * Cached corners as four x,y pairs in the order bottom-left, bottom-right, top-left,
     * top-right; null forces a recompute on the next getVertexBuffer call.
     */
    private float[] vertexArray = null;
    private boolean pending = false;

    public TextOverlayFilter(long startMillis, long endMillis,
                             String text,
                             MTextAttr textAttr,
                             long millis) {
        super(startMillis, endMillis);
        this.textAttr = textAttr;
        this.text = text;
        this.snapshotMillis = millis;
    }

    @Override
    protected void onStart() {
        // Location lookups depend on the attribute and uniform names in the shader strings above,
        // so renaming one side breaks the other.
        program = GlUtils.createProgram(vertexShader, fragmentShader);
        glPosition = GLES20.glGetAttribLocation(program, "position");
        glTexCoord = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        glTexture = GLES20.glGetUniformLocation(program, "inputImageTexture");
        glMvpMatrix = GLES20.glGetUniformLocation(program, "uMVPMatrix");

        // Important to set program!!!
        GLES20.glUseProgram(program);

        // Set MVP to identity matrix
        GLES20.glUniformMatrix4fv(glMvpMatrix, 1, false, MatrixUtils.identityMatrix(), 0);
    }

    @Override
    protected void onStop() {
        // The base stop() calls this only while running and then clears the flag, so program and
        // texture are freed once per started run.
        GLES20.glDeleteProgram(program);
        release();
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // need to reset size
        release();
        // The quad size depends on the output size through textWidth and textHeight, so the cached
        // corners are dropped; release also deletes the texture so the next draw re-renders the
        // text at the new scale factor.
        vertexArray = null;
    }

    @Override
    public void release() {
        Logger.debugWithThread(TAG, String.format("releaseTexture %s", text));
        // onStop and setSize both call this, so the check keeps a texture id from being deleted
        // twice.
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, (new int[]{textureId}), 0);
            textureId = -1;
        }
        super.release();
    }

    public void draw(long timeMillis, int glFrameBufferId, boolean drawOnBackground, FloatBuffer refBgVertexBuffer, float[] mvpMatrix) {
        // Half-open window, e.g. a filter spanning 1000 to 3000 draws at 1000 and 2999 but not at
        // 3000.
        if (timeMillis >= getStartMillis() && timeMillis < getEndMillis()) {
            FloatBuffer texture_buffer;
            FloatBuffer vertex_buffer;

            // The uniform and attribute calls below apply to whichever program is current, so this
            // program is made current each frame.
            GLES20.glUseProgram(program);

            Logger.debug(TAG, String.format("onDraw time: %d, fbo %d, @ %d %s",
                    timeMillis, glFrameBufferId, hashCode(), text));

            // run pending tasks
            runPendingTasks();

            // Lazily renders and uploads on the first draw after start, setSize or release; if
            // that fails, textureId stays -1 and the next draw tries again.
            if (textureId == -1) {
                Logger.info(TAG, "No texture loaded");
                uploadText();
            }

            vertex_buffer = refBgVertexBuffer;
            // Without a reference quad, a default quad of aspect 1.0 serves as the background
            // extent.
            if (vertex_buffer == null) {
                // default vertex_buffer
                vertex_buffer = GeometryUtils.createAspectVertexBuffer(2 / 2f);
            }

            // Corners are computed only once from this buffer; later calls reuse the cached
            // vertexArray even when a different reference buffer is passed.
            vertex_buffer = getVertexBuffer(vertex_buffer);

            texture_buffer = getTextureBuffer();

            GeometryUtils.logFloatBuffer(TAG, "vertex buffer", vertex_buffer);
            GeometryUtils.logFloatBuffer(TAG, "uv buffer", texture_buffer);

            // frame buffer
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, glFrameBufferId);

            // vertext buffer
            vertex_buffer.position(0);
            GLES20.glEnableVertexAttribArray(glPosition);
            // Three floats per vertex because getVertexBuffer appends zPos to each x,y pair.
            GLES20.glVertexAttribPointer(glPosition, 3, GLES20.GL_FLOAT, false, 0, vertex_buffer);
            // When null, the shader keeps the last matrix set on this program: the identity from
            // onStart or the matrix of an earlier draw.
            if (mvpMatrix != null) {
                GLES20.glUniformMatrix4fv(glMvpMatrix, 1, false, mvpMatrix, 0);
            }

            // texture coordinate buffer
            texture_buffer.position(0); // Need to rewind
            GLES20.glEnableVertexAttribArray(glTexCoord);
            GLES20.glVertexAttribPointer(glTexCoord, 2, GLES20.GL_FLOAT, false, 0, texture_buffer);

            if (textureId != -1) {
                // Activate texture unit 0
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                // Assign 0 to sampler, since we only have one texture
                GLES20.glUniform1i(glTexture, 0);
            }

            // For alpha blending
            GLES20.glEnable(GLES20.GL_BLEND);
            // Source color is added unscaled and the destination is scaled by one minus source
            // alpha, which treats the text texture as already multiplied by alpha; alpha combines
            // the same way.
            GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // Draw four vertices (GL_TRIANGLE_STRIP)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            // Done
            GLES20.glDisableVertexAttribArray(glPosition);
            GLES20.glDisableVertexAttribArray(glTexCoord);
            // Texture, framebuffer and blending are reset so the next pass does not inherit this
            // quad's state.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            // Release fbo and others
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    private void uploadText() {
        try {
            // Renders at the current output size; any exception, including one from an invalid
            // bitmap size or null text, is logged and leaves textureId at -1.
            Bitmap bmp = renderTextBitmap(getWidth(), getHeight());
            setBitmap(bmp, getWidth(), getHeight());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, e.getMessage());
        }
    }

    protected void setBitmap(Bitmap bitmap, int outputW, int outputH) {
        // Only the first bitmap after a release is accepted; its size feeds computeVertices, so
        // the cached corners are cleared.
        if (textureId == -1) {
            textureWidth = bitmap.getWidth();
            textureHeight = bitmap.getHeight();
            vertexArray = null;
            uploadTexture(bitmap, outputW, outputH);
        }
    }

    protected void uploadTexture(Bitmap bitmap, int outputW, int outputH) {
        // Uploads only when no texture exists; otherwise the existing texture is kept and only a
        // debug line is logged.
        if (textureId == -1) {
            long ts = System.currentTimeMillis();
            textureId = GlUtils.loadTexture(bitmap, textureId, false);
            Logger.info(TAG, String.format("loadTexture: %d ms", System.currentTimeMillis() - ts));
        } else {
            Logger.debug(TAG, "texture has been uploaded");
        }
    }

    /**
     * Reads the reference quad as x,y pairs: index 0 is left, 2 right, 1 bottom and 5 top, so the
     * buffer must hold at least six floats in that layout.
     */
    private float[] computeVertices(FloatBuffer refBgVertexBuffer) {
        float bLeft = refBgVertexBuffer.get(0);
        float bRight = refBgVertexBuffer.get(2);
        float bTop = refBgVertexBuffer.get(5);
        float bBottom = refBgVertexBuffer.get(1);

        float refBgWidth = bRight - bLeft;
        float refBgHeight = bTop - bBottom;
        float refBgCenterX = (bRight + bLeft) / 2;
        float refBgCenterY = (bTop + bBottom) / 2;

        float[] outVertexArray = new float[8];

        // Bitmap pixels become reference-quad units by the ratio of the quad's span to the output
        // size, e.g. a 270-pixel bitmap over a 2.0-wide quad at width 1080 gives 270 * 2 / 1080 =
        // 0.5.
        float textWidth = textureWidth * refBgWidth / getWidth();
        float textHeight = textureHeight * refBgHeight / getHeight();

        // With a callback the text is placed by anchor; otherwise it is centered on the center of
        // boundingBox.
        if (textAttr.callback != null) {
            // set vertices
            float left = 0;
            float top = 0;
            float bottom = 0;
            float right = 0;

            // Padding is given in pixels at the 1080 reference and mapped into quad units, e.g. 20
            // at 1920x1080 over a 2.0-wide quad gives 20 * 2 * 1.0 / 1920 ≈ 0.021.
            float paddingX = textAttr.textPaddingSize * refBgWidth * GlMovieSetup.scaleFactor(getWidth(), getHeight()) / getWidth();
            float paddingY = textAttr.textPaddingSize * refBgHeight * GlMovieSetup.scaleFactor(getWidth(), getHeight()) / getHeight();

            switch (textAttr.callback) {
                case CENTER:
                    left = refBgCenterX - textWidth / 2;
                    right = refBgCenterX + textWidth / 2;
                    top = refBgCenterY + textHeight / 2;
                    bottom = refBgCenterY - textHeight / 2;
                    break;
                // The right and bottom edges sit inside the background by the padding, and the
                // quad grows left and up by the text size.
                case BOTTOM_RIGHT:
                    right = bRight - paddingX;
                    left = right - textWidth;
                    bottom = bBottom + paddingY;
                    top = bottom + textHeight;
                    break;
                // Any other anchor leaves all four corners at 0, so the quad has no area.
                default:
                    break;
            }

            // Bottom-left, bottom-right, top-left, top-right is the order GL_TRIANGLE_STRIP needs
            // to cover the rectangle with two triangles.
            outVertexArray[0] = left;
            outVertexArray[1] = bottom;
            outVertexArray[2] = right;
            outVertexArray[3] = bottom;
            outVertexArray[4] = left;
            outVertexArray[5] = top;
            outVertexArray[6] = right;
            outVertexArray[7] = top;
        } else {
            float boxRefCenterX = 0;
            float boxRefCenterY = 0;
            float boxCenterX = (textAttr.boundingBox[2] + textAttr.boundingBox[0]) / 2;
            float boxCenterY = (textAttr.boundingBox[5] + textAttr.boundingBox[1]) / 2;

            // Maps the box center from a space centered on 0 with half-extent 1 onto the
            // background quad, e.g. a box center x of 0.5 on a quad from -0.8 to 0.8 gives 0.5 *
            // 0.8 + 0 = 0.4.
            float scaleX = refBgWidth / 2f;
            float scaleY = refBgHeight / 2f;

            float offsetX = refBgCenterX - boxRefCenterX;
            float offsetY = refBgCenterY - boxRefCenterY;

            float centerVertexX = boxCenterX * scaleX + offsetX;
            float centerVertexY = boxCenterY * scaleY + offsetY;


            // The quad keeps the bitmap's size and is only centered on the box; the box's own
            // width and height are not used.
            outVertexArray[0] = centerVertexX - textWidth / 2.0f;
            outVertexArray[1] = centerVertexY - textHeight / 2.0f;
            outVertexArray[2] = textWidth / 2.0f + centerVertexX;
            outVertexArray[3] = centerVertexY - textHeight / 2.0f;
            outVertexArray[4] = centerVertexX - textWidth / 2.0f;
            outVertexArray[5] = textHeight / 2.0f + centerVertexY;
            outVertexArray[6] = textWidth / 2.0f + centerVertexX;
            outVertexArray[7] = textHeight / 2.0f + centerVertexY;
        }

        return outVertexArray;
    }

    public FloatBuffer getVertexBuffer(FloatBuffer refBgVertexBuffer) {
        if (vertexArray == null) {
            vertexArray = computeVertices(refBgVertexBuffer);
        }

        float[] p = vertexArray;
        if (p == null) {
            p = textAttr.boundingBox;
        }

        // Appends zPos as the third coordinate of each corner, giving the 12 floats that draw
        // reads three at a time.
        float vertexArray3D[] = {
                p[0], p[1], textAttr.zPos,
                p[2], p[3], textAttr.zPos,
                p[4], p[5], textAttr.zPos,
                p[6], p[7], textAttr.zPos
        };

        return GeometryUtils.toFloatBuffer(vertexArray3D);
    }

    private FloatBuffer getTextureBuffer() {
        return GeometryUtils.createFlippedTextureBuffer(false, false);
    }

    /**
     * Every pixel value is scaled by scaleFactor so text keeps its proportion across output sizes,
     * e.g. textSize 60 at 1280x720 becomes 60 * 0.667 = 40.
     */
    private Bitmap renderTextBitmap(int outputW, int outputH) {
        long ts = System.currentTimeMillis();
        Paint textPaint = new Paint();

        // Loads the typeface through the application instance when textAttr holds none.
        textPaint.setTypeface(textAttr.typeface != null ? textAttr.typeface : textAttr.loadTypeface(PGApp.getInstance()));
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textAttr.getTextColor());
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        textPaint.setTextSize(textAttr.textSize * GlMovieSetup.scaleFactor(outputW, outputH));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(textAttr.shadowRadius * GlMovieSetup.scaleFactor(outputW, outputH),
                textAttr.shadowDx * GlMovieSetup.scaleFactor(outputW, outputH),
                textAttr.shadowDy * GlMovieSetup.scaleFactor(outputW, outputH),
                textAttr.getShadowColor());


        Rect textBoundingRect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBoundingRect);

        float padding = textAttr.textPaddingSize * GlMovieSetup.scaleFactor(outputW, outputH);

        // The bitmap is the measured ink bounds plus padding on both sides, e.g. bounds 300x60
        // with padding 10 gives 320x80; empty text with zero padding yields a zero size that
        // createBitmap rejects, and shadow extent is not added, so a shadow past the padding is
        // cut off.
        int textBitampW = (int)(Math.abs(textBoundingRect.width()) + 2 * padding);
        int textBitmapH = (int)(Math.abs(textBoundingRect.height()) + 2 * padding);

        Bitmap textBitmap = Bitmap.createBitmap(textBitampW, textBitmapH, Bitmap.Config.ARGB_8888);
        // The background color fills the whole bitmap, padding included, before the border and
        // text are drawn on top.
        textBitmap.eraseColor(textAttr.getBackgroundColor());
        Canvas canvas = new Canvas(textBitmap);

        if (textAttr.borderSize > 0) {
            Paint borderPaint = new Paint();
            borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setColor(textAttr.getBorderColor());
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(textAttr.borderSize * GlMovieSetup.scaleFactor(outputW, outputH));
            borderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            // The stroke is centered on the bitmap edges, so only the inner half of its width
            // lands inside the bitmap.
            Rect r = new Rect(0, 0, textBitampW, textBitmapH);
            canvas.drawRect(r, borderPaint);
        }

        int xPos = (canvas.getWidth() / 2);
        // Center alignment puts xPos at the string's middle, and the baseline shift centers the
        // ascent-to-descent span, e.g. height 80, ascent -40 and descent 10 give 40 - (-30 / 2) =
        // 55.
        int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));

        canvas.drawText(text, xPos, yPos, textPaint);

        Logger.info(TAG, String.format("create text bitmap: %d ms, size %d %d", System.currentTimeMillis() - ts, textBitmap.getWidth(), textBitmap.getHeight()));

        return textBitmap;
    }
}
