/*
 * Builds direct, native-order float buffers for OpenGL from a full-screen quad and its texture
 * coordinates, optionally scaled, rotated or flipped with an android.graphics.Matrix. Each factory
 * copies the base array, so the shared arrays never change, maps the copy as x,y pairs, and
 * returns a buffer rewound to position 0.
 */
package com.galrono.glmovie.gl;

import android.graphics.Matrix;

import com.galrono.common.util.AppUtils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GeometryUtils
 * Convert array to buffer
 */
public class GeometryUtils {

    /* vertex coords */
    public final static float VERTEX_COORDS[] = { -1, -1, 1, -1, -1, 1,
            1, 1 };

    /**
     * One u,v pair per vertex of VERTEX_COORDS, in the same order, with v inverted: vertices at
     * y=-1 get v=1 and those at y=1 get v=0.
     */
    public final static float TEXTURE_COORDS[] = { 0, 1, 1, 1, 0, 0, 1,
            0 };

    /**
     * Converts a float array to a float buffer
     */
    public static FloatBuffer toFloatBuffer(float[] floatArray) {
        // Four bytes per float; the buffer is direct and in native byte order so GL can read it
        // from native memory.
        final int Float_Size_In_Byte = 4;
        FloatBuffer floatBuffer = ByteBuffer
                .allocateDirect(floatArray.length * Float_Size_In_Byte)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinding to 0 lets GL start reading at the first value.
        floatBuffer.put(floatArray).position(0);
        return floatBuffer;
    }

    public static FloatBuffer createAspectVertexBuffer(float aspectRatio) {
        final int Float_Size_In_Byte = 4;
        float[] floatArray = new float[VERTEX_COORDS.length];
        System.arraycopy(VERTEX_COORDS, 0, floatArray, 0, VERTEX_COORDS.length);

        Matrix matrix = new Matrix();
        // Scales x only, about the origin; an aspectRatio of 0.5 turns x values -1 and 1 into -0.5
        // and 0.5, narrowing the quad.
        matrix.setScale(1 * aspectRatio, 1, 0, 0);
        matrix.mapPoints(floatArray);

        FloatBuffer floatBuffer = ByteBuffer
                .allocateDirect(VERTEX_COORDS.length * Float_Size_In_Byte)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        floatBuffer.put(floatArray).position(0);
        return floatBuffer;
    }

    public static FloatBuffer createTransformedTextureBuffer(float preRotateCCW,
                                                             float scaleX, float scaleY) {
        final int Float_Size_In_Byte = 4;

        float[] floatArray = new float[TEXTURE_COORDS.length];
        System.arraycopy(TEXTURE_COORDS, 0, floatArray, 0, TEXTURE_COORDS.length);

        Matrix matrix = new Matrix();
        // Rotates around the texture center and then scales around the center too; scale 2 sends
        // corner (0,1) to (-0.5,1.5).
        matrix.setRotate(preRotateCCW, 0.5f, 0.5f);
        matrix.postScale(scaleX, scaleY, 0.5f, 0.5f);
        matrix.mapPoints(floatArray);

        FloatBuffer floatBuffer = ByteBuffer
                .allocateDirect(TEXTURE_COORDS.length * Float_Size_In_Byte)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        floatBuffer.put(floatArray).position(0);
        return floatBuffer;
    }

    public static FloatBuffer createFlippedTextureBuffer(boolean flipX,
			boolean flipY) {
		final int Float_Size_In_Byte = 4;

		float[] floatArray = new float[TEXTURE_COORDS.length];
		System.arraycopy(TEXTURE_COORDS, 0, floatArray, 0,
				TEXTURE_COORDS.length);

		Matrix matrix = new Matrix();
		// A -1 scale about 0.5 maps a coordinate c to 1 - c, so flipX swaps u values 0 and 1.
		matrix.setScale(flipX?-1:1, flipY?-1:1, 0.5f, 0.5f);
		matrix.mapPoints(floatArray);

		FloatBuffer floatBuffer = ByteBuffer
				.allocateDirect(TEXTURE_COORDS.length * Float_Size_In_Byte)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		floatBuffer.put(floatArray).position(0);
		return floatBuffer;
	}
    /**
     * Prints the buffer as x,y pairs using absolute get, so its position does not move; an odd
     * capacity makes the last get(i+1) throw.
     */
    public static void logFloatBuffer(String logTag, String msg, FloatBuffer fb) {
        String str = "";
        for (int i=0; i<fb.capacity(); i+=2) {
            str += String.format("(%f %f) ", fb.get(i), fb.get(i+1));
        }
        Logger.info(logTag,  msg + ": " + str);
    }
}
