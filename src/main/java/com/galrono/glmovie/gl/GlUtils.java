/*
 * Wraps GLES20 calls that upload bitmaps into 2D textures, compile shaders and link programs, and
 * reports GL problems to both the app log and Crashlytics. Every call needs a current GL context
 * on the calling thread. Shader and program setup signal failure by logging and then returning 0,
 * which GL never uses as an object name.
 */
package com.galrono.glmovie.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.galrono.common.util.AppUtils.Logger;

/**
 * GlUtils
 */
public class GlUtils {

    private static final String logTag = GlUtils.class.getSimpleName();

    /**
     * A usedTexId of -1 creates a new texture with linear filtering and the given wrap mode and
     * uploads the bitmap at its own size. Any other id is rebound and overwritten from (0,0) with
     * texSubImage2D, which keeps that texture's size and parameters, so the bitmap must fit inside
     * it. The texture id is returned in both cases.
     */
    public static int loadTexture(Bitmap img, int usedTexId, boolean recycle, int textureWrapParameter) {
        int textures[] = new int[1];

        if (usedTexId == -1) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            // GL_LINEAR: Linear filtering
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_S, textureWrapParameter);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_T, textureWrapParameter);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, img, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTexId);
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, img);
            textures[0] = usedTexId;
        }

        // The bitmap is recycled only after the upload above has copied its pixels; the caller
        // must not use it afterwards.
        if (recycle) {
            img.recycle();
        }

        return textures[0];
    }

    /**
     * Same as above with clamp-to-edge wrapping, so sampling past an edge repeats the edge pixels
     * instead of tiling.
     */
    public static int loadTexture(Bitmap img, int usedTexId, boolean recycle) {
        return loadTexture(img, usedTexId, recycle, GLES20.GL_CLAMP_TO_EDGE);
    }

    // loading shader
    public static int compileShader(String strSource, int iType) {
        int[] compiled = new int[1];
        int iShader = GLES20.glCreateShader(iType);
        GLES20.glShaderSource(iShader, strSource);
        GLES20.glCompileShader(iShader);
        GLES20.glGetShaderiv(iShader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // The info log is read before returning 0, which callers treat as failure.
        if (compiled[0] == 0) {
            String message = String.format("Load Shader Failed, Compilation: %s", GLES20.glGetShaderInfoLog(iShader));
            Logger.warn(logTag, message);
            logError(message);
            return 0;
        }
        return iShader;
    }

    // compile both shaders and link them into a program
    public static int createProgram(String strVSource, String strFSource) {
        int[] link = new int[1];
        int iVShader = compileShader(strVSource, GLES20.GL_VERTEX_SHADER);
        int iProgId = 0;
        // When a shader fails, no program is created; 0 is returned and any pending GL error is
        // logged.
        if (iVShader == 0) {
            String message = "Load Program, Vertex Shader Failed";
            Logger.warn(logTag, message);
            logError(message);

            checkGlError("load vertex shader");
            return iProgId;
        }
        int iFShader = compileShader(strFSource, GLES20.GL_FRAGMENT_SHADER);
        if (iFShader == 0) {
            String message = "Load Program, Fragment Shader Failed";
            Logger.warn(logTag, message);
            logError(message);

            checkGlError("load fragment shader");
            return iProgId;
        }

        iProgId = GLES20.glCreateProgram();
        checkGlError("create program");

        GLES20.glAttachShader(iProgId, iVShader);
        GLES20.glAttachShader(iProgId, iFShader);
        GLES20.glLinkProgram(iProgId);

        GLES20.glGetProgramiv(iProgId, GLES20.GL_LINK_STATUS, link, 0);
        // A link failure also returns 0, so callers need to check only one value.
        if (link[0] <= 0) {
            String message = "Load Program, Linking Failed";
            Logger.warn(logTag, message);
            logError(message);

            checkGlError("link program");
            return 0;
        }
        // Shaders are deleted only after a successful link; while still attached, GL keeps them
        // until the program itself is deleted.
        GLES20.glDeleteShader(iVShader);
        GLES20.glDeleteShader(iFShader);
        return iProgId;
    }

    public static void checkGlError(String module) {
        // glGetError returns and clears one error flag per call, so each call reports at most one
        // error.
        int e = GLES20.glGetError();
        if (e != GLES20.GL_NO_ERROR) {
            String errString = GLUtils.getEGLErrorString(e);
            String message = String.format("%s, opengl error %d, %s",
                    module, e, errString);
            Logger.error(logTag, message);
            logError(message);
        }
    }

    private static void logError(String message) {
        // Writes to the Crashlytics log, so the message is sent with later crash reports.
        Crashlytics.log(Log.ERROR, logTag, message);
    }

    /**
     * find out max supported openGL texture size
     */
    public static int getMaxTextureSize() {
        int[] maxtexsize = new int[1];
        // Largest texture width or height this GL implementation accepts.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxtexsize, 0);
        return maxtexsize[0];
    }
}
