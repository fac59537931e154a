/*
 * A GLSurfaceView that is its own renderer: it receives YUV frames from FHSDK, splits each into Y,
 * U and V planes, and passes them to a DecodeRenderer on the GL thread. Drawing happens on demand.
 * update(byte[]) copies a frame and requests a render, then onDrawFrame rewinds the planes and
 * hands them to the renderer. Frame updates rely on update(int, int) having allocated the plane
 * buffers first. The object's monitor guards those buffers between the callback thread and the GL
 * thread.
 */
package com.valdelix.baselibrary.display;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.fh.lib.Define;
import com.fh.lib.FHSDK;
import com.valdelix.baselibrary.play.render.DecodeRenderer;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class YuvGlSurfaceView extends GLSurfaceView implements
        GLSurfaceView.Renderer, Define.YUVDataCallBackInterface {

    //视频流的宽高
    private int frameWidth;
    /**
     * Set only by update(int, int); zero until the first size arrives.
     */
    private int frameHeight;

    //yuv Buffer
    private ByteBuffer yBuffer;
    /**
     * Each buffer holds one plane. For 640x480, Y is 307200 bytes and U and V are 76800 bytes
     * each.
     */
    private ByteBuffer uBuffer;
    private ByteBuffer vBuffer;

    // draws the planes as the live view does
    private final DecodeRenderer renderer = new DecodeRenderer();

    public YuvGlSurfaceView(Context context) {
        this(context, null);
    }

    public YuvGlSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Draws only when requestRender() is called, which happens once per received frame.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Registration happens on the GL thread, once the surface exists.
        FHSDK.registerUpdateCallBack(FHSDK.handle, this);
        renderer.onSurfaceCreated(gl, config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        renderer.onSurfaceChanged(gl, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (this) {
            if (yBuffer != null) {
                // The puts in update(byte[]) left each position at the end, so rewinding lets the
                // renderer read each whole plane.
                yBuffer.position(0);
                uBuffer.position(0);
                vBuffer.position(0);
                renderer.updateYuv(new ByteBuffer[]{yBuffer, uBuffer, vBuffer}, frameWidth, frameHeight);
            }
            // Runs even before any frame arrives, drawing whatever the renderer already holds.
            renderer.onDrawFrame(gl);
        }
    }

    @Override
    public void update(byte[] yuv) {
        synchronized (this) {
            if (yuv != null) {
                yBuffer.clear();
                uBuffer.clear();
                vBuffer.clear();
                byte[] yByte, uByte, vByte;
                // The input is planar: full-size Y, then quarter-size U, then quarter-size V. For
                // 640x480, U starts at byte 307200 and V at 384000.
                yByte = new byte[frameWidth * frameHeight];
                uByte = new byte[frameWidth * frameHeight / 4];
                vByte = new byte[frameWidth * frameHeight / 4];
                System.arraycopy(yuv, 0, yByte, 0, yByte.length);
                System.arraycopy(yuv, yByte.length, uByte, 0, uByte.length);
                System.arraycopy(yuv, yByte.length + uByte.length, vByte, 0, vByte.length);
                yBuffer.put(yByte, 0, yByte.length);
                uBuffer.put(uByte, 0, uByte.length);
                vBuffer.put(vByte, 0, vByte.length);
            }
        }
        requestRender();
    }

    @Override
    public void update(int width, int height) {
        // Non-positive and unchanged sizes are ignored, so the buffers are reallocated only when
        // the frame size changes.
        if (width > 0 && height > 0 && (width != frameWidth ||
                height != frameHeight)) {
            frameWidth = width;
            frameHeight = height;
            int yLen;
            synchronized (this) {
                yLen = frameWidth * frameHeight;
                int uvLen = yLen / 4;
                yBuffer = ByteBuffer.allocate(yLen);
                uBuffer = ByteBuffer.allocate(uvLen);
                vBuffer = ByteBuffer.allocate(uvLen);
            }
        }
    }
}
