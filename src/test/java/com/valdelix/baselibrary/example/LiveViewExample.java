/*
 * Walks LiveViewActivity through a whole session and prints each result instead of asserting it.
 * The session connects to the device, binds the live view, hands out frames, takes a photo,
 * records, toggles VR, mirrors, switches camera, then stops and lists what the device received.
 * The renderer is taken from PlayerManager by reflection and given its surface callbacks in GL
 * order. drawFor keeps calling onDrawFrame so that work needing drawn frames, such as the photo
 * and the recording, can finish. Photo and record listeners add to one shared list that the loops
 * poll.
 */
package com.valdelix.baselibrary.example;

import static com.valdelix.baselibrary.device.DeviceRule.await;

import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;

import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.JniFriendlyRunner;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.device.DeviceRule;
import com.valdelix.baselibrary.listeners.OnRecordListener;
import com.valdelix.baselibrary.listeners.OnSwitchVRModeListener;
import com.valdelix.baselibrary.manager.CameraManager;
import com.valdelix.baselibrary.model.MediaPixel;
import com.valdelix.baselibrary.model.MediaSave;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs LiveViewActivity under Robolectric against the device stand-in and prints what each action
 * produced. Robolectric has no GL surface, so this plays the GL thread: it calls the renderer's
 * callbacks itself. Run: mvn test -Dtest=LiveViewExample
 */
@RunWith(JniFriendlyRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewExample {

    @Rule
    public DeviceRule device = new DeviceRule();

    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        PlayInfo.udpDevType = 2;
        // A fake AVC encoder whose codec copies each input buffer to the output, with 1024-byte
        // buffers, gives recording an encoder under Robolectric.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        // The application's onCreate is called by hand, then the test waits up to 8 s for the
        // device connection before building the activity.
        BaseApplication.getInstance().onCreate();
        await("the device", BaseApplication::isDeviceConnected, 8000);
        ActivityController<LiveViewActivity> controller = Robolectric.buildActivity(LiveViewActivity.class).setup();
        LiveViewActivity activity = controller.get();
        GLSurfaceView.Renderer renderer = renderer();
        // Surface creation and size must come before any onDrawFrame call, the order a real GL
        // thread uses.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        print("live view bound: " + activity.isBindSurfaceViewed() + ", renderer " + renderer.getClass().getSimpleName());

        // Output is enabled before drawing so the one-second run counts the frames handed out.
        activity.outputFrames(true);
        drawFor(renderer, 1000);
        print("frames handed out in 1 s: " + activity.outputFrames.size() + ", size " + PlayInfo.frameWidth + "x" + PlayInfo.frameHeight);

        File photo = new File(BaseApplication.SAVE_PATH, "example.jpg");
        activity.photo(MediaPixel.P_720, MediaSave.LOCAL, photo.getPath(), () -> events.add("photo"));
        // The photo completes only while frames are drawn, so drawing continues in 100 ms slices
        // until its listener fires.
        while (!events.contains("photo")) {
            drawFor(renderer, 100);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        byte[] jpeg = java.nio.file.Files.readAllBytes(photo.toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        print("photo: " + photo + " (" + photo.length() + " bytes, " + options.outWidth + "x" + options.outHeight + ")");

        File video = new File(BaseApplication.SAVE_PATH, "example.mp4");
        OnRecordListener listener = new OnRecordListener() {
            @Override
            public void onStart() {
                events.add("record start");
            }

            @Override
            public void onStop() {
                events.add("record stop");
            }
        };
        // Recording starts, runs for one second of drawn frames and is stopped; the loop below
        // keeps drawing until onStop is reported.
        activity.record(MediaSave.LOCAL_REMOTE, true, false, video.getPath(), listener);
        drawFor(renderer, 1000);
        activity.record(MediaSave.LOCAL_REMOTE, false, false, video.getPath(), listener);
        while (!events.contains("record stop")) {
            drawFor(renderer, 100);
        }
        print("recording: " + video + " (" + video.length() + " bytes; Robolectric's encoder makes no real video), " + events);

        activity.vr(new OnSwitchVRModeListener() {
            @Override
            public void onOpen() {
                print("VR on: display mode " + CameraManager.getInstance().getDisplayMode());
            }

            @Override
            public void onClose() {
                print("VR off");
            }
        });
        drawFor(renderer, 200);
        activity.vr(null);

        activity.mirror();
        print("mirror: " + PlayInfo.mirror);
        // The handle is read before the switch so the print shows whether switchCamera replaced
        // it.
        long handle = FHSDK.handle;
        activity.switchCamera();
        print("camera switched: stream mode " + PlayInfo.streamMode + ", play handle " + handle + " -> " + FHSDK.handle);
        // Two more seconds of frames after the switch, so the final count includes frames from the
        // new stream.
        drawFor(renderer, 2000);
        print("frames handed out in all: " + activity.outputFrames.size());

        activity.stop();
        // The activity lifecycle is wound down only after stopPlay.
        controller.pause().stop().destroy();
        print("the device received:");
        for (com.valdelix.standin.DeviceStandIn.Record record : device.device.records()) {
            // Records on the "udp" channel are skipped so only the other exchanges are listed.
            if (!record.channel.equals("udp")) {
                print("  " + record);
            }
        }
    }

    private static GLSurfaceView.Renderer renderer() throws Exception {
        // PlayerManager's renderer field is private; reflection reads it from the singleton so the
        // test can call the GL callbacks itself.
        Field field = Class.forName("com.valdelix.baselibrary.render.PlayerManager").getDeclaredField("renderer");
        field.setAccessible(true);
        return (GLSurfaceView.Renderer) field.get(com.valdelix.baselibrary.render.PlayerManager.getInstance());
    }

    /** Plays the GL thread: a frame every 40 ms. */
    private static void drawFor(GLSurfaceView.Renderer renderer, long millis) {
        // await polls its condition, and here each poll draws one frame and reports done once the
        // time is up. The timeout adds 5 s beyond the drawing time so a slow frame does not fail
        // the wait.
        long end = System.currentTimeMillis() + millis;
        await("time", () -> {
            renderer.onDrawFrame(null);
            return System.currentTimeMillis() > end;
        }, millis + 5000);
    }

    private static void print(String line) {
        System.out.println("[live view] " + line);
    }
}
