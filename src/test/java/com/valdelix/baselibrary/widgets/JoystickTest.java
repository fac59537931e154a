/*
 * Robolectric tests for the joystick widgets, a two-finger gesture detector and the tilt helper.
 * Each test builds its view against a real Activity and sizes it with layout(). It then calls
 * onTouchEvent directly with hand-made events from event() or fingers() and checks the values the
 * widget reports. The assertions treat 127 as the rest value on every axis, with 255 as the top
 * for RockerView and 254 for the others. The drawing test reads real pixels in native graphics
 * mode, and the tilt test sends a gravity reading through Robolectric's sensor shadow.
 */
package com.valdelix.baselibrary.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.TiltSensorHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JoystickTest {

    /**
     * JUnit makes a new test-class instance per test method, so each test gets its own fully
     * set-up Activity as the widgets' context.
     */
    private final Activity context = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Sizes a view with no parent: layout params already set by the caller are kept, and the
     * EXACTLY specs force width and height whatever those params say, before the view is placed at
     * 0,0.
     */
    static void layout(View view, int width, int height) {
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** One event of several fingers, given as x, y pairs. */
    public static MotionEvent fingers(int action, float... xy) {
        // Each pointer takes two numbers, so a trailing odd coordinate is dropped; pointer ids
        // equal their index, 0 up to count - 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // After the arrays come metaState 0, buttonState 0, x and y precision 1, then device id,
        // edge flags, source and flags all 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void rockerViewValuesFollowTheBallAndRestOnRelease() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ball_size, "40px").addAttribute(R.attr.bg_size, "130px").build();
        RockerView rocker = new RockerView(context, attrs);
        List<MotionEvent> seen = new ArrayList<>();
        rocker.setOnRockerTouchListener(seen::add);
        layout(rocker, 200, 200);
        int restX = rocker.getValueX();
        // At rest x sits at 127, the middle of the 0..255 range the touches below reach.
        assertEquals(127, restX);

        // A down event alone moves the value: x = 5 near the left edge of the 200 px view gives 0,
        // and x = 195 near the right edge gives 255 within 1.
        rocker.onTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 100));
        assertEquals(0, rocker.getValueX());
        rocker.onTouchEvent(event(MotionEvent.ACTION_DOWN, 195, 100));
        assertEquals(255, rocker.getValueX(), 1);
        rocker.onTouchEvent(event(MotionEvent.ACTION_UP, 195, 100));
        assertEquals(restX, rocker.getValueX());

        // With touch disabled the value stays at rest, yet the listener still gets the event: four
        // events were sent and four were seen.
        rocker.setCanTouch(false);
        rocker.onTouchEvent(event(MotionEvent.ACTION_DOWN, 195, 100));
        assertEquals(restX, rocker.getValueX());
        assertEquals(4, seen.size());

        // Values set from code are clamped to 255.
        rocker.setValueX(1000);
        assertEquals(255, rocker.getValueX());
    }

    @Test
    public void myRockerGroupViewMovesTheRockerUnderTheFinger() {
        // No attributes, and the first down arrives before the group has been laid out.
        MyRockerGroupView group = new MyRockerGroupView(context, null);
        group.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 200));
        layout(group, 400, 400);
        int restX = group.getValueX();
        // The rocker is shown while a finger is down and hidden with INVISIBLE on release, when
        // the value returns to rest.
        assertEquals(View.VISIBLE, group.getRockerView().getVisibility());
        group.onTouchEvent(event(MotionEvent.ACTION_MOVE, 240, 200));
        assertTrue(group.getValueX() > restX);

        group.onTouchEvent(event(MotionEvent.ACTION_UP, 240, 200));
        assertEquals(restX, group.getValueX());
        assertEquals(View.INVISIBLE, group.getRockerView().getVisibility());
    }

    @Test
    public void rockerView2ReportsOffsetsAsValues() {
        RockerView2 rocker = new RockerView2(context);
        // These params survive layout(), but its EXACTLY specs still make the view 200 by 200.
        rocker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout(rocker, 200, 200);
        assertEquals(127, rocker.getXV(), 0);

        // The touch is right of and above the centre (100, 100); y grows upward here, against
        // screen coordinates.
        rocker.onTouchEvent(event(MotionEvent.ACTION_DOWN, 150, 70));
        assertTrue(rocker.getXV() > 127);
        assertTrue("up is positive", rocker.getYV() > 127);
        // far outside: clamped onto the circle
        rocker.onTouchEvent(event(MotionEvent.ACTION_MOVE, 1000, 100));
        assertEquals(254, rocker.getXV(), 0);

        // Release resets both axes to 127 wherever the finger was.
        rocker.onTouchEvent(event(MotionEvent.ACTION_UP, 0, 0));
        assertEquals(127, rocker.getXV(), 0);
        assertEquals(127, rocker.getYV(), 0);

        rocker.setXV(0);
        assertEquals(0, rocker.getXV(), 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rockerView2DrawsItsImageOnTheSquareOfTheShorterSide() {
        RockerView2 rocker = new RockerView2(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bg_image, "@drawable/indicator_unfocused").addAttribute(R.attr.ball_size, "2px").build());
        // In a 300 by 200 view the shorter side is 200, so the centred square runs over x 50..250.
        layout(rocker, 300, 200);
        Bitmap screen = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        rocker.draw(new Canvas(screen));
        // the round image spans x 50..250 across the middle, and nothing lies right of it
        assertTrue(Color.alpha(screen.getPixel(60, 100)) > 0);
        assertEquals(0, Color.alpha(screen.getPixel(280, 100)));
    }

    @Test
    public void twoFingersTurningAcrossZeroDegreesTurnTheShortWay() {
        List<Float> turns = new ArrayList<>();
        MultiTouchGestureDetector detector = new MultiTouchGestureDetector(context, new MultiTouchGestureDetector.SimpleMultiTouchGestureListener() {
            @Override
            public void onRotate(MultiTouchGestureDetector detector) {
                turns.add(detector.getRotationDelta());
            }
        });
        detector.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, 300, 300));
        // Pointer index 1 is packed into the action. The second finger at (200, 286) sets the pair
        // at about 8 degrees already, since atan(14 / 100) is about 7.97.
        detector.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 200, 286));
        // spread apart at +8 degrees, then turned to -10 degrees
        for (double degrees : new double[]{8, -10}) {
            // At 8 degrees dx is about 148.5 and dy about 20.9, so the fingers sit near (398.5,
            // 320.9) and (101.5, 279.1), symmetric about (250, 300).
            float dx = (float) (150 * Math.cos(Math.toRadians(degrees)));
            float dy = (float) (150 * Math.sin(Math.toRadians(degrees)));
            detector.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 250 + dx, 300 + dy, 250 - dx, 300 - dy));
        }
        // The first move mostly spreads the fingers, so only the turn from 8 to -10 degrees is
        // expected to be reported. Its delta is -10 - 8 = -18, the short way across 0, not the
        // long way round.
        assertEquals(1, turns.size());
        assertEquals(-18f, turns.get(0), 0.01f);
    }

    @Test
    public void rockerGroupViewForwardsTouchesAndItsListener() {
        RockerGroupView group = new RockerGroupView(context);
        List<MotionEvent> seen = new ArrayList<>();
        // The listener gets the view and the event; only the event is kept.
        group.setOnRockerGroupTouchListener((v, e) -> seen.add(e));
        layout(group, 400, 400);

        group.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        group.onTouchEvent(event(MotionEvent.ACTION_MOVE, 140, 100));
        assertTrue(group.getXV() > 127);
        group.onTouchEvent(event(MotionEvent.ACTION_UP, 140, 100));
        assertEquals(127, group.getXV(), 0);
        // Down, move and up all reached the listener, and the 40 px move right raised x above rest
        // until the release.
        assertEquals(3, seen.size());

        // With touch off, a down and a 40 px move leave x at rest; the listener count is not
        // checked after this.
        group.setTouch(false);
        group.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        group.onTouchEvent(event(MotionEvent.ACTION_MOVE, 140, 100));
        assertEquals(127, group.getXV(), 0);
    }

    @Test
    public void rockerGroupView2ReturnsToItsDefaultPlace() {
        RockerGroupView2 group = new RockerGroupView2(context);
        layout(group, 400, 400);

        group.onTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 60));
        // Moving 40 px up from the touch-down point raises y above 127, since up is positive.
        group.onTouchEvent(event(MotionEvent.ACTION_MOVE, 50, 20));
        assertTrue(group.getYV() > 127);
        group.onTouchEvent(event(MotionEvent.ACTION_UP, 50, 20));
        assertEquals(127, group.getYV(), 0);
        // After release the first child's left margin is back at 0.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) group.getChildAt(0).getLayoutParams();
        assertEquals(0, params.leftMargin);
    }

    @Test
    public void telloRockerViewFloatsToTheTouchAndBack() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ball, "@drawable/plane_track")
                .addAttribute(R.attr.bg_image, "@drawable/indicator_unfocused")
                .addAttribute(R.attr.rocker_size, "120px")
                .addAttribute(R.attr.ball_size, "40px").build();
        TelloRockerView rocker = new TelloRockerView(context, attrs);
        layout(rocker, 600, 400);
        assertEquals(127, rocker.getXV(), 0);

        // The down is at the centre of the 600 by 400 view; a further 100 px to the right takes x
        // to its top value 254.
        rocker.onTouchEvent(event(MotionEvent.ACTION_DOWN, 300, 200));
        rocker.onTouchEvent(event(MotionEvent.ACTION_MOVE, 400, 200));
        assertEquals(254, rocker.getXV(), 0);
        rocker.onTouchEvent(event(MotionEvent.ACTION_UP, 400, 200));
        assertEquals(127, rocker.getXV(), 0);

        rocker.setXV(200);
        rocker.setYV(60);
        // Values set from code come back within 3 rather than exactly.
        assertEquals(200, rocker.getXV(), 3);
        assertEquals(60, rocker.getYV(), 3);
    }

    @Test
    public void tiltSensorHelperDrivesABoundRocker() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        // Robolectric's sensor manager has no gravity sensor until one is added, and binding is
        // expected to succeed once it exists.
        shadowOf(sensorManager).addSensor(gravity);
        RockerView2 rocker = new RockerView2(context);
        layout(rocker, 200, 200);

        TiltSensorHelper helper = new TiltSensorHelper(context);
        assertTrue(helper.bindBallView(rocker));
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gravity, new float[]{-9f, 0f, 9.8f}).build());
        assertEquals(254, rocker.getXV(), 1);
        assertEquals(127, rocker.getYV(), 1);

        helper.unregister();
        // After unregister, the helper leaves no listener registered with the sensor manager.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }
}
