/*
 * Maps each extra-texture slot to its GL unit constant, its unit index and the sampler uniform the
 * shader must declare; BaseGLFilter uses all three when binding.
 */
package com.galrono.glmovie.filter;

import android.opengl.GLES20;

/**
 * Texture units a filter may bind extra images to; unit 0 holds the frame.
 */
public enum TextureSlot {
    /**
     * glTexture is always GL_TEXTURE0 plus unit, for example GL_TEXTURE3 with 3, so the activated
     * unit and the sampler uniform name the same unit.
     */
    TEXTURE3(GLES20.GL_TEXTURE3, 3, "inputImageTexture3"),
    TEXTURE4(GLES20.GL_TEXTURE4, 4, "inputImageTexture4"),
    TEXTURE5(GLES20.GL_TEXTURE5, 5, "inputImageTexture5");

    private final int glTexture;
    private final int unit;
    private final String uniformName;

    TextureSlot(int glTexture, int unit, String uniformName) {
        this.glTexture = glTexture;
        this.unit = unit;
        this.uniformName = uniformName;
    }

    public int getGlTexture() {
        return glTexture;
    }

    public int getUnit() {
        return unit;
    }

    public String getUniformName() {
        return uniformName;
    }
}
