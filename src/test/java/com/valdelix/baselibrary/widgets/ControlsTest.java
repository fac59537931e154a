/*
 * Drives the library's custom widgets under Robolectric with synthetic touch events and clicks,
 * and checks what they draw, report or play. The track view is drawn into a bitmap, and the main
 * looper's clock is advanced to follow its replay. The trim view's sounds are caught through
 * ShadowMediaPlayer, whose static state tearDown resets. The gesture detector is fed two-finger
 * events built by twoFingers.
 */
package com.valdelix.baselibrary.widgets;

import static com.valdelix.baselibrary.widgets.JoystickTest.event;
import static com.valdelix.baselibrary.widgets.JoystickTest.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.ViewHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * A set-up Activity gives the widgets a live activity context.
     */
    private final Activity context = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        ShadowMediaPlayer.resetStaticState();
    }

    /**
     * Native graphics mode makes drawing real, so pixels read back from the bitmap are what the
     * view painted.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void planeTrackViewDrawsTheTrackThenReplaysIt() {
        PlaneTrackView track = new PlaneTrackView(context, null);
        layout(track, 400, 400);

        track.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 200));
        track.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 200));
        Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        track.draw(new Canvas(screen));
        // The drag ran from x 100 to x 200 along y 200, so its midpoint (150, 200) must be on the
        // drawn blue line.
        assertEquals(Color.BLUE, screen.getPixel(150, 200));

        track.onTouchEvent(event(MotionEvent.ACTION_UP, 200, 200));
        // 100 ms of main-looper time after the finger lifts, the replay has x at 127 + 44 = 171,
        // above 127, because the track runs to the right.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("heading right", 127 + 44, track.getXV(), 0);
        // One more second ends the replay, and x is back at 127.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(127, track.getXV(), 0);

        // a value set is the value read back
        track.setXV(200);
        track.setYV(30);
        assertEquals(200, track.getXV(), 0);
        assertEquals(30, track.getYV(), 0);
    }

    @Test
    public void slideUnLockViewUnlocksAtTheEndOnly() {
        // The ball drawable is required and the text is optional, as the last two cases show.
        SlideUnLockView slide = new SlideUnLockView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ball, "@drawable/plane_track").addAttribute(R.attr.text, "Slide").build());
        int[] unlocked = {0};
        slide.setOnUnLockListener(() -> unlocked[0]++);
        layout(slide, 400, 64);

        // The view is 400 wide and the drag starts at x 200, away from the ball, so even reaching
        // 390 does not unlock.
        slide.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 30));
        slide.onTouchEvent(event(MotionEvent.ACTION_MOVE, 390, 30));
        assertEquals("a drag that starts off the ball does nothing", 0, unlocked[0]);

        // Starting at x 30 grabs the ball. Halfway, at 200, is not enough; only near the end, 390
        // of 400, does the listener fire, and only once.
        slide.onTouchEvent(event(MotionEvent.ACTION_DOWN, 30, 30));
        slide.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 30));
        assertEquals(0, unlocked[0]);
        slide.onTouchEvent(event(MotionEvent.ACTION_MOVE, 390, 30));
        assertEquals(1, unlocked[0]);

        try {
            // Without the ball attribute, construction must throw.
            new SlideUnLockView(context, Robolectric.buildAttributeSet().build());
            fail("a slider needs its ball");
        } catch (RuntimeException expected) {
        }

        // a track without a text draws without one
        SlideUnLockView plain = new SlideUnLockView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ball, "@drawable/plane_track").build());
        layout(plain, 400, 64);
        // This passes as long as drawing with no text does not throw.
        plain.draw(new Canvas(Bitmap.createBitmap(400, 64, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void trimViewStepsAndPlaysItsSounds() {
        List<ShadowMediaPlayer> played = new ArrayList<>();
        // Every player reports a 50 ms duration and no preparation delay. Each new player is
        // recorded in creation order, so played.get(i) is the i-th sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        // With max 4 the view starts at position 2.
        TrimView trim = new TrimView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.max, "4").build());
        layout(trim, 400, 60);
        assertEquals(2, trim.getPosition());

        // Each step that moves the position creates and starts one player with the click sound.
        trim.findViewById(R.id.right_btn).performClick();
        assertEquals(3, trim.getPosition());
        assertEquals(R.raw.btn_trim_click, played.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());

        trim.findViewById(R.id.right_btn).performClick();
        // The first click reaches 4. The click at max leaves the position as it is and creates no
        // player, so only two sounds exist.
        trim.findViewById(R.id.right_btn).performClick();
        assertEquals("stops at max", 4, trim.getPosition());
        assertEquals(2, played.size());

        trim.findViewById(R.id.left_btn).performClick();
        trim.findViewById(R.id.left_btn).performClick();
        // Back down to 3 and then 2; the fourth sound, for landing on 2, is the centre one.
        assertEquals(2, trim.getPosition());
        assertEquals(R.raw.btn_trim_centre, played.get(3).getSourceResId());
    }

    @Test
    public void pageIndicatorFollowsTheViewPager() {
        PageIndicator indicator = new PageIndicator(context);
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(context);
                container.addView(page);
                return page;
            }
        });
        // The pager is attached before setSize, which builds one dot per page.
        indicator.setViewPager(pager);
        indicator.setSize(3);
        assertEquals(3, indicator.getChildCount());
        // The current dot is 8 dp wide and the others 7 dp, as the next assertions show.
        assertEquals(ViewHelper.dpToPx(context, 8), indicator.getChildAt(0).getLayoutParams().width);

        // Changing the pager's page moves the wide dot from 0 to 2 without any call on the
        // indicator.
        pager.setCurrentItem(2);
        assertEquals(ViewHelper.dpToPx(context, 7), indicator.getChildAt(0).getLayoutParams().width);
        assertEquals(ViewHelper.dpToPx(context, 8), indicator.getChildAt(2).getLayoutParams().width);

        // Index 3 is one past the last dot, so nothing changes.
        indicator.setIndex(3);
        assertEquals("past the last dot is ignored", ViewHelper.dpToPx(context, 8), indicator.getChildAt(2).getLayoutParams().width);
    }

    @Test
    public void customButtonDarkensWhilePressed() {
        // With an image set, pressing tints the image and cancelling clears the tint.
        CustomButton image = new CustomButton(context);
        image.setImageDrawable(new ColorDrawable(Color.RED));
        image.onTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1));
        assertNotNull(image.getColorFilter());
        image.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 1, 1));
        assertNull(image.getColorFilter());

        // With only a background, setStatus(true) tints the background and lifting the finger
        // clears it.
        CustomButton plain = new CustomButton(context);
        plain.setBackground(new ColorDrawable(Color.RED));
        plain.setStatus(true);
        assertNotNull(plain.getBackground().getColorFilter());
        plain.onTouchEvent(event(MotionEvent.ACTION_UP, 1, 1));
        assertNull(plain.getBackground().getColorFilter());
    }

    @Test
    public void multiTouchGestureDetectorReportsScaleRotationAndTranslation() {
        List<String> calls = new ArrayList<>();
        MultiTouchGestureDetector detector = new MultiTouchGestureDetector(context,
                new MultiTouchGestureDetector.SimpleMultiTouchGestureListener() {
                    @Override
                    public void onScale(MultiTouchGestureDetector d) {
                        calls.add("scale " + d.getScaleFactor());
                    }

                    @Override
                    public void onRotate(MultiTouchGestureDetector d) {
                        calls.add("rotate");
                    }

                    @Override
                    public void onTranslate(MultiTouchGestureDetector d) {
                        calls.add("translate");
                    }

                    @Override
                    public void onGestureEnd(MultiTouchGestureDetector d) {
                        calls.add("end");
                    }
                });
        // Pointer 0 sits at (100, 100) and pointer 1 goes down at (200, 100), 100 apart. The
        // pointer-down action carries index 1 in its pointer-index bits.
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_DOWN, 1, 100, 100, 0, 0));
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100, 100, 200, 100));
        // Pointer 1 moves to x 300 and then to x 500. The span goes 100, 200, 400, doubling at
        // each step, and the focus point moves right, which is the translation.
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 2, 100, 100, 300, 100));
        assertTrue(detector.isInProgress());
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 2, 100, 100, 500, 100));
        assertTrue(calls.toString(), calls.contains("scale 2.0"));
        assertTrue(calls.contains("translate"));
        // Pointer 1 jumps to straight below pointer 0, turning the line between them by 90 degrees
        // while the span stays 400.
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 2, 100, 100, 100, 500));
        assertTrue(calls.contains("rotate"));
        // Lifting to one pointer ends the gesture, and onGestureEnd is the last callback.
        detector.onTouchEvent(twoFingers(MotionEvent.ACTION_UP, 1, 100, 100, 0, 0));
        assertFalse(detector.isInProgress());
        assertEquals("end", calls.get(calls.size() - 1));
    }

    /**
     * Builds a MotionEvent from the first count points, with pointer ids 0 and 1. Times, meta
     * state, flags and source are zero, and both precisions are 1.
     */
    private static MotionEvent twoFingers(int action, int count, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        float[][] points = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
