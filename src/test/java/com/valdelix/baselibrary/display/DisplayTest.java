package com.valdelix.baselibrary.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.fh.lib.FHSDK;
import com.valdelix.baselibrary.JniFriendlyRunner;
import com.valdelix.baselibrary.manager.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(JniFriendlyRunner.class)
public class DisplayTest {

    private final Activity context = Robolectric.buildActivity(Activity.class).setup().get();

    private static byte[] i420(int width, int height) {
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
        view.surfaceCreated(view.getHolder());

        FHSDK.deliverYuv(FHSDK.handle, 64, 48, i420(64, 48));
        CameraManager.getInstance().setDisplayMode(CameraManager.MODE_VR);
        FHSDK.deliverYuv(FHSDK.handle, 64, 48, i420(64, 48));
        assertEquals(2, frames.size());
        assertArrayEquals(new int[]{64 * 48 * 3 / 2, 64, 48}, frames.get(1));

        view.surfaceDestroyed(view.getHolder());
        assertEquals(CameraManager.MODE_DEFAULT, CameraManager.getInstance().getDisplayMode());

        PlayerSurfaceView.enabled = false;
        FHSDK.deliverYuv(FHSDK.handle, 64, 48, i420(64, 48));
        PlayerSurfaceView.enabled = true;
        assertEquals(2, frames.size());
    }

    @Test
    public void yuvGlSurfaceViewSplitsSdkFramesIntoPlanes() throws Exception {
        YuvGlSurfaceView view = new YuvGlSurfaceView(context);
        view.onSurfaceCreated(null, null);
        byte[] frame = i420(8, 4);
        FHSDK.deliverYuv(FHSDK.handle, 8, 4, frame);
        view.onDrawFrame(null);

        assertArrayEquals(java.util.Arrays.copyOfRange(frame, 0, 32), plane(view, "yBuffer"));
        assertArrayEquals(java.util.Arrays.copyOfRange(frame, 32, 40), plane(view, "uBuffer"));
        assertArrayEquals(java.util.Arrays.copyOfRange(frame, 40, 48), plane(view, "vBuffer"));
    }

    private static byte[] plane(YuvGlSurfaceView view, String name) throws Exception {
        Field field = YuvGlSurfaceView.class.getDeclaredField(name);
        field.setAccessible(true);
        return ((ByteBuffer) field.get(view)).array();
    }
}
