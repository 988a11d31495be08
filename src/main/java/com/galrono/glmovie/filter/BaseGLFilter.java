/*
 * Extends the quad renderer with a per-filter fragment shader, float uniforms and up to three
 * extra 2D textures. Callers on any thread queue work through runOnDraw, and the queued tasks run
 * inside draw after this program is in use, so uniform writes and texture uploads reach this
 * program. The slot-to-texture map is touched only by those tasks, onDrawArraysPre and release,
 * all on the GL thread. onDrawArraysPre rebinds every stored texture on each draw.
 */
package com.galrono.glmovie.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.galrono.common.util.AppUtils;
import com.galrono.glmovie.gl.GlUtils;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * A FilterRenderer with its own fragment shader, float uniforms and extra textures (masks) in the
 * texture slots. Uniform and texture changes are queued and applied on the GL thread at the next
 * draw.
 */
public class BaseGLFilter extends FilterRenderer {

    /**
     * Texture id per slot; an EnumMap, so binding order always follows TEXTURE3, TEXTURE4,
     * TEXTURE5.
     */
    private final Map<TextureSlot, Integer> textures = new EnumMap<>(TextureSlot.class);

    public BaseGLFilter(String fragmentShader) {
        super(fragmentShader);
    }

    /**
     * location must come from this filter's program, for example
     * glGetUniformLocation(getProgram(), ...) once the program is built; the write waits for the
     * next draw.
     */
    public void setFloat(final int location, final float value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, value);
            }
        });
    }

    /**
     * The bitmap is uploaded on the GL thread; a null bitmap frees the slot.
     */
    public void setTexture(final Bitmap bitmap, final TextureSlot slot) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // The old texture is deleted before the new upload, so setting the same slot twice
                // keeps only the newest texture.
                Integer old = textures.remove(slot);
                if (old != null) {
                    GLES20.glDeleteTextures(1, new int[]{old}, 0);
                }
                if (bitmap != null) {
                    GLES20.glActiveTexture(slot.getGlTexture());
                    textures.put(slot, GlUtils.loadTexture(bitmap, -1, false));
                }
            }
        });
    }

    @Override
    protected void onDrawArraysPre() {
        for (Map.Entry<TextureSlot, Integer> entry : textures.entrySet()) {
            TextureSlot slot = entry.getKey();
            GLES20.glActiveTexture(slot.getGlTexture());
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, entry.getValue());
            GLES20.glUniform1i(GLES20.glGetUniformLocation(getProgram(), slot.getUniformName()), slot.getUnit());
        }
        // Leaves unit 0 active again, so the unbind of the external texture at the end of draw
        // acts on the frame's unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    public void release() {
        for (Integer textureId : textures.values()) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        textures.clear();
        super.release();
    }

    /**
     * Reads a shader source from the assets; a missing file gives an empty source.
     */
    public static String loadShaderSource(String assetPath, Context context) {
        try {
            return AppUtils.readAssetAsString(context, assetPath);
        } catch (IOException e) {
            AppUtils.Logger.errorThrowable("BaseGLFilter", "loadShaderSource " + assetPath, e);
            return "";
        }
    }
}
