/*
 * Tests FrameRenderer's frame intake, display modes, fling and orbit motion, overlay and photo
 * capture. Much of the renderer's state is static: modes, view angles, zoom, flags and the window
 * handle. setUp and tearDown therefore reset it, and every test starts from a renderer whose
 * surface is 640x360 to match its display metrics. Motion advances as the tests run the main
 * looper through Robolectric's shadow. Drawing and photos are driven by calling onDrawFrame
 * directly.
 */
package com.valdelix.baselibrary.panorama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.fh.lib.FHSDK;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.manager.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The test plays the GL thread by calling the renderer's callbacks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameRendererTest {

    private FrameRenderer renderer;

    /**
     * The display metrics are given as 640x360, the same size the surface gets in setUp.
     */
    private static FrameRenderer newRenderer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = 640;
        metrics.heightPixels = 360;
        return new FrameRenderer(activity, new GLSurfaceView(activity), metrics);
    }

    @Before
    public void setUp() {
        renderer = newRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 360);
        // Reset after the surface callbacks because both fields are static and other tests change
        // them.
        FrameRenderer.displayMode = 0;
        FrameRenderer.lookMode = 0;
    }

    @After
    public void tearDown() {
        // Static view angles and flags would otherwise carry into the next test, as would the
        // shared CameraManager mode.
        FrameRenderer.viewPitch = 0;
        FrameRenderer.viewYaw = 0;
        FrameRenderer.lookOffset = 0;
        FrameRenderer.fourViewEnabled = false;
        CameraManager.getInstance().setDisplayMode(CameraManager.MODE_DEFAULT);
    }

    /**
     * Polls every 50 ms for up to 10 s; the one-element array is the flag the save callback sets
     * from another thread.
     */
    private static void awaitSaved(boolean[] saved) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!saved[0] && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(saved[0]);
    }

    private static byte[] frame(int width, int height) {
        // width * height * 3 / 2 zero bytes, so 64x48 gives 4608.
        return new byte[width * height * 3 / 2];
    }

    @Test
    public void keepsFramesOfTheAnnouncedSizeAndDrawsEveryMode() {
        List<int[]> seen = new ArrayList<>();
        renderer.setFrameCallback((data, w, h) -> seen.add(new int[]{data.length, w, h}));
        FHSDK.deliverYuv(FHSDK.handle, 64, 48, frame(64, 48));
        // Delivering a 64x48 frame announces that size. A 32x32 frame is 1536 bytes against 4608,
        // so it is not passed on.
        renderer.yuvCallback.update(frame(32, 32));
        assertEquals("a frame of another size is dropped", 1, seen.size());
        assertArrayEquals(new int[]{64 * 48 * 3 / 2, 64, 48}, seen.get(0));

        // Modes 0 and 6 are each drawn with all four look modes, and every draw must leave the
        // window's display mode equal to displayMode.
        for (int mode : new int[]{0, 6}) {
            for (int look = 0; look < 4; look++) {
                FrameRenderer.displayMode = mode;
                FrameRenderer.lookMode = look;
                renderer.onDrawFrame(null);
                assertEquals(mode, FHSDK.getDisplayMode(FrameRenderer.windowHandle));
            }
        }
        long window = FrameRenderer.windowHandle;
        // Mode 9 differs from the mode the window was built with, so drawing replaces
        // windowHandle.
        FrameRenderer.displayMode = 9;
        renderer.onDrawFrame(null);
        assertNotEquals("a new mode rebuilds the window", window, FrameRenderer.windowHandle);
        assertEquals(9, FHSDK.getDisplayMode(FrameRenderer.windowHandle));
        CameraManager.getInstance().setDisplayMode(CameraManager.MODE_VR);
        // These draws carry no assertions; they must finish without throwing in VR, four-view and
        // the alternate pipeline. useAlternatePipeline is reset here because tearDown does not
        // reset it.
        renderer.onDrawFrame(null);
        FrameRenderer.fourViewEnabled = true;
        FrameRenderer.useAlternatePipeline = true;
        renderer.onDrawFrame(null);
        FrameRenderer.useAlternatePipeline = false;
    }

    @Test
    public void flingsDecayToRestAndTheOrbitRunsToItsEnd() {
        // a renderer made for a recreated screen takes over the motion loop: one step a tick
        renderer = newRenderer();
        // The motion is checked against the pitch captured here, not against zero.
        float pitch = FrameRenderer.viewPitch;
        // After one 40 ms tick the step is 90. Two seconds later the pitch has dropped by 52.5,
        // and a further second leaves it unchanged, so the fling has decayed to rest.
        FrameRenderer.setHorizontalSpeed(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        assertEquals(90f, FrameRenderer.velocityStep, 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(pitch - 52.5f, FrameRenderer.viewPitch, 0.01f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("at rest", pitch - 52.5f, FrameRenderer.viewPitch, 0.01f);

        FrameRenderer.displayMode = 6;
        // In mode 6, a vertical fling of -2000 moves the yaw by +52.5, the same distance as the
        // horizontal fling with the opposite sign.
        FrameRenderer.setVerticalSpeed(-2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(52.5f, FrameRenderer.viewYaw, 0.01f);

        FrameRenderer.displayMode = 0;
        FrameRenderer.viewYaw = 0;
        // With yaw at 0 in mode 0, a snap request runs the orbit. After three seconds it ends
        // reversed, with zoom 0 and yaw at the window's maximum vertical degrees; a second request
        // ends at the window's maximum depth.
        FrameRenderer.snapRequested = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(FrameRenderer.orbitReverse);
        assertEquals(0f, FrameRenderer.viewZoom, 0f);
        assertEquals(FHSDK.getMaxVDegress(FrameRenderer.windowHandle), FrameRenderer.viewYaw, 0f);
        FrameRenderer.snapRequested = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(FHSDK.getMaxZDepth(FrameRenderer.windowHandle), FrameRenderer.viewZoom, 0f);
    }

    @Test
    public void overlayIsTakenAndDrawnOverTheView() {
        Bitmap overlay = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // setOverlayBitmap recycles the bitmap it is given, so a caller must not use that bitmap
        // afterwards.
        renderer.setOverlayBitmap(overlay);
        assertTrue(overlay.isRecycled());
        renderer.setOverlayRegion(true, 10, 10, 64, 64);
        // Mode 9 is drawn with an overlay region set; only finishing without an exception is
        // checked.
        FrameRenderer.displayMode = 9;
        FHSDK.deliverYuv(FHSDK.handle, 64, 48, frame(64, 48));
        renderer.onDrawFrame(null);
    }

    @Test
    public void takePhotoSavesTheViewUnderSavePath() throws Exception {
        boolean[] saved = {false};
        // listFiles returns null when the folder does not exist, and that case counts as 0 files.
        File[] before = new File(BaseApplication.SAVE_PATH).listFiles((dir, name) -> name.endsWith(".jpg"));
        FHSDK.deliverYuv(FHSDK.handle, 64, 48, frame(64, 48));
        renderer.takePhoto(() -> saved[0] = true);
        renderer.onDrawFrame(null);
        awaitSaved(saved);
        File[] after = new File(BaseApplication.SAVE_PATH).listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals((before == null ? 0 : before.length) + 1, after.length);
        byte[] jpeg = java.nio.file.Files.readAllBytes(after[0].toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The photo has the surface's 640x360 size.
        assertEquals(640, photo.getWidth());
        assertEquals(360, photo.getHeight());

        // the surface grows before the saver of the next photo runs: that photo keeps its size
        Field saverField = FrameRenderer.class.getDeclaredField("photoSaver");
        saverField.setAccessible(true);
        Object saver = saverField.get(renderer);
        saved[0] = false;
        // Holding the saver's monitor keeps the save waiting, as the test relies on, while the
        // photo is drawn and the surface is resized to 1280x720.
        synchronized (saver) {
            renderer.takePhoto(() -> saved[0] = true);
            renderer.onDrawFrame(null);
            renderer.onSurfaceChanged(null, 1280, 720);
        }
        awaitSaved(saved);
        // Every saved JPEG, including the one taken before the resize, must still be 640 wide.
        for (File file : new File(BaseApplication.SAVE_PATH).listFiles((dir, name) -> name.endsWith(".jpg"))) {
            jpeg = java.nio.file.Files.readAllBytes(file.toPath());
            assertEquals(640, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        }
    }
}
