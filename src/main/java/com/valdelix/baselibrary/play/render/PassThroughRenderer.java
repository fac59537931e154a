/*
 * Draws JPEG-decoded bitmaps by uploading each one into a single texture, created on the first
 * call and reused afterwards. The frame size given with each bitmap is recorded and used when
 * drawing. hasFrame is true once a bitmap has arrived, and release deletes both the program and
 * the texture.
 */
package com.valdelix.baselibrary.play.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;
import com.valdelix.baselibrary.gl.renderer.GlRenderer;

/**
 * Draws frames that arrive as decoded JPEG bitmaps.
 */
public class PassThroughRenderer extends GlRenderer {

    private final FilterProgram program = new FilterProgram() {
        @Override
        public String getVertexShader() {
            return SOURCE_VERTEX_SHADER;
        }
    };
    private int[] texture;

    @Override
    public void updateBitmap(Bitmap bitmap, int width, int height) {
        if (texture == null) {
            texture = new int[]{FilterProgram.createTexture()};
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // texImage2D re-specifies the storage at the bitmap's own size on every call, so
        // consecutive bitmaps may differ in size; the recorded width and height come from the
        // arguments, not from the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        frameWidth = width;
        frameHeight = height;
    }

    @Override
    protected boolean hasFrame() {
        return texture != null;
    }

    @Override
    protected void drawSource() {
        program.onInputSizeChanged(frameWidth, frameHeight);
        program.onDisplaySizeChanged(frameWidth, frameHeight);
        program.drawFrame(texture[0]);
    }

    @Override
    public void release() {
        program.release();
        if (texture != null) {
            GLES20.glDeleteTextures(1, texture, 0);
            // With the array cleared, the next bitmap creates a new texture.
            texture = null;
        }
        super.release();
    }
}
