/*
 * Runs the live view end to end. BaseApplication connects to the device that DeviceRule serves,
 * LiveViewActivity opens, and the test calls the renderer's surface and draw callbacks itself in
 * place of the GL thread. The tests cover a YUV stream, a JPEG stream, H.264 through a
 * pass-through codec, a screen that rebuilds itself once the device appears, and the country code
 * sent for a 5G device type. connectAndOpen, drawFrames, renderer and close are shared with
 * LiveViewActionsTest. tearDown resets the static PlayInfo fields the tests set.
 */
package com.valdelix.baselibrary.render;

import static com.valdelix.baselibrary.device.DeviceRule.await;
import static com.valdelix.baselibrary.device.DeviceRule.contains;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;

import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.device.DeviceRule;
import com.valdelix.baselibrary.example.LiveViewActivity;
import com.valdelix.baselibrary.gl.renderer.GlRenderer;
import com.valdelix.standin.DeviceStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The live view against the device stand-in; the test plays the GL thread. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {

    @Rule
    public DeviceRule rule = new DeviceRule();

    /**
     * Stays null in the test that builds its own screen only after stopping the device, and when a
     * test fails before opening; tearDown checks for this.
     */
    private ActivityController<LiveViewActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            close(controller, rule);
        }
        PlayInfo.udpDevType = 0;
        PlayInfo.decodeType = 0;
        PlayInfo.deviceType = null;
        PlayInfo.frameWidth = 0;
        PlayInfo.frameHeight = 0;
        PlayInfo.streamMode = 0;
    }

    /** The app connects to the device, then the live view opens. */
    static ActivityController<LiveViewActivity> connectAndOpen() {
        // onCreate is called again to start the app's connection; the screen is built only after
        // isDeviceConnected holds (up to 8000 ms), and setup() runs create, start and resume.
        BaseApplication.getInstance().onCreate();
        await("the link", BaseApplication::isDeviceConnected, 8000);
        return Robolectric.buildActivity(LiveViewActivity.class).setup();
    }

    private LiveViewActivity open() {
        controller = connectAndOpen();
        return controller.get();
    }

    /**
     * Stops the play and closes the screen. The stop runs on a thread of its own and acts on the
     * shared play handle, so the next screen waits for it (the video-off command is its last act).
     */
    static void close(ActivityController<LiveViewActivity> controller, DeviceRule rule) {
        // received keeps everything sent so far, so the stop is recognised by a rise in the count
        // of those bytes.
        int sent = count(rule.device.received("tcp"));
        controller.get().stop();
        await("the stop", () -> count(rule.device.received("tcp")) > sent, 5000);
        // The activity's lifecycle is ended only after the device has seen the stop.
        controller.pause().stop().destroy();
    }

    /**
     * Slides a 5-byte window over the log and counts each exact match; for example, a log holding
     * the pattern twice gives 2.
     */
    private static int count(byte[] sent) {
        int count = 0;
        byte[] videoOff = {(byte) 0xFF, 0x53, 0x54, 0x10, 0x00};
        for (int i = 0; i + videoOff.length <= sent.length; i++) {
            if (contains(java.util.Arrays.copyOfRange(sent, i, i + videoOff.length), videoOff)) {
                count++;
            }
        }
        return count;
    }

    static GlRenderer renderer() {
        // The renderer belongs to the PlayerManager singleton, not to the activity.
        return PlayerManager.getInstance().renderer;
    }

    /** Draws frames (as the GL thread would) until the renderer has drawn frames of the stream's size. */
    static void drawFrames() {
        GlRenderer renderer = renderer();
        // The surface is created and sized 1280x720 before any draw, in the order a GLSurfaceView
        // would call these.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        int before = renderer.getFramesDrawn();
        await("frames", () -> {
            renderer.onDrawFrame(null);
            // At least three frames beyond the starting count must be drawn.
            return renderer.getFramesDrawn() > before + 2;
        }, 8000);
        // The frame size read from the stream must match DeviceStandIn's constants.
        assertEquals(DeviceStandIn.STREAM_WIDTH, PlayInfo.frameWidth);
        assertEquals(DeviceStandIn.STREAM_HEIGHT, PlayInfo.frameHeight);
    }

    @Test
    public void yuvStreamIsRenderedAndHandedOutUntilStopped() throws Exception {
        LiveViewActivity activity = open();
        // With the default udpDevType 0, the surface is bound and decoding goes through
        // DecodeRenderer.
        assertTrue(activity.isBindSurfaceViewed());
        assertTrue(renderer() instanceof com.valdelix.baselibrary.play.render.DecodeRenderer);
        drawFrames();
        // The device must have received the stream-start bytes, which end in 0x01.
        assertTrue(contains(rule.device.received("tcp"), new byte[]{(byte) 0xFF, 0x53, 0x54, 0x10, 0x01}));

        activity.outputFrames(true);
        await("output frames", () -> activity.outputFrames.size() > 1, 5000);
        // Each output entry is a frame size; the first must be "320x240".
        assertEquals("320x240", activity.outputFrames.get(0));
        // After stop and a 300 ms settle, the output list must not grow over 500 ms.
        activity.stop();
        Thread.sleep(300);
        int frames = activity.outputFrames.size();
        Thread.sleep(500);
        assertEquals(frames, activity.outputFrames.size());
        await("video off", () -> contains(rule.device.received("tcp"), new byte[]{(byte) 0xFF, 0x53, 0x54, 0x10, 0x00}), 3000);

        // A YUV 4:2:0 frame of 320x240 takes 320 * 240 * 3 / 2 = 115200 bytes: 76800 for Y and
        // 19200 for each chroma plane.
        releaseWithAFrameQueued(() -> PlayerManager.getInstance().renderYuv(new byte[320 * 240 * 3 / 2]));
    }

    /** A frame handed in, then the player released before the GL thread uploads it: the GL thread lives on. */
    private static void releaseWithAFrameQueued(Runnable frame) throws InterruptedException {
        GLSurfaceView view = PlayerManager.getInstance().getGlSurfaceView();
        CountDownLatch hold = new CountDownLatch(1);
        // This event holds the GL thread, so the frame handed in next cannot be uploaded before
        // release runs.
        view.queueEvent(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        frame.run();
        // The player is released while the upload is still queued behind the held event.
        PlayerManager.getInstance().release();
        hold.countDown();
        CountDownLatch after = new CountDownLatch(1);
        // A later event must run within 5 seconds, so the queued upload on the released player did
        // not stop the GL thread.
        view.queueEvent(after::countDown);
        assertTrue("the GL thread goes on", after.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void jpegStreamGoesThroughThePassThroughRenderer() throws Exception {
        // udpDevType 10 must select PassThroughRenderer.
        PlayInfo.udpDevType = 10;
        LiveViewActivity activity = open();
        assertTrue(renderer() instanceof com.valdelix.baselibrary.play.render.PassThroughRenderer);
        drawFrames();

        // the other camera's frames reach the renderer too
        activity.switchCamera();
        // frameWidth is zeroed so the wait passes only on a frame that arrives after the switch.
        PlayInfo.frameWidth = 0;
        await("frames after the switch", () -> PlayInfo.frameWidth == DeviceStandIn.STREAM_WIDTH, 5000);

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        releaseWithAFrameQueued(() -> PlayerManager.getInstance().renderJpeg(jpeg.toByteArray()));
    }

    @Test
    public void h264StreamIsDecodedByH264Decoder() {
        // decodeType 4 with the frame size preset; the decoder copies input to output and uses
        // 200000-byte buffers.
        PlayInfo.decodeType = 4;
        PlayInfo.frameWidth = DeviceStandIn.STREAM_WIDTH;
        PlayInfo.frameHeight = DeviceStandIn.STREAM_HEIGHT;
        // the device stand-in sends the pictures as they are; this decoder hands them back so
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                200000, 200000, (in, out) -> out.put(in)));
        open();
        drawFrames();
        // The first stream request the device receives must be FHSDK.STREAM_H264.
        assertEquals(FHSDK.STREAM_H264, rule.device.received("stream")[0]);
    }

    @Test
    public void screenWaitsForTheDeviceThenRebuildsItself() throws Exception {
        // The device is stopped before the app starts, so the screen opens without a bound
        // surface.
        rule.device.stop();
        BaseApplication.getInstance().onCreate();
        controller = Robolectric.buildActivity(LiveViewActivity.class).setup();
        LiveViewActivity waiting = controller.get();
        assertFalse(waiting.isBindSurfaceViewed());
        // Once the device is back, the waiting screen must finish within 15 seconds.
        rule.start();
        await("rebuilt", waiting::isDestroyed, 15000);
    }

    @Test
    @Config(shadows = FixedGeocoderShadow.class)
    public void fiveGDeviceGetsTheCountryOfTheLocation() {
        PlayInfo.deviceType = PlayInfo.DeviceType.HZ_5G_1080_1;
        // countryCode is emptied so that the value checked below can only come from this test's
        // lookup.
        BaseApplication.countryCode = "";
        Context app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted, and a GPS last-known location is set; the
        // geocoder shadow ignores the coordinates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address address = new Address(Locale.ENGLISH);
        address.setCountryCode("DE");
        // The lookup answers with one address whose country code is "DE".
        FixedGeocoderShadow.addresses.clear();
        FixedGeocoderShadow.addresses.add(address);

        open();
        // The device must receive the code in lowercase after the four command bytes, and
        // BaseApplication keeps the same lowercase "de".
        await("country code", () -> contains(rule.device.received("tcp"), new byte[]{(byte) 0xFF, 0x53, 0x54, 0x13, 'd', 'e'}), 5000);
        assertEquals("de", BaseApplication.countryCode);
    }
}
