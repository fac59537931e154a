package com.valdelix.baselibrary.photo;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;
import com.valdelix.baselibrary.utils.LogUtils;

/**
 * GL helpers for the photo pipeline; they need a current GL context.
 */
public class GlUtil {

    /** Logs any pending GL error with the operation that raised it. */
    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            LogUtils.e(op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /** A linear, edge-clamped 2D texture holding the bitmap's pixels. */
    public static int createTexture(Bitmap bitmap) {
        int texture = FilterProgram.createTexture();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        checkGlError("createTexture");
        return texture;
    }
}
