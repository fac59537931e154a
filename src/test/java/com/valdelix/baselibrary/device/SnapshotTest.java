/*
 * Exercises YUV2JPEG.convert end to end for the default and SYNC_4K photograph handles, using
 * DeviceRule's device and a JPEG written into its picture folder as the device's original. Each
 * test registers listeners that append named events to one shared list and starts a conversion on
 * a synthetic NV21 frame. It then waits for a "complete" event and inspects the output file, the
 * events or what the device received. YUV2JPEG, PlayInfo, FrameTransfer, TFCardUtils and FtpUtils
 * hold static state, so tearDown puts back the fields these tests change. Nv21YuvImageShadow
 * supplies the JPEG encoding of YUV frames.
 */
package com.valdelix.baselibrary.device;

import static com.valdelix.baselibrary.device.DeviceRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.fh.lib.PlayInfo;
import com.fh.lib.YUV2JPEG;
import com.valdelix.baselibrary.listeners.OnHandleListener;
import com.valdelix.baselibrary.model.PhotographHandle;
import com.valdelix.baselibrary.utils.FrameTransfer;
import com.valdelix.baselibrary.utils.FtpUtils;
import com.valdelix.baselibrary.utils.TFCardUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Nv21YuvImageShadow.class)
public class SnapshotTest {

