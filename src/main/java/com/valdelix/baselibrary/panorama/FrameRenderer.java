/*
 * Draws camera frames through FHSDK on the GL thread and moves the view from fling speeds on a
 * Handler loop. yuvCallback sizes and fills the shared yuvBuffer under its own lock and flags
 * frameReady; onDrawFrame uploads a flagged frame once and lays out one, two or four viewports
 * from displayMode, lookMode and fourViewEnabled. frameRunnable runs every 40 ms, turning the
 * velocities into the static view angles that the next draw reads. onSurfaceChanged needs the
 * config stored by onSurfaceCreated, and a photo request is served after the next drawn frame by a
 * PhotoSaver thread.
 */
package com.valdelix.baselibrary.panorama;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.fh.lib.Define;
import com.fh.lib.FHSDK;
import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.manager.CameraManager;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.encoder.GlRenderHelper;
import com.valdelix.baselibrary.listeners.OnPhotographListener;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.MediaFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 帧渲染
 */

public class FrameRenderer implements GLSurfaceView.Renderer {

    /**
     * Latest snapshot taken in onDrawFrame; a PhotoSaver copies this reference when it is built.
     */
    private byte[] snapshotData = null;

    private Handler handler = null;
    private Context context;

    /**
     * Static, so every instance and the camera callbacks share them; the frame size and yuvBuffer
     * change only inside yuvCallback's lock.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int frameWidth;
    public static int frameHeight;
    public static byte yuvBuffer[];

    private static final int MODE_IDLE = 0x0;
    private static final int MODE_SINGLE = 0x1;
    private static final int MODE_DUAL = 0x2;
    private static final int MODE_QUAD = 0x3;

    /**
     * Compared with the window's own mode on each draw, so assigning a new value makes the next
     * onDrawFrame recreate the main window.
     */
    public static int displayMode = MODE_IDLE;

    /**
     * frameReady means yuvBuffer holds a frame not yet uploaded; drawReady means some frame has
     * been uploaded since the last surface change.
     */
    private boolean frameReady = false;
    private boolean drawReady = false;

    private OnPhotographListener photoListener;
    /**
     * Set by takePhoto and cleared by onDrawFrame once it has taken the snapshot.
     */
    private static boolean photoPending = false;

    public static float viewYaw = 0.0f;
    public static float viewPitch = 0.0f;
    public static float viewZoom = 0.0f;
    public static float lookOffset = 0.0f;
    /**
     * Amount velocityStep loses on each 40 ms tick of frameRunnable.
     */
    private static final float SPEED_DECAY = 5.0f;
    private static final float SMALL_SPEED = 100.0f;
    private static final float MEDIUM_SPEED = 200.0f;
    private static final float LARGE_SPEED = 1000.0f;

    /**
     * Fling speeds; frameRunnable moves each toward zero by velocityStep per tick and drops it to
     * zero when its sign would flip.
     */
    private static float horizontalVelocity = 0.0f;
    private static float verticalVelocity = 0.0f;
    /**
     * Shared by both axes, so whichever speed setter ran last sets the step for both.
     */
    public static float velocityStep = 0.0f;

    /**
     * 0 draws one view, 1 and 2 draw a 2x2 grid, 3 draws two side-by-side halves; frameRunnable
     * forces 0 unless displayMode is 0 or 6.
     */
    public static int lookMode = 0;
    public static float[] quadrantAngles = {0.0f, 90.0f, 180.0f, 270.0f};
    /**
     * Selects which entry of quadrantAngles a horizontal fling turns while lookMode is 2.
     */
    public static int quadrantIndex = 0;

    /**
     * Consumed by frameRunnable, which starts the viewUpdater zoom animation only in the
     * single-view cases.
     */
    public static boolean snapRequested = false;

    /**
     * Chosen when an animation starts: true animates zoom toward 0, false toward the maximum
     * depth.
     */
    public static boolean orbitReverse = false;

    /**
     * Zero means not created yet; onSurfaceChanged creates the main buffer and window only when
     * zero, so they survive surface changes.
     */
    public static long windowHandle = 0;
    public static long bufferHandle = 0;
    public static long[] subWindowHandles = new long[4];

