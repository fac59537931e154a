package com.valdelix.baselibrary.gl.renderer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;
import com.valdelix.baselibrary.gl.filter.type.SourceType;
import com.valdelix.baselibrary.photo.PhotoProcessor;
import com.valdelix.baselibrary.render.FilterFactory;
import com.valdelix.baselibrary.render.RecorderManager;
import com.valdelix.baselibrary.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The live view's renderer. Each frame goes through three passes: the frame itself (the subclass's
 * source program) into a framebuffer of the frame's size, the chosen filter into a second one, then
 * onto the view with the zoom, once or as two side-by-side eyes in VR. A requested photo is taken
 * from the filtered frame, and while recording each filtered frame goes to the recorder. Frames
 * arrive and everything runs on the GL thread.
 */
public abstract class GlRenderer implements GLSurfaceView.Renderer {

    /** Draws a texture over the viewport, cropped around its centre by the zoom (1 = all of it). */
    private static class ZoomProgram extends FilterProgram {
        private float zoom = 1f;

        ZoomProgram() {
            super(PASS_THROUGH_SHADER);
        }

        @Override
        public String getVertexShader() {
            return "#version 100\n"
                    + "attribute vec4 position;\n"
                    + "attribute vec2 inputTextureCoordinate;\n"
                    + "uniform float zoom;\n"
                    + "varying vec2 textureCoordinate;\n"
                    + "void main() {\n"
                    + "    gl_Position = position;\n"
                    + "    textureCoordinate = (inputTextureCoordinate - 0.5) / zoom + 0.5;\n"
                    + "}\n";
        }

        @Override
        protected void onDrawArraysPre() {
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "zoom"), zoom);
        }
    }

    /** A vertex shader for the source pass: the frame's first row is the image's top. */
    protected static final String SOURCE_VERTEX_SHADER = "#version 100\n"
            + "attribute vec4 position;\n"
            + "attribute vec2 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = vec2(inputTextureCoordinate.x, 1.0 - inputTextureCoordinate.y);\n"
            + "}\n";

    protected int frameWidth;
    protected int frameHeight;
    private int viewWidth;
    private int viewHeight;
    private FilterProgram filter = FilterFactory.createFilter(SourceType.SOURCE);
    private final ZoomProgram display = new ZoomProgram();
    private int[] frameBuffers;
    private int[] frameTextures;
    private int bufferWidth;
    private int bufferHeight;
    private boolean vrMode;
    private boolean recording;
    private File pendingPicture;
    private int framesDrawn;

    /** Whether a frame has arrived; until then the view is black. */
    protected abstract boolean hasFrame();

    /** Draws the current frame, upright, into the bound framebuffer of the frame's size. */
    protected abstract void drawSource();

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setOutputFile(File file) {
        RecorderManager.getInstance().setOutputPath(file.getPath());
    }

    public void setAudioEnabled(boolean audioEnabled) {
        RecorderManager.getInstance().setAudioEnabled(audioEnabled);
    }

    public void setFilterType(SourceType type) {
        filter.release();
        filter = FilterFactory.createFilter(type);
    }

    /** The zoom of the view: 1 shows the whole frame, 2 its middle half. */
    public void setIntensity(float intensity) {
        display.zoom = Math.max(1f, intensity);
    }

    public void setVRMode(boolean vrMode) {
        this.vrMode = vrMode;
    }

    /** The next drawn frame is saved as a photo there (through PhotoProcessor). */
    public void takePicture(File file) {
        pendingPicture = file;
    }

    public void updateYuv(ByteBuffer[] yuv, int width, int height) {
    }

    public void updateBitmap(Bitmap bitmap, int width, int height) {
    }

    /** Frames drawn so far. */
    public int getFramesDrawn() {
        return framesDrawn;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (!hasFrame()) {
            return;
        }
        if (frameBuffers == null || bufferWidth != frameWidth || bufferHeight != frameHeight) {
            releaseFrameBuffers();
            frameBuffers = new int[2];
            frameTextures = new int[2];
            FilterProgram.createFrameBuffer(frameBuffers, frameTextures, 0, frameWidth, frameHeight);
            FilterProgram.createFrameBuffer(frameBuffers, frameTextures, 1, frameWidth, frameHeight);
            bufferWidth = frameWidth;
            bufferHeight = frameHeight;
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
        GLES20.glViewport(0, 0, frameWidth, frameHeight);
        drawSource();

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[1]);
        filter.onInputSizeChanged(frameWidth, frameHeight);
        filter.onDisplaySizeChanged(frameWidth, frameHeight);
        filter.drawFrame(frameTextures[0]);

        if (pendingPicture != null) {
            File picture = pendingPicture;
            pendingPicture = null;
            try {
                PhotoProcessor.captureFrame(picture, frameWidth, frameHeight);
            } catch (IOException e) {
                LogUtils.e(e);
            }
        }
        if (recording) {
            GLES20.glFinish();
            RecorderManager.getInstance().frameAvailable(frameTextures[1], frameWidth, frameHeight);
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        display.onInputSizeChanged(frameWidth, frameHeight);
        if (vrMode) {
            display.onDisplaySizeChanged(viewWidth / 2, viewHeight);
            display.setDisplayOrigin(0, 0);
            display.drawFrame(frameTextures[1]);
            display.setDisplayOrigin(viewWidth / 2, 0);
            display.drawFrame(frameTextures[1]);
            display.setDisplayOrigin(0, 0);
        } else {
            display.onDisplaySizeChanged(viewWidth, viewHeight);
            display.drawFrame(frameTextures[1]);
        }
        framesDrawn++;
    }

    private void releaseFrameBuffers() {
        if (frameBuffers != null) {
            GLES20.glDeleteFramebuffers(2, frameBuffers, 0);
            GLES20.glDeleteTextures(2, frameTextures, 0);
            frameBuffers = null;
        }
    }

    public void release() {
        filter.release();
        display.release();
        releaseFrameBuffers();
    }
}
