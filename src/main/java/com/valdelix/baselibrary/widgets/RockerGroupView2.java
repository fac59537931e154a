/*
 * Floating-joystick layout around a RockerView2. A press moves the rocker so its box is centred
 * under the finger. The gesture is replayed to the rocker as synthesized events measured from the
 * rocker's middle. On release the rocker goes back to the gravity and margins from the attributes
 * and stays visible. Width and height are sized separately, there is no edge clamping, and the
 * remaining public methods forward to the rocker.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.ViewHelper;

public class RockerGroupView2 extends FrameLayout {

    private int gravity = Gravity.CENTER;
    private int topMargin, bottomMargin, leftMargin, rightMargin;

    private RockerView2 rocker;

    private int rockerWidth;
    private int rockerHeight;

    private int touchX, touchY;
    private int centerX, centerY;

    private boolean canTouch = true;

    /**
     * Receives every touch event on this layout, together with the layout itself, even when
     * touching is off.
     */
    private OnRockerGroupTouchListener touchListener;

    public RockerGroupView2(Context context) {
        super(context);
        // Without attributes, the rocker defaults to 120 dp square at the centre with no margins.
        initAttributes(context, null);
    }

    public RockerGroupView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RockerGroupView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Built from the same attribute set, which is null for the code-only constructor.
        rocker = new RockerView2(context, attrs);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RockerGroupView);
            rockerWidth = (int) ta.getDimension(R.styleable.RockerGroupView_rocker_width, ViewHelper.dpToPx(context, 120f));
            rockerHeight = (int) ta.getDimension(R.styleable.RockerGroupView_rocker_height, ViewHelper.dpToPx(context, 120f));
            gravity = ta.getInt(R.styleable.RockerGroupView_default_gravity, Gravity.CENTER);
            topMargin = (int) ta.getDimension(R.styleable.RockerGroupView_default_top_margin, 0);
            bottomMargin = (int) ta.getDimension(R.styleable.RockerGroupView_default_bottom_margin, 0);
            leftMargin = (int) ta.getDimension(R.styleable.RockerGroupView_default_left_margin, 0);
            rightMargin = (int) ta.getDimension(R.styleable.RockerGroupView_default_right_margin, 0);
            ta.recycle();
        } else {
            rockerWidth = ViewHelper.dpToPx(context, 120f);
            rockerHeight = ViewHelper.dpToPx(context, 120f);
        }
        // Added without params; updateLayoutParams below gives it its size, gravity and margins.
        this.addView(rocker);
        setRockerVisible(true);
        rocker.setBackgroundColor(Color.TRANSPARENT);
        updateLayoutParams();

        // Middle of the rocker's laid-out box in its own coordinates, e.g. 360x300 px gives
        // (180,150). Replayed events are measured from here.
        centerX = rockerWidth / 2;
        centerY = rockerHeight / 2;

    }

    private void updateLayoutParams() {

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rockerWidth, rockerHeight);
        params.gravity = gravity;
        params.topMargin = topMargin;
        params.bottomMargin = bottomMargin;
        params.leftMargin = leftMargin;
        params.rightMargin = rightMargin;
        rocker.setLayoutParams(params);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (touchListener != null) {
            touchListener.onTouch(this, event);
        }

        if (canTouch) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchX = (int) event.getX();
                    touchY = (int) event.getY();
                    // No gravity is set, so the margins count from the top-left and centre the
                    // rocker on the press. For example, width 360 and a press at x=500 give
                    // leftMargin 320.
                    LayoutParams params = new LayoutParams(rockerWidth, rockerHeight);
                    params.leftMargin = touchX - params.width / 2;
                    params.topMargin = touchY - params.height / 2;
                    rocker.setLayoutParams(params);
                    // Replays the press at the rocker's middle, so it starts undeflected wherever
                    // this layout was touched.
                    rocker.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, centerX, centerY, 0));
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Finger offset from the press point, added to the rocker's middle. For
                    // example, centerX 180, a press at 500 and the finger at 560 send x=240.
                    rocker.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, centerX - (touchX - event.getX()), centerY - (touchY - event.getY()), 0));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    rocker.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    params = new LayoutParams(rockerWidth, rockerHeight);
                    params.gravity = Gravity.CENTER;
                    rocker.setLayoutParams(params);
                    // Restores the default gravity and margins from the attributes. It runs last,
                    // so its params are the ones that stay.
                    updateLayoutParams();
                    setRockerVisible(true);
                    break;
                default:
                    break;
            }
            // Consumes the gesture, so the move and up events keep arriving here.
            return true;
        }
        // With touching off, the event gets the default View handling and the rocker is not moved.
        return super.onTouchEvent(event);
    }

    public void setRockerVisible(boolean visible) {
        if (visible) {
            rocker.setVisibility(View.VISIBLE);
        } else {
            rocker.setVisibility(View.INVISIBLE);
        }
    }

    public void reset() {
        rocker.clampOffset();
    }

    public void setCentre(boolean centreOnRelease) {
        rocker.setCentre(centreOnRelease);
    }

    public void setManual(boolean manual) {
        rocker.setManual(manual);
    }

    public int getMaxY() {
        return rocker.getMaxY();
    }

    public void setMaxY(int maxY) {
        rocker.setMaxY(maxY);
    }

    public int getMaxX() {
        return rocker.getMaxX();
    }

    public void setMaxX(int maxX) {
        rocker.setMaxX(maxX);
    }

    public void setXV(int xv) {
        rocker.setXV(xv);
    }

    public float getXV() {
        return rocker.getXV();
    }

    public void setYV(int yv) {
        rocker.setYV(yv);
    }

    public float getYV() {
        return rocker.getYV();
    }

    /**
     * When false, presses neither move the rocker nor reach it, though the listener still sees
     * them.
     */
    public void setTouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    public void setOnRockerGroupTouchListener(OnRockerGroupTouchListener onRockerTouchListener) {
        this.touchListener = onRockerTouchListener;
    }

    public interface OnRockerGroupTouchListener {

        void onTouch(View rockerGroupView, MotionEvent event);

    }

}
