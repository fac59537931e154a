package com.valdelix.baselibrary.gl.source;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * The first stage of the photo pipeline: holds the bitmap to filter and draws its texture into a
 * framebuffer of its own, whose texture the next filter reads.
 */
public class BitmapInputFilter extends FilterProgram {

    private Bitmap bitmap;
    private int[] frameBuffer;
    private int[] frameTexture;

    /** The bitmap at the given size (scaled when it differs). */
    public void setBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Makes the framebuffer and its texture, width x height. */
    public void initFrameBuffer(int width, int height) {
        destroyFrameBuffer();
        frameBuffer = new int[1];
        frameTexture = new int[1];
        createFrameBuffer(frameBuffer, frameTexture, 0, width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Draws the texture into the framebuffer and returns the framebuffer's texture. */
    public int drawFrameBuffer(int textureId) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        drawFrame(textureId);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return frameTexture[0];
    }

    private void destroyFrameBuffer() {
        if (frameBuffer != null) {
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            GLES20.glDeleteTextures(1, frameTexture, 0);
            frameBuffer = null;
            frameTexture = null;
        }
    }

    @Override
    public void release() {
        destroyFrameBuffer();
        super.release();
    }
}
