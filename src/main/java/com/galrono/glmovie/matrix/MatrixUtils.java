package com.galrono.glmovie.matrix;

import android.opengl.Matrix;

/**
 * Helpers for handling matrices.
 */
public abstract class MatrixUtils {

    /**
     * Provides the identity matrix.
     *
     * @return the identity matrix.
     */
    public static float[] identityMatrix() {
        // 16 floats hold one 4x4 matrix. A new array is returned on each call, so callers may
        // modify it.
        float[] matIdentity =
                new float[16];
        Matrix.setIdentityM(matIdentity, 0);
        return matIdentity;
    }

}
