/*
 * A SurfaceView that takes decoded YUV frames and frame sizes from the FHSDK update callback and
 * hands them to the native OpenglJni renderer. Creating the surface registers the view for
 * updates. update(int, int) builds the renderer for a new frame size, and update(byte[]) draws
 * each frame in VR mode, plainly, or with rotation, scale and offset applied. Destroying the
 * surface tears the renderer down and resets the display mode. Transform values, screen size and
 * aspect come in through setters and are read on every frame, and each drawn frame is then offered
 * to the static listener.
 */
package com.valdelix.baselibrary.display;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fh.lib.Define;
import com.fh.lib.FHSDK;
import com.valdelix.baselibrary.manager.CameraManager;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.macrochip.OpenglJni;

public class PlayerSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
        Define.YUVDataCallBackInterface {

    /**
     * Frame size the native renderer was last built for; zero means it is not built. It is also
     * the size reported to the YUV listener.
     */
    public int surfaceWidth = 0;
    public int surfaceHeight = 0;

    /**
     * A value of 3 counts as no zoom in update(byte[]). Values of 3.3 and above also shrink the
     * offsets more before they are drawn.
     */
    private float scaleFactor = 3.f;   // 缩放因子
    private float offsetX = 0;    // x轴移动偏移量
    private float offsetY = 0;
    private float rotation = 0;   // 设置旋转角度。
    /**
     * Static, so it gates drawing for every instance. While it is false, frames are neither drawn
     * nor passed to the listener.
     */
    public static boolean enabled = true;
    /**
     * Consumed by the next non-VR frame, which resets the transform and clears the flag.
     */
    private boolean clicked = false;
    private boolean gestureEnabled = true;
    private int planeAngle = 0;
    /**
     * Passed only to the transformed playAngleInit path, never to play() or VrPlay().
     */
    private float aspect;
    /**
     * Screen size given to VrPlay and play(). It is set only by the setters and is separate from
     * surfaceWidth, which update(int, int) sets.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Static, so one listener is shared by all instances, and setting it on any instance replaces
     * it.
     */
    private static YuvUpdateListener yuvListener;

    public PlayerSurfaceView(Context context) {
        this(context, null);
    }

    public PlayerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnYuvUpdateListener(YuvUpdateListener l) {
        yuvListener = l;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtils.i("--surfacesssCreated-C--");
        // Registering here means callbacks start only once a Surface exists for OpenglJni.init to
        // draw on.
        registerUpdateCallback();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtils.i("---surfacesssDestroyed--C-");
        // Puts the display mode back to default, so the next surface starts outside VR.
        CameraManager.getInstance().setDisplayMode(CameraManager.MODE_DEFAULT);
        OpenglJni.destroyed();
        // The renderer is gone, so the next frame size builds it again.
        surfaceWidth = 0;
        surfaceHeight = 0;
    }

    @Override
    public void update(byte[] yuv) {
        if (yuv != null && enabled) {
            // The VR path ignores the transform and the click flag. A pending click stays set
            // until a non-VR frame arrives.
            if (CameraManager.getInstance().getDisplayMode() == CameraManager.MODE_VR) {
                OpenglJni.VrPlay(yuv, screenWidth,
                        screenHeight);
            } else {
                if (!clicked) {
                    // A scale of 3 is the baseline. Any rotation, scale or offset chooses the
                    // transformed path over plain play().
                    if (rotation != 0 || scaleFactor != 3 || offsetX != 0.0f || offsetY != 0.0f) {
                        // Offsets are scaled down by zoom band. With offsetX 60, a scale of 3.2
                        // passes 30, a scale of 4 passes 20, and a scale of 2.5 passes 60
                        // unchanged.
                        if (scaleFactor >= 3 && scaleFactor < 3.3f) {
                            OpenglJni.playAngleInit(yuv, (int) rotation,
                                    scaleFactor, offsetX / 2.0f, offsetY / 2.0f, aspect);
                        } else if (scaleFactor >= 3.3f) {
                            OpenglJni.playAngleInit(yuv, (int) rotation,
                                    scaleFactor, offsetX / 3.0f, offsetY / 3.0f, aspect);
                        } else {
                            OpenglJni.playAngleInit(yuv, (int) rotation,
                                    scaleFactor, offsetX, offsetY, aspect);
                        }
                    } else {
                        OpenglJni.play(yuv, screenWidth, screenHeight);
                    }
                } else {
                    // A click resets every value to baseline and draws this frame through
                    // playAngleInit with those values. Later frames then take play(), because
                    // nothing differs from baseline.
                    rotation = 0.0f;
                    scaleFactor = 3.0f;
                    offsetX = 0.0f;
                    offsetY = 0.0f;
                    OpenglJni.playAngleInit(yuv, (int) rotation,
                            scaleFactor, offsetX, offsetY, aspect);
                    clicked = false;
                }
            }
            // Runs after drawing and gets the decoded frame size from update(int, int), not the
            // screen size.
            if (yuvListener != null) {
                yuvListener.onYuvFrame(yuv, surfaceWidth, surfaceHeight);
            }
        }
    }

    @Override
    public void update(int width, int height) {
        // The native renderer is rebuilt when either dimension changes, and it is destroyed
        // before init.
        if (width != 0 && height != 0 && (width != surfaceWidth ||
                height != surfaceHeight)) {
            surfaceWidth = width;
            surfaceHeight = height;
            OpenglJni.destroyed();
            OpenglJni.init(getHolder().getSurface(), width, height);
        }
    }

    public void setClick(boolean clicked) {
        this.clicked = clicked;
    }

    public void setPlaneAngle(int planeAngle) {
        // Stores half the given angle, so 90 becomes 45.
        this.planeAngle = planeAngle / 2;
    }

    public void setAspect(float aspect) {
        this.aspect = aspect;
    }

    public void setGesture(boolean gestureEnabled) {
        this.gestureEnabled = gestureEnabled;
    }

    public void setmScaleFactor(float mScaleFactor) {
        this.scaleFactor = mScaleFactor;
    }

    public void setmOffsetX(float mOffsetX) {
        this.offsetX = mOffsetX;
    }

    public void setmOffsetY(float mOffsetY) {
        this.offsetY = mOffsetY;
    }

    public void setmRotation(float mRotation) {
        this.rotation = mRotation;
    }

    public void setmScreenHeigh(int mScreenHeigh) {
        this.screenHeight = mScreenHeigh;
    }

    public void setmScreenWidth(int mScreenWidth) {
        this.screenWidth = mScreenWidth;
    }

    public void registerUpdateCallback() {
        // Subscribes this view to both update callbacks for the SDK's current handle.
        FHSDK.registerUpdateCallBack(FHSDK.handle, this);
    }

    /**
     * Yuv callback
     */
    public interface YuvUpdateListener {
        /**
         * Receives the same array that was just drawn, with the size from the last update(int,
         * int).
         */
        void onYuvFrame(byte[] yuv, int width, int height);
    }
}