    public static boolean fourViewEnabled = false;
    public static int frameCounter = 0;

    public static float circleCenterX = 0;
    public static float circleCenterY = 0;
    public static float circleCenterZ = 0;

    private static FrameCallback frameCallback;

    /**
     * Read in onSurfaceChanged, so a change takes effect on the next surface change.
     */
    public static boolean vrOverlayEnabled = false;
    /**
     * While false, arriving frames are dropped and the last uploaded frame stays on screen.
     */
    public static boolean updateEnabled = true;
    public static boolean useAlternatePipeline = false;

    private PhotoSaver photoSaver;

    /**
     * The last renderer constructed, as returned by getInstance.
     */
    private static FrameRenderer instance;

    /**
     * Buffer and window for the overlay image, replaced each time onSurfaceChanged builds the VR
     * icon.
     */
    private long overlayWindow = 0;
    private long overlayBuffer = 0;

    private int overlayWidth = 0;
    private int overlayHeight = 0;
    private byte[] overlayPixels;

    /**
     * Position and size of the overlay viewport, set by setOverlayRegion and used only in the
     * full-screen draw.
     */
    private boolean overlayEnabled;
    private boolean overlayDirty = false;
    private int overlayX;
    private int overlayY;
    private int overlayViewWidth;
    private int overlayViewHeight;

    /**
     * Always the whole surface, set in onSurfaceChanged; the grid layouts and snapshots are cut
     * from it.
     */
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;

    /**
     * The last renderer constructed becomes the instance, and the motion loop of the one before
     * stops. The motion loop runs on the Handler of the constructing thread, which must have a
     * Looper.
     */
    public FrameRenderer(Context context, GLSurfaceView surfaceView, DisplayMetrics metrics) {
        if (instance != null) {
            instance.handler.removeCallbacksAndMessages(null);
        }
        instance = this;
        this.context = context;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // yuvCallback is a field initializer, so it already exists when the constructor body runs.
        FHSDK.registerUpdateCallBack(FHSDK.handle, yuvCallback);

        handler = new Handler();
        // Starts the 40 ms motion loop on this thread's Handler.
        handler.post(frameRunnable);

        photoSaver = new PhotoSaver();
    }

    /**
     * Picks the decay step from the fling size: above 3000 in magnitude gives 200, anything else
     * 100. Example, speed 300 with step 100: the ticks subtract 100, 95, 90 and 85, the fourth
     * leaves -70 and is zeroed, and pitch moves by (100+95+90+85)*0.05 = 18.5 degrees in total.
     */
    public static void setHorizontalSpeed(float speed) {
        horizontalVelocity = speed;
        if (Math.abs(speed) > 3000.0f) {
            velocityStep = MEDIUM_SPEED;
        } else {
            velocityStep = SMALL_SPEED;
        }
    }

    /**
     * Same step rule as setHorizontalSpeed, applied to the vertical speed.
     */
    public static void setVerticalSpeed(float speed) {
        verticalVelocity = speed;
        if (Math.abs(speed) > 3000.0f) {
            velocityStep = MEDIUM_SPEED;
        } else {
            velocityStep = SMALL_SPEED;
        }
    }

    public static FrameRenderer getInstance() {
        return instance;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig egl) {
        // Each new surface resets displayMode to 9, so a mode chosen before the surface existed is
        // replaced and the first window is created with this value.
        displayMode = 9;
        eglConfig = egl;
    }

    /**
     * Stored by onSurfaceCreated and passed to GlRenderHelper in onSurfaceChanged.
     */
    private EGLConfig eglConfig;

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        LogUtils.d(width, height);

        GlRenderHelper.init(width, height, eglConfig);

        // Nothing is drawn after a surface change until a new frame has been uploaded.
        drawReady = false;


        screenWidth = width;
        screenHeight = height;
        viewportX = 0;
        viewportY = 0;
        viewportWidth = width;
        viewportHeight = height;

        FHSDK.init(width, height);


        if (0 == bufferHandle) {
            bufferHandle = FHSDK.createBuffer(0);
        }

