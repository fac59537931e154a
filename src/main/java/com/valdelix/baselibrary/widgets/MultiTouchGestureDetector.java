package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 多点触实现类
 */
public class MultiTouchGestureDetector {

    public static final String TAG = "MultiTouchGestureDetector";

    private final Context context;
    private final MultiTouchGestureListener listener;

    private boolean inProgress;

    private float focusX;
    private float focusY;
    private float prevFocusX;
    private float prevFocusY;

    private float span;
    private float prevSpan;

    private float rotation;
    private float prevRotation;

    private long eventTime;
    private long prevEventTime;

    private float startFocusX;
    private float startFocusY;
    private float startSpan;

    private int touchSlopSquare;
    private int spanSlop;

    public static final int FULL_ANGLE_DEGREES = 360;
    public static final float DEFAULT_SCALE = 1.0f;
    public static final float DEFAULT_TRANSLATE_X = 0;
    public static final float DEFAULT_TRANSLATE_Y = 0;

    /**
     * Slop is in pixels for this display. It is stored squared so focus movement can be compared
     * without a square root. The span threshold is twice the slop.
     */
    public MultiTouchGestureDetector(Context context, MultiTouchGestureListener listener) {

        this.context = context;
        this.listener = listener;


        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlopSquare = configuration.getScaledTouchSlop() * configuration.getScaledTouchSlop();
        spanSlop = configuration.getScaledTouchSlop() * 2;
    }

    public interface MultiTouchGestureListener {

        /**
         * Called at the scaling event
         * @param detector MultiTouchGestureDetector
         */
        void onScale(MultiTouchGestureDetector detector);

        /**
         * called at translate event
         * @param detector MultiTouchGestureDetector
         */
        void onTranslate(MultiTouchGestureDetector detector);

        /**
         * called at rotate event
         * @param detector MultiTouchGestureDetector
         */
        void onRotate(MultiTouchGestureDetector detector);

        /**
         * Callback when for gesture events to be triggered by.
         * @param detector MultiTouchGestureDetector
         * @return True if the GesureDetector should use this
         * MotionEvent to calculate for gesture events.
         */
        boolean onGestureBegin(MultiTouchGestureDetector detector);

        /**
         * Call when the current gures ends.
         * @param detector MultiTouchGestureDetector
         */
        void onGestureEnd(MultiTouchGestureDetector detector);
    }

    public static class SimpleMultiTouchGestureListener implements MultiTouchGestureListener {
        @Override
        public void onScale(MultiTouchGestureDetector detector) {}

        @Override
        public void onTranslate(MultiTouchGestureDetector detector){}

        @Override
        public void onRotate(MultiTouchGestureDetector detector){}

        @Override
        public boolean onGestureBegin(MultiTouchGestureDetector detector) {
            return true;
        }
        @Override
        public void onGestureEnd(MultiTouchGestureDetector detector) {}
    }