    @Rule
    public DeviceRule rule = new DeviceRule();
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Callbacks may arrive on other threads while the test polls, hence a copy-on-write list. Both
     * the save listener and the handle listener add "complete", so waiting for it does not tell
     * which one finished.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        YUV2JPEG.setHandle(PhotographHandle.DEFAULT);
        YUV2JPEG.setOnSavePicturesPListener(null);
        YUV2JPEG.setOnPhotographListener(null);
        YUV2JPEG.setOnHandleListener(null);
        PlayInfo.deviceType = null;
        FrameTransfer.uploadEnabled = false;
        TFCardUtils.EXIST_CARD = false;
        FtpUtils.logout();
    }

    /** A JPEG original on the device's card. */
    private byte[] original() throws Exception {
        // The bytes are returned as well as written, so a test can compare the saved photo byte
        // for byte with what the device served.
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Files.write(new File(rule.folder, "picture/IMG_0001.jpg").toPath(), jpeg.toByteArray());
        return jpeg.toByteArray();
    }

    private static byte[] nv21(int width, int height) {
        // NV21 needs width * height luma bytes plus half as many chroma bytes, so 64x48 gives 3072
        // + 1536 = 4608. Luma 120 with neutral chroma 128 decodes to flat gray.
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, 0, width * height, (byte) 120);
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    private static int[] size(File jpeg) throws Exception {
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is parsed, so outWidth and outHeight are filled without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    private void listen() {
        // Each callback maps to a fixed string. The anim event carries the scaled bitmap's width,
        // so a 640-wide preview shows up as "anim 640".
        YUV2JPEG.setOnPhotographListener(() -> events.add("success"));
        YUV2JPEG.setOnSavePicturesPListener(new YUV2JPEG.OnSavePicturesPListener() {
            @Override
            public void onStartAnim(Bitmap scale) {
                events.add("anim " + scale.getWidth());
            }

            @Override
            public void onProgress(int progress) {
                events.add("progress " + progress);
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }
        });
        YUV2JPEG.setOnHandleListener(new OnHandleListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onFall() {
                events.add("fall");
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }
        });
    }

    @Test
    public void defaultHandleSavesTheDevicesOriginal() throws Exception {
        byte[] original = original();
        listen();
        File sink = new File(temp.getRoot(), "shot.jpg");
        // convert returns 1 at once; the file, the events and the device's "photo" channel are
        // checked only after "complete" arrives.
        assertEquals(1, YUV2JPEG.convert(nv21(64, 48), sink.getPath(), 64, 48, 0));
        await("saved", () -> events.contains("complete"), 10000);
        // The default handle stores the device's JPEG unchanged rather than re-encoding the local
        // frame.
        assertArrayEquals(original, Files.readAllBytes(sink.toPath()));
        assertTrue(events.toString(), events.contains("success") && events.contains("anim 640") && events.contains("progress 100"));
        // The photo request must appear as this exact byte run somewhere in what the device
        // received on its "photo" channel.
        assertTrue(DeviceRule.contains(rule.device.received("photo"), new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0x11, 0x11}));
    }

    @Test
    public void defaultHandleScalesTheLocalFrameWhenTheDeviceSendsNone() throws Exception {
        // No original is written to the card here, so the saved picture is the 64x48 local frame
        // scaled up to 3840x2160.
        PlayInfo.deviceType = PlayInfo.DeviceType.UDP_4K;
        listen();
        File sink = new File(temp.getRoot(), "local.jpg");
        YUV2JPEG.convert(nv21(64, 48), sink.getPath(), 64, 48, 0);
        await("saved", () -> events.contains("complete"), 10000);
        assertArrayEquals(new int[]{3840, 2160}, size(sink));
    }

    @Test
    public void sync4kFetchesScalesAndUploadsTheFrame() throws Exception {
        original();
        // With SYNC_4K, uploads enabled and a card present, the handle reports "start" first. The
        // 4K file is also written to the device's picture folder under the sink's file name.
        YUV2JPEG.setHandle(PhotographHandle.SYNC_4K);
        FrameTransfer.uploadEnabled = true;
        TFCardUtils.EXIST_CARD = true;
        listen();
        File sink = new File(temp.getRoot(), "IMG_4K.jpg");
        YUV2JPEG.convert(nv21(64, 48), sink.getPath(), 64, 48, 0);
        await("saved", () -> events.contains("complete"), 15000);
        assertEquals("start", events.get(0));
        assertArrayEquals(new int[]{3840, 2160}, size(sink));
        assertArrayEquals(Files.readAllBytes(sink.toPath()),
                Files.readAllBytes(new File(rule.folder, "picture/IMG_4K.jpg").toPath()));
    }

    @Test
    public void sync4kFallsBackToTheYuvFrame() throws Exception {
        // With no original on the card, SYNC_4K falls back to scaling the YUV frame.
        YUV2JPEG.setHandle(PhotographHandle.SYNC_4K);
        listen();
        File sink = new File(temp.getRoot(), "fallback.jpg");
        YUV2JPEG.convert(nv21(64, 48), sink.getPath(), 64, 48, 0);
        await("saved", () -> events.contains("complete"), 15000);
        assertArrayEquals(new int[]{3840, 2160}, size(sink));

        // the device sends bytes that are no picture: the photo fails, leaving no file and no crash
        Files.write(new File(rule.folder, "picture/IMG_0001.jpg").toPath(), new byte[]{1, 2, 3});
        File broken = new File(temp.getRoot(), "broken.jpg");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions from background threads are collected here instead of reaching the previous
        // default handler, which the finally block restores for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            YUV2JPEG.convert(nv21(64, 48), broken.getPath(), 64, 48, 0);
            await("failed", () -> events.contains("fall"), 15000);
            // After "fall", this short wait lets late work on other threads still write a file or
            // throw before the checks run.
            Thread.sleep(200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertFalse(broken.exists());
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void yuvFramesBecomeBitmaps() {
        byte[] i420 = nv21(64, 48);
        // toBitmap keeps the frame's size, while toSmallBitmap returns 640x360 even for a 64x48
        // frame, so it scales up as well as down.
        Bitmap full = YUV2JPEG.toBitmap(i420, 64, 48);
        assertEquals(64, full.getWidth());
        assertEquals(48, full.getHeight());
        Bitmap small = YUV2JPEG.toSmallBitmap(i420, 64, 48);
        assertEquals(640, small.getWidth());
        assertEquals(360, small.getHeight());
    }
}
