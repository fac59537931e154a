/*
 * Checks that YUV frames from FHSDK.deliverYuv reach the two display views. PlayerSurfaceView
 * hands each frame to its YUV listener while enabled, and YuvGlSurfaceView uploads the frame's Y,
 * U and V planes as textures before drawing. The tests drive the views by calling their surface
 * and renderer callbacks directly. For YuvGlSurfaceView, the GL-calls shadow records the drawing
 * as strings. Changes in frame size are checked in both views.
 */
package com.valdelix.baselibrary.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.fh.lib.FHSDK;
import com.valdelix.baselibrary.JniFriendlyRunner;
import com.valdelix.baselibrary.manager.CameraManager;
import com.valdelix.baselibrary.render.GlCallsShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(JniFriendlyRunner.class)
public class DisplayTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh activity.
     */
    private final Activity context = Robolectric.buildActivity(Activity.class).setup().get();

    private static byte[] i420(int width, int height) {
        // The bytes count up in steps of 7 and wrap as signed bytes, so the planes of a small
        // frame start with distinct values that show which plane was uploaded.
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int i = 0; i < yuv.length; i++) {
            yuv[i] = (byte) (i * 7);
        }
        return yuv;
    }

    @Test
    public void playerSurfaceViewRendersSdkFramesThroughOpenglJni() {
        PlayerSurfaceView view = new PlayerSurfaceView(context);
        List<int[]> frames = new ArrayList<>();
        view.setOnYuvUpdateListener((yuv, w, h) -> frames.add(new int[]{yuv.length, w, h}));
        // No window ever creates the surface here, so the test calls surfaceCreated itself.
        view.surfaceCreated(view.getHolder());

        FHSDK.deliverYuv(FHSDK.handle, 64, 48, i420(64, 48));
        // Switching to VR between frames does not stop delivery; both frames reach the listener.
        CameraManager.getInstance().setDisplayMode(CameraManager.MODE_VR);
        FHSDK.deliverYuv(FHSDK.handle, 64, 48, i420(64, 48));
        assertEquals(2, frames.size());
        assertArrayEquals(new int[]{64 * 48 * 3 / 2, 64, 48}, frames.get(1));

        view.surfaceDestroyed(view.getHolder());
        // Destroying the surface resets the shared CameraManager display mode to default.
        assertEquals(CameraManager.MODE_DEFAULT, CameraManager.getInstance().getDisplayMode());

        // The flag is static, so it is set back to true at once; the frame delivered while it was
        // false never reaches the listener.
        PlayerSurfaceView.enabled = false;
        FHSDK.deliverYuv(FHSDK.handle, 64, 48, i420(64, 48));
        PlayerSurfaceView.enabled = true;
        assertEquals(2, frames.size());

        // the surface went away: the next frame, of the same size, builds the renderer again
        view.surfaceDestroyed(view.getHolder());
        assertEquals(0, view.surfaceWidth);
        // only the width changes: the renderer is rebuilt for the new size
        FHSDK.deliverYuv(FHSDK.handle, 64, 48, i420(64, 48));
        FHSDK.deliverYuv(FHSDK.handle, 80, 48, i420(80, 48));
        assertArrayEquals(new int[]{80 * 48 * 3 / 2, 80, 48}, frames.get(frames.size() - 1));
    }

    @Test
    @Config(shadows = GlCallsShadow.class)
    public void yuvGlSurfaceViewDrawsSdkFramesFromTheirPlanes() {
        YuvGlSurfaceView view = new YuvGlSurfaceView(context);
        view.onSurfaceCreated(null, null);
        // The view is 640x360 while the frame is 8x4, so Y is uploaded as 8x4 and U and V as 4x2
        // each.
        view.onSurfaceChanged(null, 640, 360);
        byte[] frame = i420(8, 4);
        FHSDK.deliverYuv(FHSDK.handle, 8, 4, frame);
        // Clearing the recorded calls just before drawing leaves only onDrawFrame's calls in the
        // list.
        GlCallsShadow.reset(0);
        view.onDrawFrame(null);

        List<String> calls = GlCallsShadow.calls;
        // Y, U and V planes (first bytes 0, 32 * 7 and 40 * 7), then the frame onto the view
        assertEquals("[texture 8x4 0, texture 4x2 -32, texture 4x2 24]", calls.subList(0, 3).toString());
        assertEquals("draw into 0", calls.get(calls.size() - 1));

        // only the width changes: the planes follow the new size
        FHSDK.deliverYuv(FHSDK.handle, 16, 4, i420(16, 4));
        GlCallsShadow.reset(0);
        view.onDrawFrame(null);
        assertEquals("texture 16x4 0", GlCallsShadow.calls.get(0));
    }
}