    public boolean onTouchEvent(MotionEvent event) {

        // Store current event time as long
        eventTime = event.getEventTime();
        final int action = event.getActionMasked();
        final int count = event.getPointerCount();
        final boolean isUpOrCancel = action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_CANCEL;
        final boolean isDownEvent = action == MotionEvent.ACTION_DOWN;
        // DOWN, UP and CANCEL end any running gesture. UP and CANCEL stop here, so no focus is
        // computed once the last pointer is gone.
        if (isDownEvent || isUpOrCancel) {
            if (inProgress) {
                listener.onGestureEnd(this);
                inProgress = false;
            }
            if (isUpOrCancel) {
                return true;
            }
        }
        
        final boolean isPointerDownOrPointerUpOrDownEvent = action == MotionEvent.ACTION_POINTER_DOWN ||
                action == MotionEvent.ACTION_POINTER_UP ||
                action == MotionEvent.ACTION_DOWN;
        
        final boolean isActionPointerUp = action == MotionEvent.ACTION_POINTER_UP;
        
        // Determine focal point and store to temp variables
        // First, determine which pointers should be used to find the focal point
        final int pointerUp = isActionPointerUp ? event.getActionIndex() : -1;

        // A lifting pointer is still reported in its POINTER_UP event, so it is skipped and the
        // divisor reduced by one. POINTER_UP implies at least two pointers, so div is never zero.
        float sumX = 0f;
        float sumY = 0f;
        final int div = isActionPointerUp ? count - 1 : count;

        for (int i = 0; i < count; i++) {
            if (pointerUp == i) {
                continue;
            }
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        
        final float newFocusX = sumX / div;
        final float newFocusY = sumY / div;
        float devSumX = 0;
        float devSumY = 0;

        // Determine average deviation from focal point
        for (int i = 0; i < count; ++i) {
            if (pointerUp == i) {
                continue;
            }
            devSumX += Math.abs(event.getX(i) - newFocusX);
            devSumY += Math.abs(event.getY(i) - newFocusY);
        }
        
        final float devX = devSumX / div;
        final float devY = devSumY / div;
        // Span is twice the mean deviation on each axis, combined. Example: pointers at (0,0) and
        // (100,0) give focus (50,0), devX 50 and span 100, their distance. A single pointer gives
        // span 0.
        final float newSpan = (float) Math.hypot(devX * 2, devY * 2);

        // Determine rotation from the first pair of remaining pointers
        float rotationSum = 0f;

        // Only the first remaining pair sets the angle, normalised into [0, 360). With one pointer
        // it stays 0. Rotation deltas take the shorter way round, in -180..180.
        pairs:
        for (int i = 0; i < count; i++) {
            if (pointerUp == i) {
                continue;
            }
        
            // Second inner loop to compare with other pointers
            for (int j = i + 1; j < count; j++) {
                if (pointerUp == j) {
                    continue;
                }
                
                final float dx = event.getX(i) - event.getX(j);
                final float dy = event.getY(i) - event.getY(j);
                rotationSum = (float) (rotationSum
                        + (Math.toDegrees(Math.atan2(dy, dx)) + FULL_ANGLE_DEGREES) % FULL_ANGLE_DEGREES);
                break pairs;
            }
        }

        // New rotation parameter
        final float newRotation = rotationSum;

        // Current in progress state
        final boolean wasInProgress = inProgress;

        // A change in pointer count ends the gesture and resets the start and previous values, so
        // no delta ever spans two different pointer sets.
        if (inProgress && isPointerDownOrPointerUpOrDownEvent) {
            // If gesture is already in progress and the pointers are changing,
            // stop the current gesture so that it a new one will be started below.
            listener.onGestureEnd(this);
            inProgress = false;
        }

        if (isPointerDownOrPointerUpOrDownEvent) {
            // update all variables to reflect a change in number of pointers
            // and maintain smoothness
            span = newSpan;
            prevSpan = span;
            startSpan = span;

            focusX = newFocusX;
            prevFocusX = focusX;
            startFocusX = focusX;

            focusY = newFocusY;
            prevFocusY = focusY;
            startFocusY = focusY;

            rotation = newRotation;
            prevRotation = newRotation;
        }

        // Right after such a change the gesture restarts at once. Otherwise it starts only when
        // the span changes by more than spanSlop or the focus moves more than the touch slop.
        final boolean configChange = !inProgress && wasInProgress;

        // Start a new gesture when none is in progress and the pointers changed or moved beyond the slop
        if (!inProgress && (configChange || Math.abs(newSpan - startSpan) > spanSlop ||
                    Math.pow(focusX - startFocusX, 2) + Math.pow(focusY - startFocusY, 2) >
                    touchSlopSquare)) {
            // Set all variables to keep track of the gesture
            span = newSpan;
            prevSpan = span;

            prevEventTime = eventTime;

            focusX = newFocusX;
            prevFocusX = focusX;

            focusY = newFocusY;
            prevFocusY = focusY;

            rotation = newRotation;
            prevRotation = rotation;

            // If onGestureBegin returns false, nothing is tracked and the start check runs again
            // on the next event.
            inProgress = listener.onGestureBegin(this);
        }

        // Only execute below if MOVE Event:
        if (action == MotionEvent.ACTION_MOVE) {
            // Callbacks fire only for values that changed. A single pointer can still translate,
            // but its scale stays 1. Previous values are updated after the callbacks, so getters
            // called inside one give the change since the last MOVE.
            span = newSpan;
            focusX = newFocusX;
            focusY = newFocusY;

            rotation = newRotation;

            if (inProgress) {
                if (getScaleFactor() != DEFAULT_SCALE) {
                    listener.onScale(this);
                }
                if (getRotationDelta() != 0) {
                    listener.onRotate(this);
                }
                if (getFocusDeltaX() != DEFAULT_TRANSLATE_X || getFocusDeltaY() != DEFAULT_TRANSLATE_Y) {
                    listener.onTranslate(this);
                }
            }
    
            // Keep the current values as the previous ones for the next event
            prevSpan = span;
            prevFocusX = focusX;
            prevFocusY = focusY;

            prevRotation = rotation;

            prevEventTime = eventTime;
        }
        return true;
    }


    public boolean isInProgress() {
        return inProgress;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public float getFocusDeltaX() {
        return focusX - prevFocusX;
    }

    public float getFocusDeltaY() {
        return focusY - prevFocusY;
    }

    public float getRotationDelta() {
        float delta = rotation - prevRotation;
        return delta > 180 ? delta - FULL_ANGLE_DEGREES : delta < -180 ? delta + FULL_ANGLE_DEGREES : delta;
    }

    /**
     * The ratio of the current span to the previous one, e.g. 150 after 100 gives 1.5. It is 1
     * when the previous span is 0, as with one pointer.
     */
    public float getScaleFactor() {
        return prevSpan > 0 ? span / prevSpan : DEFAULT_SCALE;
    }

    /**
     * Milliseconds since the previous MOVE or since the gesture started.
     */
    public long getTimeDelta() {
        return eventTime - prevEventTime;
    }

    public long getEventTime() {
        return eventTime;
    }
}
