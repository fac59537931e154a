/*
 * Hosts one RockerView2 that stays hidden until the first touch and then moves so its centre sits
 * under the touch-down point. Touches reach the rocker as synthetic events in the rocker's own
 * coordinates. A down becomes a press at the rocker's centre, and each move becomes that centre
 * plus the finger's offset from the down point. Up or cancel sends the rocker an up and moves it
 * back to the centre of this view. An optional listener sees every raw event first, even when
 * touch handling is off. Most public methods pass straight through to the rocker.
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

/**
 * Container that shows a rocker centred on the point where the touch starts.
 */
public class RockerGroupView extends FrameLayout {

    /* Interface */
    public interface RockerGroupTouchListener {
        /**
         * Only observes events: it returns nothing, so it cannot consume them.
         */
        void onTouch(View v, MotionEvent event);
    }
    /* Variables */
    private RockerView2 rocker;

    /**
     * Rocker size in pixels, read from rocker_width and rocker_height, with 120dp as the default.
     */
    private int rockerWidth;
    private int rockerHeight;
    /**
     * The rocker's centre in its own coordinates, where the synthetic down is placed.
     */
    private int halfRockerWidth;
    private int halfRockerHeight;
    private boolean touchEnabled = true;
    /**
     * Down point in this view's coordinates; each move is measured from it.
     */
    private int touchStartX, touchStartY;

    /* callback */
    private RockerGroupTouchListener touchListener;


    /* Constructor */
    public RockerGroupView(Context context) {
        super(context);
        init(context, null);
    }

    public RockerGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RockerGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        /* Init default Params for Bounding Rocker*/
        rocker = new RockerView2(context, attrs);

        // The same attrs go to both this view and the rocker; without attrs the 120dp default size
        // is used.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RockerGroupView);
            rockerWidth = (int)a.getDimension(R.styleable.RockerGroupView_rocker_width, ViewHelper.dpToPx(context,120));
            rockerHeight = (int)a.getDimension(R.styleable.RockerGroupView_rocker_height, ViewHelper.dpToPx(context,120));
            a.recycle();
        } else {
            rockerWidth = ViewHelper.dpToPx(context,120);
            rockerHeight = ViewHelper.dpToPx(context,120);
        }

        LayoutParams  rockerParams = new LayoutParams(rockerWidth, rockerHeight);
        // Starts centred; each touch down swaps in margin-based params.
        rockerParams.gravity = Gravity.CENTER;

         /* Add Rocker */
        addView(rocker);
        // INVISIBLE rather than GONE, so the rocker still takes part in layout while hidden.
        setRockerVisible(false);
        rocker.setLayoutParams(rockerParams);
        rocker.setBackgroundColor(Color.TRANSPARENT);




        /* Calc Touch bounds */
        halfRockerWidth = rockerWidth / 2;
        // Integer halving: an odd size such as 121 px gives 60.
        halfRockerHeight = rockerHeight / 2;


    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Runs before the touchEnabled check, so the listener also sees events while touch is
        // disabled.
        if(null!=touchListener){
            touchListener.onTouch(this,event);
        }

        if(touchEnabled){
        /* Event */
            switch (event.getAction()) {
                // getAction() is not masked, so a second finger's pointer down or up matches no
                // case and falls through to the final return.
                case (MotionEvent.ACTION_DOWN):
                    touchStartX = (int) event.getX();
                    touchStartY = (int) event.getY();

                    LayoutParams  rockerParams = new LayoutParams(rockerWidth,rockerHeight);
                    // The new params have no gravity, so the margins place the rocker's top-left
                    // corner. Example: a 120 px rocker and a touch at (300, 200) give margins of
                    // 240 and 140, which puts its centre under the finger.
                    rockerParams.leftMargin = touchStartX - rockerWidth/2;
                    rockerParams.topMargin = touchStartY - rockerHeight/2;
                    rocker.setLayoutParams(rockerParams);

                    /* Set Centre (need to process with width offset) */
                    rocker.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, halfRockerWidth, halfRockerHeight, 0));
                    // Shown only after the rocker has been moved under the finger and pressed at
                    // its centre.
                    setRockerVisible(true);

                    return true;

                case (MotionEvent.ACTION_UP):
                case (MotionEvent.ACTION_CANCEL):

                    /* Reset to Default */
                    rocker.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    // The rocker goes back to the centre but stays visible; nothing here hides it
                    // again.
                    rockerParams = new LayoutParams(rockerWidth,rockerHeight);
                    rockerParams.gravity = Gravity.CENTER;
                    rocker.setLayoutParams(rockerParams);
                    setCentre(true);
                    return true;


                case (MotionEvent.ACTION_MOVE):

                    /* Do Move, by Using halfRockerWidth offsets */
                    rocker.onTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, halfRockerWidth - (touchStartX - event.getX()), halfRockerHeight - (touchStartY - event.getY()), 0));
                    // The move position is halfRockerWidth + (x − touchStartX). Example: a 120 px
                    // rocker, a down at x=300 and a move to x=330 give 60 + 30 = 90 in the
                    // rocker's coordinates.
                    return true;
            }
        }else{
            // With touch disabled, FrameLayout's default handling decides whether the event is
            // consumed.
            return super.onTouchEvent(event);
        }
        // Reached for actions that match no case; they are still consumed.
        return true;
    }

    public void setRockerVisible(boolean vis){
        if(vis){
            this.rocker.setVisibility(VISIBLE);
        }else{
            this.rocker.setVisibility(INVISIBLE);
        }
    }

    /* Standard Verses Getters and Setters. */

    public void reset() {
        rocker.clampOffset();
    }

    public void setCentre(boolean centre) {
        rocker.setCentre(centre);


    }

    public void setManual(boolean centre) {
        rocker.setManual(centre);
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

    public void setXV(int x) {
        rocker.setXV(x);
    }

    public float getXV() {
        return rocker.getXV();
    }

    public void setYV(int y) {
        rocker.setYV(y);

    }

    public float getYV() {
        return rocker.getYV();
    }

    /**
     * When disabled, the rocker stays where it was and the listener still gets events.
     */
    public void setTouch(boolean touchEnabled){
        this.touchEnabled = touchEnabled;
    }

    public void setBackgroundId(int id){
        rocker.setBackgroundId(id);
    }


    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void setOnRockerGroupTouchListener(RockerGroupTouchListener listener) {
        this.touchListener = listener;
    }
}
