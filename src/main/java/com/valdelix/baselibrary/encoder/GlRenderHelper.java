package com.valdelix.baselibrary.encoder;

import android.opengl.GLES20;

import com.valdelix.baselibrary.gl.filter.PassThroughFilter;
import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Frames of a GL renderer go either straight to the window (the default pipeline) or, in the
 * alternate pipeline, into an offscreen framebuffer of the window's size that endFrame then copies
 * to the window, so the finished frame also stays in a texture. Calls belong on the GL thread.
 */
public class GlRenderHelper {

    private static int width;
    private static int height;
    private static boolean alternate;
    private static int[] frameBuffer;
    private static int[] frameTexture;
    private static PassThroughFilter copyFilter;

    /** The window's size; called when the surface changes (the config needs nothing of it). */
    public static void init(int width, int height, EGLConfig config) {
        GlRenderHelper.width = width;
        GlRenderHelper.height = height;
        releaseFrameBuffer();
        if (copyFilter != null) {
            copyFilter.release();
        }
        copyFilter = new PassThroughFilter();
        copyFilter.onInputSizeChanged(width, height);
        copyFilter.onDisplaySizeChanged(width, height);
    }

    public static void useAlternatePipeline() {
        alternate = true;
    }

    public static void useDefaultPipeline() {
        alternate = false;
    }

    /** Binds where this frame is drawn, sets the viewport and clears it. */
    public static void beginFrame() {
        if (alternate) {
            if (frameBuffer == null) {
                frameBuffer = new int[1];
                frameTexture = new int[1];
                FilterProgram.createFrameBuffer(frameBuffer, frameTexture, 0, width, height);
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /** In the alternate pipeline, copies the finished frame to the window. */
    public static void endFrame() {
        if (alternate && frameBuffer != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            copyFilter.drawFrame(frameTexture[0]);
        }
    }

    private static void releaseFrameBuffer() {
        if (frameBuffer != null) {
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            GLES20.glDeleteTextures(1, frameTexture, 0);
            frameBuffer = null;
            frameTexture = null;
        }
    }
}