        if (0 == windowHandle) {
            windowHandle = FHSDK.createWindow(displayMode);
        }

        // Unbinding first lets the existing window be bound to the buffer again after a surface
        // change.
        FHSDK.unbind(windowHandle);

        FHSDK.bind(windowHandle, bufferHandle);

        // Zoom starts at the window's maximum depth, the end value viewUpdater compares against.
        viewZoom = FHSDK.getMaxZDepth(windowHandle);

        if (vrOverlayEnabled) {
            Bitmap vrIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_media_vr_off);
            overlayWidth = vrIcon.getWidth();
            overlayHeight = vrIcon.getHeight();
            // Any previous overlay buffer and window are destroyed before new ones are made, so
            // repeated surface changes do not keep stale ones.
            if (0 != overlayBuffer) {
                FHSDK.destroyBuffer(overlayBuffer);
            }
            overlayBuffer = FHSDK.createBuffer(3);
            if (0 != overlayWindow) {
                FHSDK.destroyWindow(overlayWindow);
            }
            overlayWindow = FHSDK.createWindow(9);
            FHSDK.bind(overlayWindow, overlayBuffer);
            // 4 bytes per pixel, matching the width*height*4 size that FHSDK.update receives with
            // these pixels.
            ByteBuffer pixelBuffer = ByteBuffer.allocate(vrIcon.getWidth() * vrIcon.getHeight() * 4);
            vrIcon.copyPixelsToBuffer(pixelBuffer);
            overlayPixels = pixelBuffer.array();
            FHSDK.update(overlayBuffer, overlayPixels, overlayWidth, overlayHeight);
            vrIcon.recycle();
        }
    }

    public void onDrawFrame(GL10 gl) {
        // setOverlayBitmap runs on another thread, so its pixels are uploaded here on the GL
        // thread.
        if (overlayDirty) {
            FHSDK.update(overlayBuffer, overlayPixels, overlayWidth, overlayHeight);
            overlayDirty = false;
        }

        if (useAlternatePipeline) {
            GlRenderHelper.useAlternatePipeline();
        } else {
            GlRenderHelper.useDefaultPipeline();
        }
        GlRenderHelper.beginFrame();

        if (displayMode != FHSDK.getDisplayMode(windowHandle)) {
            FHSDK.unbind(windowHandle);
            FHSDK.destroyWindow(windowHandle);
            windowHandle = FHSDK.createWindow(displayMode);
            FHSDK.bind(windowHandle, bufferHandle);
        }

        FHSDK.setStandardCircle(windowHandle, circleCenterX, circleCenterY, circleCenterZ);

        // Each arriving frame is uploaded once. drawReady stays true, so later draws reuse the
        // last upload. The camera callbacks hold the same lock while they change the frame.
        synchronized (yuvCallback) {
            if (null != yuvBuffer) {
                if (frameReady) {
                    FHSDK.update(bufferHandle, yuvBuffer, frameWidth, frameHeight);
                    frameReady = false;
                    drawReady = true;
                }
            }
        }

        // Until the first upload no clear or draw happens and endFrame and photo handling are
        // skipped, so a pending photo waits for a drawn frame.
        if (!drawReady) {
            return;
        }

        FHSDK.clear();

        // A 2x2 grid of half-size viewports; GL viewports start at the bottom-left, so entries 0
        // and 1 are the lower row. Example, 1080x1920 viewport: x 0 or 540, y 0 or 960, each
        // 540x960.
        if (fourViewEnabled) {
            int xPositions[] = new int[4];
            xPositions[0] = viewportX;
            xPositions[1] = viewportX + viewportWidth / 2;
            xPositions[2] = viewportX;
            xPositions[3] = viewportX + viewportWidth / 2;

            int yPositions[] = new int[4];
            yPositions[0] = viewportY;
            yPositions[1] = viewportY;
            yPositions[2] = viewportY + viewportHeight / 2;
            yPositions[3] = viewportY + viewportHeight / 2;

            for (int i = 0; i < 4; i++) {
                FHSDK.setStandardCircle(subWindowHandles[i], circleCenterX, circleCenterY, circleCenterZ);
                FHSDK.viewport(xPositions[i], yPositions[i], viewportWidth / 2, viewportHeight / 2);

                // The second window gets imaging type 1, set again on every frame.
                if (1 == i) {
                    FHSDK.setImagingType(subWindowHandles[i], 1);
                }

                FHSDK.draw(subWindowHandles[i]);
            }
        } else {
            if (MODE_IDLE == displayMode || 6 == displayMode) {
                if (lookMode == 0) {
                    FHSDK.viewport(viewportX, viewportY, viewportWidth, viewportHeight);
                    FHSDK.eyeLookAt(windowHandle, viewYaw, viewPitch, viewZoom);
                    FHSDK.draw(windowHandle);
                } else if (1 == lookMode) {
                    int xPositions[] = new int[4];
                    xPositions[0] = viewportX;
                    xPositions[1] = viewportX + viewportWidth / 2;
                    xPositions[2] = viewportX;
                    xPositions[3] = viewportX + viewportWidth / 2;

                    int yPositions[] = new int[4];
                    yPositions[0] = viewportY;
                    yPositions[1] = viewportY;
                    yPositions[2] = viewportY + viewportHeight / 2;
                    yPositions[3] = viewportY + viewportHeight / 2;

                    for (int i = 0; i < 4; i++) {
                        FHSDK.viewport(xPositions[i], yPositions[i], viewportWidth / 2, viewportHeight / 2);
                        // Every pane uses the same yaw, taken from getMaxVDegress, and zoom 0,
                        // while pitch steps 90 degrees per pane, so the four panes together cover
                        // the full turn around the pitch axis from viewPitch.
                        FHSDK.eyeLookAt(windowHandle, FHSDK.getMaxVDegress(windowHandle), viewPitch + 90 * i, 0);
                        FHSDK.draw(windowHandle);
                    }
                } else if (2 == lookMode) {
                    int xPositions[] = new int[4];
                    xPositions[0] = viewportX;
                    xPositions[1] = viewportX + viewportWidth / 2;
                    xPositions[2] = viewportX;
                    xPositions[3] = viewportX + viewportWidth / 2;

                    int yPositions[] = new int[4];
                    yPositions[0] = viewportY;
                    yPositions[1] = viewportY;
                    yPositions[2] = viewportY + viewportHeight / 2;
                    yPositions[3] = viewportY + viewportHeight / 2;

                    for (int i = 0; i < 4; i++) {
                        FHSDK.viewport(xPositions[i], yPositions[i], viewportWidth / 2, viewportHeight / 2);
                        // Same grid, but each pane's pitch comes from quadrantAngles, which
                        // horizontal flings change one entry at a time.
                        FHSDK.eyeLookAt(windowHandle, FHSDK.getMaxVDegress(windowHandle), quadrantAngles[i], 0);
                        FHSDK.draw(windowHandle);
                    }
                } else if (3 == lookMode) {
                    int xPositions[] = new int[2];
                    xPositions[0] = viewportX;
                    xPositions[1] = viewportX + viewportWidth / 2;

                    int yPositions[] = new int[2];
                    yPositions[0] = viewportY;
                    yPositions[1] = viewportY;

                    for (int i = 0; i < 2; i++) {
                        // Two half-width, full-height panes showing the same view.
                        FHSDK.viewport(xPositions[i], yPositions[i], viewportWidth / 2, viewportHeight);
                        FHSDK.eyeLookAt(windowHandle, viewYaw, viewPitch, 0);
                        FHSDK.draw(windowHandle);
                    }
                }
            } else {
                // Two panes side by side, each half the screen wide and as tall as the frame's
                // aspect needs, centred vertically. Example, screen 2340x1080 and frame 1920x1080:
                // width 1170, height 658, y 211.
                if (CameraManager.DISPLAY_SPLIT == CameraManager.getInstance().getDisplayType()) {
                    int squareWidth = screenWidth / 2;
                    int squareHeight = (int) (squareWidth * ((float) frameHeight / frameWidth));

                    int xPositions[] = new int[2];
                    xPositions[0] = 0;
                    xPositions[1] = squareWidth;

                    int yPositions[] = new int[2];
                    yPositions[0] = (screenHeight - squareHeight) / 2;
                    yPositions[1] = (screenHeight - squareHeight) / 2;

                    for (int i = 0; i < 2; i++) {
                        FHSDK.viewport(xPositions[i], yPositions[i], squareWidth, squareHeight);
                        FHSDK.draw(windowHandle);
                    }
                } else {
                    // The overlay is drawn over the full view, and the full-screen viewport is
                    // restored afterwards.
                    FHSDK.viewport(0, 0, screenWidth, screenHeight);
                    FHSDK.expandLookAt(windowHandle, lookOffset);
                    FHSDK.draw(windowHandle);

                    if (overlayEnabled) {
                        FHSDK.viewport(overlayX, overlayY, overlayViewWidth, overlayViewHeight);
                        FHSDK.draw(overlayWindow);
                        FHSDK.viewport(0, 0, screenWidth, screenHeight);
                    }
                }
            }
        }

        GlRenderHelper.endFrame();

        // The snapshot is taken after endFrame so it holds this frame's full drawing; the new
        // saver captures it at construction.
        if (photoPending) {
            photoPending = false;
            snapshotData = FHSDK.snapshot(viewportX, viewportY, viewportWidth, viewportHeight);
            photoSaver = new PhotoSaver();
            photoSaver.saveAsync();
        }
    }

    /**
     * Motion loop: it reschedules itself every 40 ms until the next renderer is constructed.
     */
    private Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            if (MODE_IDLE != displayMode && 6 != displayMode) {
                lookMode = 0;
            }

            // The animation starts only in a single view of displayMode 0 or in displayMode 6; at
            // maximum depth it animates back toward 0, otherwise toward maximum depth.
            if (snapRequested && ((MODE_IDLE == displayMode && 0 == lookMode) || 6 == displayMode)) {
                snapRequested = false;

                if (viewZoom != FHSDK.getMaxZDepth(windowHandle)) {
                    orbitReverse = false;
                } else {
                    orbitReverse = true;
                }

                handler.post(viewUpdater);
            }

            if (horizontalVelocity > 0.0f) {
                horizontalVelocity -= velocityStep;
                // A step below 5 (0.005 after dividing by 1000) also ends the fling, since further
                // ticks would move nothing.
                if (horizontalVelocity < 0.0f || (velocityStep / 1000.0f) < 0.005f) {
                    horizontalVelocity = 0.0f;
                }

                if (MODE_IDLE == displayMode || 6 == displayMode) {
                    if (0 == lookMode || 1 == lookMode) {
                        // Pitch turns by step*0.05 degrees per tick, 5 degrees at step 100, while
                        // the offset path below moves by step/1000, 0.1 at step 100.
                        viewPitch -= (velocityStep / 1000.0f) * 50.0f;
                    } else if (2 == lookMode) {
                        quadrantAngles[quadrantIndex] -= (velocityStep / 1000.0f) * 50.0f;
                    }
                } else {
                    lookOffset -= (velocityStep / 1000.0f);
                }
            } else if (horizontalVelocity < 0.0f) {
                horizontalVelocity += velocityStep;
                if (horizontalVelocity > 0.0f || (velocityStep / 1000.0f) < 0.005f) {
                    horizontalVelocity = 0.0f;
                }

                if (MODE_IDLE == displayMode || 6 == displayMode) {
                    if (0 == lookMode || 1 == lookMode) {
                        viewPitch += (velocityStep / 1000.0f) * 50.0f;
                    } else if (2 == lookMode) {
                        quadrantAngles[quadrantIndex] += (velocityStep / 1000.0f) * 50.0f;
                    }
                } else {
                    lookOffset += (velocityStep / 1000.0f);
                }
            }

            if (verticalVelocity > 0.0f) {
                verticalVelocity -= velocityStep;
                if (verticalVelocity < 0.0f || (velocityStep / 1000.0f) < 0.005f) {
                    verticalVelocity = 0.0f;
                }
                // Vertical flings turn yaw only in displayMode 6; every other mode shifts
                // lookOffset, including mode 0.
                if (6 == displayMode) {
                    viewYaw -= (velocityStep / 1000.0f) * 50.0f;
                } else {
                    lookOffset -= (velocityStep / 1000.0f);
                }
            } else if (verticalVelocity < 0.0f) {
                verticalVelocity += velocityStep;
                if (verticalVelocity > 0.0f || (velocityStep / 1000.0f) < 0.005f) {
                    verticalVelocity = 0.0f;
                }
                if (6 == displayMode) {
                    viewYaw += (velocityStep / 1000.0f) * 50.0f;
                } else {
                    lookOffset += (velocityStep / 1000.0f);
                }
            }

            // The step shrinks by 5 per tick, so a step of 100 reaches 0 after 20 ticks and the
            // next tick zeroes any remaining velocity.
            if (velocityStep > 0.0f) {
                velocityStep -= SPEED_DECAY;
            }

            handler.postDelayed(frameRunnable, 40);
        }
    };

    /**
     * Moves yaw, pitch and zoom toward an end in steps of one fiftieth of the window's limits,
     * four times larger going toward maximum depth, and reposts itself every 40 ms until zoom
     * reaches its target. If getMaxZDepth returned -50, zoom would step 4 per tick toward -50 and
     * be clamped there on the 13th tick.
     */
    private Runnable viewUpdater = new Runnable() {
        @Override
        public void run() {
            float deltaYaw = Math.abs(FHSDK.getMaxVDegress(windowHandle) / 50.0f);
            float deltaPitch = 1.8f;
            float deltaZoom = Math.abs(FHSDK.getMaxZDepth(windowHandle) / 50.0f);

            if (orbitReverse) {
                viewYaw -= deltaYaw;
                viewPitch += deltaPitch;
                viewZoom += deltaZoom;
            } else {
                viewYaw += deltaYaw * 4.0f;
                viewPitch -= deltaPitch * 4.0f;
                viewZoom -= deltaZoom * 4.0f;
            }

            // Yaw is kept between getMaxVDegress and 0, zoom between getMaxZDepth and 0; pitch is
            // not clamped.
            if (viewYaw < FHSDK.getMaxVDegress(windowHandle)) {
                viewYaw = FHSDK.getMaxVDegress(windowHandle);
            } else if (viewYaw > 0.0f) {
                viewYaw = 0.0f;
            }

            if (viewZoom < FHSDK.getMaxZDepth(windowHandle)) {
                viewZoom = FHSDK.getMaxZDepth(windowHandle);
            } else if (viewZoom > 0.0f) {
                viewZoom = 0.0f;
            }

            if ((orbitReverse && viewZoom != 0.0f) || (!orbitReverse && viewZoom != FHSDK.getMaxZDepth(windowHandle))) {
                handler.postDelayed(viewUpdater, 40);
            }
        }
    };

    /**
     * The callback field is static, so it applies to every instance; it is called with
     * yuvCallback's lock held.
     */
    public void setFrameCallback(FrameCallback callback) {
        this.frameCallback = callback;
    }

    /**
     * Recycles the caller's bitmap, and the pixels reach the overlay buffer on the next
     * onDrawFrame.
     */
    public void setOverlayBitmap(Bitmap bitmap) {
        overlayWidth = bitmap.getWidth();
        overlayHeight = bitmap.getHeight();
        ByteBuffer pixelBuffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
        bitmap.copyPixelsToBuffer(pixelBuffer);
        overlayPixels = pixelBuffer.array();
        bitmap.recycle();
        LogUtils.i(overlayWindow);
        overlayDirty = true;
    }

    /**
     * Coordinates are GL viewport units on the surface, used only when neither split nor
     * single-view modes are active.
     */
    public void setOverlayRegion(boolean enabled, int x, int y, int width, int height) {
        overlayEnabled = enabled;
        overlayX = x;
        overlayY = y;
        overlayViewWidth = width;
        overlayViewHeight = height;
    }

    /**
     * The photo is taken at the end of the next drawn frame; the listener is called on the saver's
     * thread, and only on success.
     */
    public void takePhoto(OnPhotographListener listener) {
        photoListener = listener;
        photoPending = true;
    }

    public void registerCallback() {
        FHSDK.registerUpdateCallBack(FHSDK.handle, yuvCallback);
    }

    /**
     * Shared lock for the frame: onDrawFrame synchronizes on this object while uploading.
     */
    public Define.YUVDataCallBackInterface yuvCallback = new Define.YUVDataCallBackInterface() {
        @Override
        public void update(int width, int height) {
            // Non-positive and unchanged sizes keep the current buffer, so a repeat call does not
            // drop a frame already waiting.
            if (width <= 0 || height <= 0) {
                return;
            }
            if (width == frameWidth && height == frameHeight) {
                return;
            }

            synchronized (this) {
                frameWidth = width;
                frameHeight = height;
                // 3/2 bytes per pixel, the YUV 4:2:0 size; 1280x720 gives 1,382,400 bytes.
                yuvBuffer = new byte[frameWidth * frameHeight * 3 / 2];
            }
        }

        @Override
        public void update(byte[] data) {
            synchronized (this) {
                if (null == yuvBuffer) {
                    return;
                }
                // Frames whose length does not match the current size are dropped, which covers
                // data arriving before or during a size change.
                if (data.length != yuvBuffer.length) {
                    return;
                }
                if (!updateEnabled) {
                    return;
                }

                // Copying lets the caller reuse its array; the GL thread reads only yuvBuffer.
                System.arraycopy(data, 0, yuvBuffer, 0, yuvBuffer.length);

                frameReady = true;

                if (null != frameCallback) {
                    // Runs with the lock held and passes the shared buffer itself, which the next
                    // frame overwrites, so a slow callback delays uploads.
                    frameCallback.onFrame(yuvBuffer, frameWidth, frameHeight);
                }
            }
        }
    };

    public interface FrameCallback {
        void onFrame(byte[] data, int width, int height);
    }

    /**
     * Each photo uses a new saver and thread. The saver keeps the snapshot and viewport size of the
     * moment it was made, whatever the surface or a later photo does before it runs.
     */
    private class PhotoSaver implements Runnable {
        /**
         * Field initializers copy the outer values when the saver is constructed, before saveAsync
         * starts its thread.
         */
        private final byte[] snapshotData = FrameRenderer.this.snapshotData;
        private final int viewportWidth = FrameRenderer.this.viewportWidth;
        private final int viewportHeight = FrameRenderer.this.viewportHeight;

        public void saveAsync() {
            new Thread(this).start();
        }

        @Override
        public void run() {
            synchronized (this) {
                LogUtils.i(snapshotData.length);
                byte[] flippedData = new byte[snapshotData.length];
                // GL snapshots run bottom-up, so row i is copied to row height-1-i; with height
                // 1920, row 0 becomes row 1919. Each row is width*4 bytes.
                for (int i = 0; i < viewportHeight; i++) {
                    int srcOffset = i * viewportWidth * 4;
                    int dstOffset = (viewportHeight - i - 1) * viewportWidth * 4;
                    for (int j = 0; j < viewportWidth * 4; j++) {
                        flippedData[dstOffset + j] = snapshotData[srcOffset + j];
                    }
                }

                ByteBuffer pixelBuffer;
                pixelBuffer = ByteBuffer.wrap(flippedData);
                pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
                pixelBuffer.rewind();

                File photoFile = MediaFileUtils.createImageFile(BaseApplication.SAVE_PATH);
                BufferedOutputStream outputStream = null;
                try {
                    outputStream = new BufferedOutputStream(new FileOutputStream(photoFile));
                    // The bitmap matches the viewport size, so the buffer holds exactly
                    // width*height*4 bytes.
                    Bitmap bitmap = Bitmap.createBitmap(viewportWidth, viewportHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(pixelBuffer);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    bitmap.recycle();

                    // Reached only after the whole JPEG was written to the stream without an
                    // exception.
                    if (null != photoListener) {
                        photoListener.onSuccess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // No partly written photo is left behind.
                    photoFile.delete();
                } finally {
                    // The stream is closed whether or not the write succeeded.
                    if (null != outputStream) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

}
