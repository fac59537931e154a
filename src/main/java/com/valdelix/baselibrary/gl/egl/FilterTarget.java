/*
 * Wraps a pbuffer of fixed size in a FilterContext: makeCurrent binds it and the context to the
 * calling thread so GL draws land in it, and readBitmap then copies its pixels out.
 */
package com.valdelix.baselibrary.gl.egl;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An offscreen (pbuffer) surface of a given size in a FilterContext.
 */
public class FilterTarget {

    private final FilterContext context;
    private final EGLSurface surface;
    private final int width;
    private final int height;

    public FilterTarget(FilterContext context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
        surface = EGL14.eglCreatePbufferSurface(context.display, context.config,
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
    }

    public void makeCurrent() {
        EGL14.eglMakeCurrent(context.display, surface, surface, context.context);
    }

    /** The surface's pixels; GL's first row is the bitmap's first row. */
    public Bitmap readBitmap() {
        // Four bytes per RGBA pixel; 640×480 needs 1,228,800 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        // Reads the surface current on this thread, so makeCurrent comes first; GL's row 0 is the
        // bottom row.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    public void release() {
        // Destroys only the surface; the context stays with its FilterContext.
        EGL14.eglDestroySurface(context.display, surface);
    }
}
