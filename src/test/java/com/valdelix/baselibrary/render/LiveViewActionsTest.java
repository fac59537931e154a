/*
 * Drives the actions LiveViewActivity offers on a live stream against the device that DeviceRule
 * serves. setUp connects and opens the screen through LiveViewTest's helpers and draws the first
 * frames. Because no GL thread runs, drawUntil calls onDrawFrame itself until a condition holds.
 * Each test checks its outcome through saved files, callbacks collected in events, private
 * renderer fields read by reflection, or the bytes the device received. tearDown closes the screen
 * and puts back the static PlayInfo and PlayerManager values that tests change, because those
 * outlive each test.
 */
package com.valdelix.baselibrary.render;

import static com.valdelix.baselibrary.device.DeviceRule.await;
import static com.valdelix.baselibrary.device.DeviceRule.contains;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaFormat;
import android.view.MotionEvent;
import android.view.View;

import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.JniFriendlyRunner;
import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.device.DeviceRule;
import com.valdelix.baselibrary.example.LiveViewActivity;
import com.valdelix.baselibrary.gl.filter.AntiqueFilter;
import com.valdelix.baselibrary.gl.filter.type.SourceType;
import com.valdelix.baselibrary.gl.renderer.GlRenderer;
import com.valdelix.baselibrary.listeners.OnRecordListener;
import com.valdelix.baselibrary.listeners.OnSwitchVRModeListener;
import com.valdelix.baselibrary.manager.CameraManager;
import com.valdelix.baselibrary.model.MediaPixel;
import com.valdelix.baselibrary.model.MediaSave;
import com.valdelix.baselibrary.model.Watermark;
import com.valdelix.baselibrary.resolution.MediaController;
import com.valdelix.baselibrary.widgets.JoystickTest;
import com.valdelix.macrochip.sdk.FFmpegJni;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Photo, record, VR, mirror, camera, zoom and filter on the live view; the test plays the GL thread. */
@RunWith(JniFriendlyRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewActionsTest {

    /**
     * Supplies rule.device, whose received logs the tests search for command bytes, and
     * rule.folder, where the photo test places the device's own picture.
     */
    @Rule
    public DeviceRule rule = new DeviceRule();
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ActivityController<LiveViewActivity> controller;
    private LiveViewActivity activity;
    /**
     * Listener callbacks can arrive from other threads, hence a copy-on-write list; some tests
     * compare its toString with an exact order such as "[start, stop]".
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Removes encoders and decoders that earlier tests registered, so each test has only the
        // codecs it adds itself.
        ShadowMediaCodec.clearCodecs();
        // a UDP camera with a YUV stream (type 0 records nothing)
        PlayInfo.udpDevType = 2;
        // connectAndOpen waits for the device link before building the activity.
        controller = LiveViewTest.connectAndOpen();
        activity = controller.get();
        // drawFrames also asserts the stream's frame size, so every test starts with frames
        // already flowing.
        LiveViewTest.drawFrames();
    }

    @After
    public void tearDown() {
        // close waits for the device to receive a stop before the activity is destroyed, so the
        // next test's screen does not overlap this one's stop.
        LiveViewTest.close(controller, rule);
        PlayInfo.udpDevType = 0;
        PlayerManager.getInstance().hasBgMusic = false;
        PlayInfo.doubleCameraType = 0;
        PlayInfo.streamMode = 0;
        PlayInfo.mirror = false;
        ShadowAudioRecord.clearSource();
    }

    /**
     * getDeclaredField does not search superclasses, so callers must pass the class that declares
     * the field, for example GlRenderer.class or the display object's runtime class.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Draws frames until the condition holds. */
    private static void drawUntil(String what, java.util.function.BooleanSupplier condition) {
        // The renderer is looked up once, and the same instance is drawn on every poll.
        GlRenderer renderer = LiveViewTest.renderer();
        // Each poll draws one frame before testing the condition, so work that waits on a drawn
        // frame can finish; await gives up after 10000 ms.
        await(what, () -> {
            renderer.onDrawFrame(null);
            return condition.getAsBoolean();
        }, 10000);
    }

    /**
     * Decodes the whole JPEG just to read its width and height; BitmapFactory returns null for
     * bytes it cannot decode, and the next line would then throw.
     */
    private static int[] size(File jpeg) throws Exception {
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return new int[]{bitmap.getWidth(), bitmap.getHeight()};
    }

    /**
     * Every listener writes to the shared events list, so a start from one record call and a stop
     * from another appear together.
     */
    private OnRecordListener recordListener() {
        return new OnRecordListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onStop() {
                events.add("stop");
            }

            @Override
            public void onError(Throwable e) {
                events.add("error");
            }
        };
    }

    @Test
    public void photosInEachSaveMode() throws Exception {
        // A LOCAL photo is taken from the rendered frames, so frames are drawn until its callback
        // runs; the test expects 640 by 360 for P_VGA.
        File local = new File(temp.getRoot(), "local.jpg");
        activity.photo(MediaPixel.P_VGA, MediaSave.LOCAL, local.getPath(), () -> events.add("local"));
        drawUntil("local photo", () -> events.contains("local"));
        assertEquals(640, size(local)[0]);
        assertEquals(360, size(local)[1]);

        // A 400x300 green JPEG is placed as picture/IMG_0001.jpg on the device's side; a saved
        // width of 400 then shows that LOCAL_REMOTE stored the device's original and not the
        // render.
        Bitmap original = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        original.eraseColor(Color.GREEN);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        original.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Files.write(new File(rule.folder, "picture/IMG_0001.jpg").toPath(), jpeg.toByteArray());
        File remote = new File(temp.getRoot(), "original.jpg");
        // The parent of the progress bar is the snapshot view: visible while the snapshot
        // animation runs and INVISIBLE once it ends.
        View snapshot = (View) activity.findViewById(R.id.squareprogressbar).getParent();
        MediaController.takePhoto(activity, null, MediaSave.LOCAL_REMOTE,
                new Watermark("Drone", 12, Color.WHITE, 8, Watermark.Direction.RIGHT_BOTTOM),
                remote.getPath(), () -> events.add("local_remote"));
        drawUntil("snapshot animation", () -> snapshot.getVisibility() == View.VISIBLE);
        // This second wait only polls without drawing, until the original has bytes and the
        // animation has ended.
        await("original saved", () -> remote.length() > 0 && snapshot.getVisibility() == View.INVISIBLE, 10000);
        assertEquals(400, size(remote)[0]);
        assertTrue(events.contains("local_remote"));

        // Earlier photo requests are counted, so the wait below only passes on a new one.
        int requests = rule.device.received("photo").length;
        // With REMOTE and no pixel size, the callback has already run when photo returns (checked
        // with no wait), while the request reaches the device later.
        activity.photo(null, MediaSave.REMOTE, new File(temp.getRoot(), "none.jpg").getPath(), () -> events.add("remote"));
        assertTrue(events.contains("remote"));
        await("remote request", () -> rule.device.received("photo").length > requests, 5000);
    }

    /** A recording on the phone, started and stopped, is saved. */
    private void recordLocally(File video) {
        // Clears old events, so a start or stop from an earlier recording cannot satisfy the waits
        // below.
        events.clear();
        activity.record(MediaSave.LOCAL, true, false, video.getPath(), recordListener());
        drawUntil("recording", () -> events.contains("start"));
        activity.record(MediaSave.LOCAL, false, false, video.getPath(), recordListener());
        // Needs both the stop event and PlayerManager.recording cleared before the file is
        // checked.
        drawUntil("stopped", () -> events.contains("stop") && !PlayerManager.getInstance().recording);
        assertTrue(video.exists());
    }

    @Test
    public void recordingsInEachSaveMode() throws Exception {
        // Each encoder copies input to output, so MediaCodec yields data; the buffers are 1024
        // bytes for video and 4096 for audio.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // Every microphone read reports a full buffer, so the audio path always has samples to
        // encode.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return size;
            }
        });
        File video = new File(temp.getRoot(), "local_remote.mp4");
        activity.record(MediaSave.LOCAL_REMOTE, true, true, video.getPath(), recordListener());
        drawUntil("recording", () -> events.contains("start"));
        activity.record(MediaSave.LOCAL_REMOTE, false, true, video.getPath(), recordListener());
        drawUntil("stopped", () -> events.contains("stop") && !PlayerManager.getInstance().recording);
        assertTrue(video.exists());
        // The start bytes (ending 0x01) must already be there at stop time, while the stop bytes
        // (ending 0x00) may still be in flight, so they are awaited for up to 3000 ms.
        byte[] commands = rule.device.received("tcp");
        assertTrue(contains(commands, new byte[]{(byte) 0xFF, 0x53, 0x54, 0x12, 0x01}));
        await("device stop", () -> contains(rule.device.received("tcp"), new byte[]{(byte) 0xFF, 0x53, 0x54, 0x12, 0x00}), 3000);

        recordLocally(new File(temp.getRoot(), "local.mp4"));

        events.clear();
        // A REMOTE recording with no path draws no frames; both callbacks must have fired in order
        // by the time the second call returns.
        activity.record(MediaSave.REMOTE, true, false, null, recordListener());
        activity.record(MediaSave.REMOTE, false, false, null, recordListener());
        assertEquals("[start, stop]", events.toString());
    }

    /**
     * Prepends -y (overwrite) and -loglevel error to the given arguments and shares the test's
     * output streams; for example, ffmpeg("-t", "3", path) runs "ffmpeg -y -loglevel error -t 3
     * path" and must exit with 0.
     */
    private static void ffmpeg(String... args) throws Exception {
        String[] command = {"ffmpeg", "-y", "-loglevel", "error"};
        String[] all = java.util.Arrays.copyOf(command, command.length + args.length);
        System.arraycopy(args, 0, all, command.length, args.length);
        assertEquals(0, new ProcessBuilder(all).inheritIO().start().waitFor());
    }

    @Test
    public void backgroundMusicIsMixedIntoTheRecording() throws Exception {
        // Only a video encoder is registered and no microphone source is set, so this recording
        // has no microphone audio.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        File music = new File(temp.getRoot(), "music.m4a");
        // A 3-second 440 Hz sine tone becomes the background music file.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440", "-t", "3", music.getPath());
        PlayerManager.getInstance().setBgMusicPath(music.getPath());
        File recorded = new File(temp.getRoot(), "with_music.mp4");
        activity.record(MediaSave.LOCAL, true, false, recorded.getPath(), recordListener());
        drawUntil("recording", () -> events.contains("start"));
        // outputPath names the mixed file once a recording with music has started; it is kept for
        // the checks below.
        await("mixed file named", () -> PlayerManager.getInstance().outputPath != null, 5000);
        String mixed = PlayerManager.getInstance().outputPath;
        activity.record(MediaSave.LOCAL, false, false, recorded.getPath(), recordListener());
        drawUntil("stopped", () -> events.contains("stop") && !PlayerManager.getInstance().recording);
        // Robolectric's MediaMuxer writes no real MP4, so ffmpeg turns this recording down: both
        // files and the music setting stay for the next recording
        Thread.sleep(2000);
        // The plain recording stays, hasBgMusic stays on, and the mixed file's name lies under
        // SAVE_PATH.
        assertTrue(recorded.exists());
        assertTrue(PlayerManager.getInstance().hasBgMusic);
        assertTrue(mixed.startsWith(BaseApplication.SAVE_PATH));

        // a real recording gets the music
        File video = new File(temp.getRoot(), "real.mp4");
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "2", "-pix_fmt", "yuv420p", video.getPath());
        // On a real 2-second video, addBgMusic must return 0 and write a mixed file larger than
        // the video alone.
        assertEquals(0, FFmpegJni.addBgMusic(video.getPath(), music.getPath(), mixed));
        assertTrue(new File(mixed).length() > video.length());
    }

    @Test
    public void recordingErrorsAreReportedAndTheNextRecordingStarts() {
        // the file cannot be made
        activity.record(MediaSave.LOCAL, true, false, new File(temp.getRoot(), "missing/x.mp4").getPath(), recordListener());
        // A plain await is used because the failure needs no drawn frame; start must never be
        // reported.
        await("error", () -> events.contains("error"), 5000);
        assertFalse(events.contains("start"));

        // an error while recording cancels the recording
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        // Clears the first error so the next wait sees only a new one.
        events.clear();
        File cancelled = new File(temp.getRoot(), "cancelled.mp4");
        activity.record(MediaSave.LOCAL, true, false, cancelled.getPath(), recordListener());
        drawUntil("recording", () -> events.contains("start"));
        // Reports an error while the recording runs.
        MediaController.reportError(new IllegalStateException("card full"));
        // Waits for the error callback and for PlayerManager.paused to be cleared; the half-made
        // file must not remain.
        drawUntil("cancelled", () -> events.contains("error") && !PlayerManager.getInstance().paused);
        assertFalse(cancelled.exists());

        // A normal recording must then start and save, so the error left no state behind.
        recordLocally(new File(temp.getRoot(), "next.mp4"));
    }

    @Test
    public void localRecordingWritesTheStreamAndTheMicrophone() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return size;
            }
        });
        // The recorder writes the video and the microphone WAV into SAVE_PATH.
        File dir = new File(BaseApplication.SAVE_PATH);
        // setLocalRecording calls onStart before it returns, as the immediate check shows; 800 ms
        // of recording follow.
        MediaController.setLocalRecording(activity, true, true, recordListener());
        assertEquals("[start]", events.toString());
        Thread.sleep(800);
        MediaController.setLocalRecording(activity, false, true, recordListener());
        assertEquals("[start, stop]", events.toString());
        File[] videos = dir.listFiles((d, name) -> name.endsWith(".mp4"));
        File[] sounds = dir.listFiles((d, name) -> name.startsWith("Audio_") && name.endsWith(".wav"));
        assertTrue(videos[videos.length - 1].length() > 0);
        // The last listed WAV must exceed 44 bytes, the size of a standard WAV header, so it holds
        // at least some samples.
        assertTrue(sounds[sounds.length - 1].length() > 44);
    }

    @Test
    public void vrMirrorCameraZoomAndFilter() throws Exception {
        // The listener records which callbacks vr calls.
        activity.vr(new OnSwitchVRModeListener() {
            @Override
            public void onOpen() {
                events.add("vr on");
            }

            @Override
            public void onClose() {
                events.add("vr off");
            }
        });
        // Frames are drawn until the renderer's private vrMode field turns true, which happens
        // only on a drawn frame.
        drawUntil("vr", () -> {
            try {
                return (boolean) field(LiveViewTest.renderer(), GlRenderer.class, "vrMode");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(CameraManager.MODE_VR, CameraManager.getInstance().getDisplayMode());
        // Turning VR off with a null listener leaves events at "[vr on]", so the first listener
        // gets no onClose.
        activity.vr(null);
        assertEquals(CameraManager.MODE_DEFAULT, CameraManager.getInstance().getDisplayMode());
        assertEquals("[vr on]", events.toString());

        // From here the activity adds an entry to outputFrames for each frame it hands out.
        activity.outputFrames(true);
        // mirror sets PlayInfo.mirror at once and sends the device a command containing 0x02.
        activity.mirror();
        assertTrue(PlayInfo.mirror);
        await("mirror command", () -> contains(rule.device.received("tcp"), new byte[]{0x02}), 3000);
        // After 300 ms the count is taken and must not grow over the next 500 ms; within 5000 ms
        // it must grow again.
        Thread.sleep(300);
        int frames = activity.outputFrames.size();
        Thread.sleep(500);
        assertEquals("the preview is held while mirroring", frames, activity.outputFrames.size());
        await("the preview returns", () -> activity.outputFrames.size() > frames, 5000);

        // With doubleCameraType 1, switching sends the bytes 11, 1 to the device.
        PlayInfo.doubleCameraType = 1;
        activity.switchCamera();
        await("camera command", () -> contains(rule.device.received("tcp"), new byte[]{11, 1}), 3000);
        // With doubleCameraType 0, switching reopens the stream: a new FHSDK.handle, streamMode
        // and frameCacheNum set to 1, and a second stream request.
        PlayInfo.doubleCameraType = 0;
        long handle = FHSDK.handle;
        activity.switchCamera();
        assertNotEquals(handle, FHSDK.handle);
        assertEquals(1, PlayInfo.streamMode);
        assertEquals(1, PlayInfo.frameCacheNum);
        await("stream again", () -> rule.device.received("stream").length >= 2, 5000);

        // Zoom and filter take effect only on a drawn frame, so frames are drawn until both are
        // seen in the renderer's private fields.
        activity.zoom(2f);
        MediaController.setSourceType(SourceType.ANTIQUE);
        drawUntil("zoom and filter", () -> {
            try {
                return zoom() == 2f && field(LiveViewTest.renderer(), GlRenderer.class, "filter") instanceof AntiqueFilter;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Reads the private zoom field of the renderer's display object, using its runtime class as
     * the declaring class; any reflection failure becomes an AssertionError.
     */
    private static float zoom() {
        try {
            Object display = field(LiveViewTest.renderer(), GlRenderer.class, "display");
            return (float) field(display, display.getClass(), "zoom");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** One touch event on the live view, a finger at each x (y 300). */
    private void touch(int action, float... xs) {
        // Builds interleaved x, y pairs: touch(action, 400, 600) gives {400, 300, 600, 300}.
        float[] xy = new float[xs.length * 2];
        for (int i = 0; i < xs.length; i++) {
            xy[2 * i] = xs[i];
            xy[2 * i + 1] = 300;
        }
        // JoystickTest.fingers turns the pairs into one MotionEvent, which goes to the surface
        // view's touch handling.
        activity.surfaceView.dispatchTouchEvent(JoystickTest.fingers(action, xy));
    }

    @Test
    public void pinchZoomsTheLiveView() {
        // The second finger's action carries pointer index 1 in the pointer-index bits; the
        // fingers start 200 apart.
        touch(MotionEvent.ACTION_DOWN, 400);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 600);
        touch(MotionEvent.ACTION_MOVE, 350, 650);
        // fingers from 300 to 400 apart
        touch(MotionEvent.ACTION_MOVE, 300, 700);
        // The expected zoom of 4/3 equals 400 / 300, the last spacing over the previous one.
        drawUntil("zoom in", () -> Math.abs(zoom() - 4f / 3) < 0.001f);
        // pinched in past the whole frame
        touch(MotionEvent.ACTION_MOVE, 450, 550);
        // The fingers end 100 apart; the zoom must stop at exactly 1, the whole frame, and not go
        // lower.
        drawUntil("whole frame", () -> zoom() == 1f);
    }
}
