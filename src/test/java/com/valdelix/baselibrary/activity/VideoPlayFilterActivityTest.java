/*
 * Drives VideoPlayFilterActivity under Robolectric against a ShadowMediaPlayer that reports a
 * 90-second video for an empty temporary file. setUp registers that media info and a create
 * listener that captures the player and its shadow, then builds and fully sets up the activity
 * from its own createIntent. tearDown closes the controller and clears the shadow's static state.
 * The tests call the renderer's GL callbacks by hand, then advance the main looper to check the
 * labels, seek bar, controls, fading bars, sharing, a failed open and closing at the end of
 * playback.
 */
package com.valdelix.baselibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.render.renderer.SurfaceRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayFilterActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File video;
    /**
     * Set by the create listener, so only valid once setUp has built the activity, which makes the
     * player during setup.
     */
    private ShadowMediaPlayer player;
    private MediaPlayer mediaPlayer;
    private ActivityController<VideoPlayFilterActivity> controller;
    private VideoPlayFilterActivity activity;

    @Before
    public void setUp() throws Exception {
        video = temp.newFile("Video_20261216_101500.mp4");
        // A duration of 90,000 ms with no preparation delay; this is where the seek bar maximum
        // and the "01:30" total come from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(90000, 0));
        // Registered before the activity is built, because the player already exists, INITIALIZED,
        // once setup() returns.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            mediaPlayer = created;
            player = shadow;
        });
        controller = Robolectric.buildActivity(VideoPlayFilterActivity.class,
                VideoPlayFilterActivity.createIntent(RuntimeEnvironment.getApplication(), video.getPath())).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Destroying the screen ends its progress thread, whose ticks would otherwise reach the
        // next test's main looper.
        controller.close();
        // The media info and the listener are static, so they would otherwise carry into the next
        // test.
        ShadowMediaPlayer.resetStaticState();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    /** The renderer's surface is made on the GL thread; the test plays that thread. */
    private void surfaceReady() {
        // The GL arguments are passed as null and the size is 1280x720; idling afterwards runs
        // whatever the callbacks posted, after which the player is STARTED.
        SurfaceRenderer renderer = activity.surfaceView.getSurfaceRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sleeps in real time as well as advancing the looper, because the progress thread runs on the
     * wall clock; it works in 100 ms steps, so 3200 gives 32 steps.
     */
    private static void idleFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void opensTheVideoAndFollowsItsProgress() throws Exception {
        assertEquals(video.getName(), text(R.id.tv_name).getText().toString());
        // The data source is set, but playback waits for the surface.
        assertEquals(ShadowMediaPlayer.State.INITIALIZED, player.getState());

        surfaceReady();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(90000, ((SeekBar) activity.findViewById(R.id.seek_bar)).getMax());
        // 90,000 ms shown as minutes and seconds gives "01:30".
        assertEquals("01:30", text(R.id.tv_total_time).getText().toString());

        activity.surfaceView.getSurfaceRenderer().onDrawFrame(null);
        idleFor(3200);
        String current = text(R.id.tv_current_time).getText().toString();
        // After about 3.2 s the label reads "00:02" or "00:03", which allows for timing slack.
        assertTrue(current, current.matches("00:0[23]"));
        // The progress is in milliseconds: "00:03" must give 3000 ± 999.
        assertEquals(Integer.parseInt(current.substring(3)) * 1000,
                ((SeekBar) activity.findViewById(R.id.seek_bar)).getProgress(), 999);
    }

    @Test
    public void controlsPlaySeekHideVrShareAndClose() throws Exception {
        surfaceReady();
        View play = activity.findViewById(R.id.btn_play);
        // playing: the button shows the pause action
        assertEquals(R.drawable.ic_media_pause, shadowOf(((android.widget.ImageButton) play).getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(R.drawable.ic_media_play, shadowOf(((android.widget.ImageButton) play).getDrawable()).getCreatedFromResId());

        // Sets the position on the shadow while paused, so the forward and reverse steps start
        // from a known value: 30,000 to 33,000 and back.
        player.setCurrentPosition(30000);
        activity.findViewById(R.id.btn_forward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(33000, mediaPlayer.getCurrentPosition());
        activity.findViewById(R.id.btn_reverse).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, mediaPlayer.getCurrentPosition());

        play.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // Starting a drag pauses playback, and ending it seeks to the dragged value and resumes.
        activity.seekBarListener.onStartTrackingTouch(seekBar);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        activity.seekBarListener.onProgressChanged(seekBar, 60000, true);
        activity.seekBarListener.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, mediaPlayer.getCurrentPosition(), 100);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        View top = activity.findViewById(R.id.layout_top);
        // With no touch for 4 s the top bar fades out; a touch brings it back within 1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0f, top.getAlpha(), 0.01f);
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, top.getAlpha(), 0.01f);

        activity.findViewById(R.id.btn_vr).performClick();
        // vrMode is private, so it is read through reflection.
        Field vr = SurfaceRenderer.class.getDeclaredField("vrMode");
        vr.setAccessible(true);
        assertTrue(vr.getBoolean(activity.surfaceView.getSurfaceRenderer()));

        activity.findViewById(R.id.btn_share).performClick();
        // The started intent is a chooser; the ACTION_SEND intent with the file Uri sits inside
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));

        controller.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
        // a tick the progress thread posted just before the end finds the player gone
        controller.destroy();
        // The test passes if idling this late message throws nothing.
        activity.handler.sendEmptyMessage(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aVideoThatCannotBeOpenedClosesTheScreen() throws Exception {
        File broken = temp.newFile("broken.mp4");
        // setDataSource throws for this path, and the activity finishes itself during setup.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new IOException("unreadable"));
        VideoPlayFilterActivity closed = Robolectric.buildActivity(VideoPlayFilterActivity.class,
                VideoPlayFilterActivity.createIntent(RuntimeEnvironment.getApplication(), broken.getPath())).setup().get();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void theEndOfTheVideoClosesTheScreen() {
        surfaceReady();
        assertFalse(activity.isFinishing());
        // 91 s runs past the 90 s duration, so playback completes and that finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertTrue(activity.isFinishing());
    }
}
