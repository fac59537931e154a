/*
 * Tests PhotoProcessor.captureFrame for local and local-plus-remote saving. Its settings and
 * listeners are static, so tearDown clears callbacks, watermark, save mode and filter after each
 * test. Listeners append named events to a shared list that the tests poll. brightestQuarter and
 * brightPixels measure where and how much watermark text landed on the saved JPEG. The device's
 * original is a JPEG written into DeviceRule's picture folder.
 */
package com.valdelix.baselibrary.photo;

import static com.valdelix.baselibrary.device.DeviceRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.valdelix.baselibrary.device.DeviceRule;
import com.valdelix.baselibrary.gl.filter.type.SourceType;
import com.valdelix.baselibrary.model.MediaPixel;
import com.valdelix.baselibrary.model.MediaSave;
import com.valdelix.baselibrary.model.Watermark;
import com.valdelix.baselibrary.resolution.Resolution;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Under Robolectric the GL calls do nothing, so captured and filtered pictures are blank: these
 * tests follow the pipeline around them (scale, watermark, JPEG, callbacks, the device's original).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoProcessorTest {

    @Rule
    public DeviceRule rule = new DeviceRule();
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Callbacks can arrive on other threads, so a copy-on-write list lets the test read while they
     * add.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        PhotoProcessor.setCallback(null);
        PhotoProcessor.setPhotographListener(null);
        PhotoProcessor.setWatermark(null);
        PhotoProcessor.setSaveMode(null);
        PhotoProcessor.setSourceType(SourceType.SOURCE);
    }

    private void listen() {
        PhotoProcessor.setPhotographListener(() -> events.add("success"));
        PhotoProcessor.setCallback(new PhotoProcessor.PhotoCallback() {
            @Override
            public void onStartAnim(Bitmap bitmap) {
                events.add("anim");
            }

            @Override
            public void onProgress(int current) {
                events.add("progress " + current);
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }
        });
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The brightest quarter of the picture: 0 top left, 1 top right, 2 bottom left, 3 bottom right. */
    private static int brightestQuarter(Bitmap bitmap) {
        // Samples every second pixel in each direction and sums the green values per quarter. The
        // index is 2 for the lower half plus 1 for the right half, so in a 640x360 picture pixel
        // (400, 100) adds to quarter 1. Ties keep the lower index.
        long[] sums = new long[4];
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int quarter = (y < bitmap.getHeight() / 2 ? 0 : 2) + (x < bitmap.getWidth() / 2 ? 0 : 1);
                sums[quarter] += Color.green(bitmap.getPixel(x, y));
            }
        }
        int best = 0;
        for (int i = 1; i < 4; i++) {
            if (sums[i] > sums[best]) {
                best = i;
            }
        }
        return best;
    }

    private static int brightPixels(Bitmap bitmap) {
        // Counts every pixel whose green value exceeds 128, used here as a measure of how much
        // white text is on the picture.
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                count += Color.green(bitmap.getPixel(x, y)) > 128 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void localCaptureIsScaledWatermarkedAndSaved() throws Exception {
        listen();
        PhotoProcessor.setSaveMode(MediaSave.LOCAL);
        // With scaling on and P_VGA set, a 320x240 capture is saved at 640x360.
        PhotoProcessor.setScaleEnabled(true);
        Resolution.setResolution(MediaPixel.P_VGA);
        // The directions are listed in quarter order, so the text for direction i must make
        // quarter i the brightest.
        Watermark.Direction[] directions = {Watermark.Direction.LEFT_TOP, Watermark.Direction.RIGHT_TOP,
                Watermark.Direction.LEFT_BOTTOM, Watermark.Direction.RIGHT_BOTTOM};
        int[] text = new int[4];
        for (int i = 0; i < directions.length; i++) {
            PhotoProcessor.setWatermark(new Watermark("WWWWWW", 40, Color.WHITE, 8, directions[i]));
            File photo = new File(temp.getRoot(), "local" + i + ".jpg");
            PhotoProcessor.captureFrame(photo, 320, 240);
            Bitmap saved = decode(photo);
            assertEquals(640, saved.getWidth());
            assertEquals(360, saved.getHeight());
            assertEquals(directions[i].name(), i, brightestQuarter(saved));
            text[i] = brightPixels(saved);
        }
        // the whole text is on the picture in each corner
        for (int i = 0; i < 3; i++) {
            // Each of the first three corners must show more than 90% of the bottom-right corner's
            // text pixels, so no corner clips the text.
            assertTrue(directions[i].name() + " " + text[i] + " of " + text[3], text[i] > text[3] * 0.9);
        }
        // Waits until four events have arrived, then checks that the first is "success".
        await("success", () -> events.size() == 4, 2000);
        assertEquals("success", events.get(0));

        // a file that cannot be written: the caller gets the error, and no success
        try {
            // A missing folder makes captureFrame throw IOException to the caller. Idling the main
            // looper then flushes any posted callbacks, and the count must still be four.
            PhotoProcessor.captureFrame(new File(temp.getRoot(), "missing/local.jpg"), 320, 240);
            fail("no folder to write into");
        } catch (IOException expected) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, events.size());
    }

    @Test
    public void localRemoteCaptureSavesTheDevicesOriginalFiltered() throws Exception {
        // A 400x300 blue JPEG becomes the device's original on its card.
        Bitmap original = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        original.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        original.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Files.write(new File(rule.folder, "picture/IMG_0001.jpg").toPath(), jpeg.toByteArray());
        listen();
        PhotoProcessor.setSaveMode(MediaSave.LOCAL_REMOTE);
        PhotoProcessor.setSourceType(SourceType.ANTIQUE);
        // With scaling off and the ANTIQUE filter, the saved photo keeps the original's 400x300
        // size rather than the capture's 320x240.
        PhotoProcessor.setScaleEnabled(false);

        File photo = new File(temp.getRoot(), "remote.jpg");
        PhotoProcessor.captureFrame(photo, 320, 240);
        await("complete", () -> events.contains("complete"), 10000);
        Bitmap saved = decode(photo);
        assertArrayEquals(new int[]{400, 300}, new int[]{saved.getWidth(), saved.getHeight()});
        assertTrue(events.toString(), events.contains("success") && events.contains("anim") && events.contains("progress 100"));
    }

    @Test
    public void localRemoteCaptureFallsBackToTheScaledLocalFrame() throws Exception {
        listen();
        // No original is on the card, so the 320x240 capture is scaled to the P_720 size,
        // 1280x720.
        PhotoProcessor.setSaveMode(MediaSave.LOCAL_REMOTE);
        Resolution.setResolution(MediaPixel.P_720);
        File photo = new File(temp.getRoot(), "fallback.jpg");
        PhotoProcessor.captureFrame(photo, 320, 240);
        await("complete", () -> events.contains("complete"), 10000);
        Bitmap saved = decode(photo);
        assertArrayEquals(new int[]{1280, 720}, new int[]{saved.getWidth(), saved.getHeight()});
    }
}
