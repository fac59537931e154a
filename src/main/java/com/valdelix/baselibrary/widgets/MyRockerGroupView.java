/*
 * Hosts one RockerView inside a larger touch area. A press anywhere in this layout moves the
 * rocker so its centre sits under the finger. The gesture is then replayed to the rocker as
 * synthesized events measured from the rocker's centre. On release the rocker goes back to the
 * gravity and margins from the attributes and is hidden unless keepVisible is set. Edge flags
 * clamp the press point so the rocker stays inside the chosen sides, and the value methods pass
 * straight through to the inner rocker.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.ViewHelper;

public class MyRockerGroupView extends FrameLayout {

    private int gravity = Gravity.CENTER;
    private int topMargin, bottomMargin, leftMargin, rightMargin;

    private int rockerSize;

    private RockerView rockerView;
    private int rockerRadius;

    private boolean rockerShown = true;
    private boolean keepVisible = false;

    private boolean edgeTop;
    private boolean edgeBottom;
    private boolean edgeLeft;
    private boolean edgeRight;

    private boolean canTouch = true;
    private boolean canMove = true;

    private int touchX, touchY;

    private OnRockerTouchListener rockerTouchListener;

    public MyRockerGroupView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyRockerGroupView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The inner rocker is built from the same attribute set, so rocker attributes written on
        // this layout in XML configure it.
        rockerView = new RockerView(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyRockerGroupView);
        rockerSize = (int) ta.getDimension(R.styleable.MyRockerGroupView_rocker_size, ViewHelper.dpToPx(context, 120f));
        gravity = ta.getInt(R.styleable.MyRockerGroupView_default_gravity, Gravity.CENTER);
        topMargin = (int) ta.getDimension(R.styleable.MyRockerGroupView_default_top_margin, 0);
        bottomMargin = (int) ta.getDimension(R.styleable.MyRockerGroupView_default_bottom_margin, 0);
        leftMargin = (int) ta.getDimension(R.styleable.MyRockerGroupView_default_left_margin, 0);
        rightMargin = (int) ta.getDimension(R.styleable.MyRockerGroupView_default_right_margin, 0);
        rockerShown = ta.getBoolean(R.styleable.MyRockerGroupView_show_rocker, true);
        // Read as a Gravity bit mask. Only the combinations in the switch below turn on edge
        // clamping; any other value, including the default 0, leaves every edge off.
        int edgeReposition = ta.getInt(R.styleable.MyRockerGroupView_edge_reposition, 0);
        ta.recycle();

        switch (edgeReposition) {
            case Gravity.LEFT:
                edgeLeft = true;
                break;
            case Gravity.RIGHT:
                edgeRight = true;
                break;
            case Gravity.TOP:
                edgeTop = true;
                break;
            case Gravity.TOP | Gravity.LEFT:
                edgeTop = true;
                edgeLeft = true;
                break;
            case Gravity.TOP | Gravity.RIGHT:
                edgeTop = true;
                edgeRight = true;
                break;
            case Gravity.BOTTOM:
                edgeBottom = true;
                break;
            case Gravity.FILL:
                edgeTop = true;
                edgeBottom = true;
                edgeLeft = true;
                edgeRight = true;
                break;
        }

        // Integer half of the size, e.g. 241 px gives 120. It is both the clamp distance from an
        // edge and the rocker's centre in its own coordinates.
        rockerRadius = rockerSize / 2;
        this.addView(rockerView, new FrameLayout.LayoutParams(rockerSize, rockerSize));
        updateLayoutParams();
        // Applies the show_rocker attribute, so the rocker may stay invisible until the first
        // press.
        setRockerVisible(rockerShown);
        rockerView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Builds fresh params each time, so the margins set by a press are dropped and the rocker
     * returns to its default place.
     */
    private void updateLayoutParams() {

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rockerSize, rockerSize);
        params.gravity = gravity;
        params.topMargin = topMargin;
        params.bottomMargin = bottomMargin;
        params.leftMargin = leftMargin;
        params.rightMargin = rightMargin;
        rockerView.setLayoutParams(params);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener sees every event, even when touching is turned off.
        if (rockerTouchListener != null) {
            rockerTouchListener.onRockerTouch(event);
        }
        if (canTouch) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    touchX = (int) event.getX();
                    touchY = (int) event.getY();

                    // Clamps the press so the rocker's centre stays at least rockerRadius from
                    // each flagged side. For example, width 1080, radius 120 and edgeRight turn a
                    // press at x=1050 into 960.
                    if (edgeTop && touchY < rockerRadius) {
                        touchY = rockerRadius;
                    }

                    if (edgeLeft && touchX < rockerRadius) {
                        touchX = rockerRadius;
                    }

                    if (edgeRight && touchX > getWidth() - rockerRadius) {
                        touchX = getWidth() - rockerRadius;
                    }

                    if (edgeBottom && touchY > getHeight() - rockerRadius) {
                        touchY = getHeight() - rockerRadius;
                    }

                    if (canMove) {
                        // No gravity is set, so the margins count from the top-left and put the
                        // rocker's centre on the clamped press point.
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rockerSize, rockerSize);
                        params.leftMargin = touchX - params.width / 2;
                        params.topMargin = touchY - params.height / 2;
                        rockerView.setLayoutParams(params);
                    }

                    // Replays the press at the rocker's own centre, so it starts undeflected
                    // wherever this layout was touched.
                    rockerView.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, rockerRadius, rockerRadius, 0));

                    setRockerVisible(true);

                    break;
                case MotionEvent.ACTION_MOVE:
                    // Sends the finger's offset from the press point, added to the rocker centre.
                    // For example, radius 120, a press clamped to x=120 and the finger now at 80
                    // give x=80, a 40 px deflection to the left.
                    rockerView.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, rockerRadius - (touchX - event.getX()), rockerRadius - (touchY - event.getY()), 0));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    // The (0,0) position does not matter, because RockerView's up branch puts the
                    // ball back at its start place.
                    rockerView.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));

                    // The rocker goes back to its default place: the gravity and margins from the
                    // attributes.
                    if (canMove) {
                        updateLayoutParams();
                    }

                    if (keepVisible) {
                        setRockerVisible(true);
                    } else {
                        setRockerVisible(false);
                    }

                    break;
            }

            // Consumes the gesture, so the move and up events keep arriving here.
            return true;
        }

        // With touching off, the event gets the default View handling and the rocker is left
        // alone.
        return super.onTouchEvent(event);

    }

    /**
     * Uses INVISIBLE rather than GONE, so the rocker keeps its place in layout while hidden.
     */
    public void setRockerVisible(boolean visible) {
        this.rockerShown = visible;
        rockerView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setKeepVisible(boolean keepVisible) {
        this.keepVisible = keepVisible;
    }

    /**
     * When false, the rocker stays at its default place and presses only drive its deflection.
     */
    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }


    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    public void setValueMax(int valueMax) {
        rockerView.setValueMax(valueMax);
    }

    public int getValueMax() {
        return rockerView.getValueMax();
    }

    public int getValueX() {
        return rockerView.getValueX();
    }

    public int getValueY() {
        return rockerView.getValueY();
    }

    public void setValueX(int defaultValueX) {
        rockerView.setValueX(defaultValueX);
    }

    public void setValueY(int defaultValueY) {
        rockerView.setValueY(defaultValueY);
    }

    public RockerView getRockerView() {
        return rockerView;
    }

    public void setOnRockerTouchListener(OnRockerTouchListener onRockerTouchListener) {
        this.rockerTouchListener = onRockerTouchListener;
    }

}
