/*
 * onSurfaceCreated runs on the GL thread: it makes an external texture, wraps it in a
 * SurfaceTexture, builds the shader program and passes the surface to the listener so a player can
 * render into it. The setters store the video size, VR mode and a count of frames made available.
 * onDrawFrame uses that count to latch the matching number of buffers, then draws with the
 * surface's transform. Drawing goes into one viewport, or two in VR mode, sized from the
 * dimensions given to onSurfaceChanged.
 */
package com.valdelix.baselibrary.render.renderer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;
import com.valdelix.baselibrary.utils.TextureUtils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a video that a player renders into a SurfaceTexture: the external texture is made when the
 * surface is created and handed to the SurfaceReadyListener; each frame is drawn keeping the
 * video's aspect, or as two side-by-side eyes in VR mode.
 */
public class SurfaceRenderer implements GLSurfaceView.Renderer {

    public interface SurfaceReadyListener {
        void onSurfaceReady(SurfaceTexture surface);
    }

    /**
     * The SurfaceTexture's transform matrix is applied to the texture coordinates, which handles
     * any flip or crop of the producer's buffers.
     */
    private static final String VERTEX_SHADER = "uniform mat4 textureMatrix;\n"
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = (textureMatrix * inputTextureCoordinate).xy;\n"
            + "}\n";

    /**
     * A SurfaceTexture's texture can only be sampled through samplerExternalOES, and the extension
     * directive must come before any other statement.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES videoTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(videoTexture, textureCoordinate);\n"
            + "}\n";

    private final float[] textureMatrix = new float[16];
    /**
     * A full-view quad in triangle-strip order: bottom-left, bottom-right, top-left, top-right,
     * with texture coordinates at the matching corners.
     */
    private final FloatBuffer positions = FilterProgram.floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    private final FloatBuffer coordinates = FilterProgram.floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);
    private SurfaceReadyListener surfaceReadyListener;
    private SurfaceTexture surfaceTexture;
    private int textureId;
    private int program;
    private int viewWidth;
    private int viewHeight;
    private int videoWidth;
    private int videoHeight;
    private boolean vrMode;
    private int frameCount;
    /**
     * Counts the updateTexImage calls made so far; frameCount minus this value is the number of
     * buffers still waiting to be latched.
     */
    private int drawnFrameCount;

    /** The view's context; drawing needs nothing of it. */
    public SurfaceRenderer(Context context) {
    }

    public void setSurfaceReadyListener(SurfaceReadyListener listener) {
        this.surfaceReadyListener = listener;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public void setVrMode(boolean vrMode) {
        this.vrMode = vrMode;
    }

    /** The number of frames the player has made available so far. */
    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        textureId = TextureUtils.createEmptyTexture();
        surfaceTexture = new SurfaceTexture(textureId);
        program = FilterProgram.buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        // Only a listener set before this callback receives the surface; one set later is never
        // given it.
        if (surfaceReadyListener != null) {
            surfaceReadyListener.onSurfaceReady(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Until the surface exists, each frame is only cleared to black.
        if (surfaceTexture == null) {
            return;
        }
        // one texture update for each frame the player made available
        while (drawnFrameCount < frameCount) {
            surfaceTexture.updateTexImage();
            drawnFrameCount++;
        }
        surfaceTexture.getTransformMatrix(textureMatrix);
        if (vrMode) {
            // Each eye gets half the view width, rounded down, so a 1081-px view gives two 540-px
            // halves and leaves the last column unused.
            drawFitted(0, 0, viewWidth / 2, viewHeight);
            drawFitted(viewWidth / 2, 0, viewWidth / 2, viewHeight);
        } else {
            drawFitted(0, 0, viewWidth, viewHeight);
        }
    }

    /** Draws the video into the area, as large as fits with its aspect kept. */
    private void drawFitted(int x, int y, int width, int height) {
        int drawWidth = width;
        int drawHeight = height;
        // If the video size is unknown or zero, the video fills the whole area, stretched.
        if (videoWidth > 0 && videoHeight > 0) {
            // Compares the aspect ratios by cross-multiplying in long so large sizes cannot
            // overflow. For a 1920x1080 video in a 1000x1000 area, 1,920,000 > 1,080,000, so
            // drawHeight becomes 1000*1080/1920 = 562.
            if ((long) videoWidth * height > (long) videoHeight * width) {
                drawHeight = (int) ((long) width * videoHeight / videoWidth);
            } else {
                drawWidth = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        // Centres the fitted rectangle; in the example above, the y offset is (1000-562)/2 = 219.
        GLES20.glViewport(x + (width - drawWidth) / 2, y + (height - drawHeight) / 2, drawWidth, drawHeight);
        GLES20.glUseProgram(program);
        // Locations are looked up on every draw; both eyes use the same program, quad and matrix.
        int position = GLES20.glGetAttribLocation(program, "position");
        int coordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, coordinates);
        GLES20.glEnableVertexAttribArray(coordinate);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "textureMatrix"), 1, false, textureMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "videoTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coordinate);
    }
}
