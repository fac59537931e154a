/*
 * Darkens the button while it is pressed by laying a translucent black colour filter over it, and
 * lets code apply or remove the same tint through setStatus. The tint goes on the image drawable
 * when there is one, and on the background otherwise. Touch handling adds the tint on down and
 * clears it on up or cancel, then hands every event to the base class.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * 自定义按钮
 */

public class CustomButton extends AppCompatImageButton {

    public CustomButton(Context context) {
        super(context);
        init();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Empty; each of the three constructors still calls it.
     */
    private void init() { }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // With an image set, only the image is tinted and the background is left alone;
                // the background is tinted only when there is no image.
                if (getDrawable() != null) {
                    setColorFilter(Color.parseColor("#60000000"));
                } else if(getBackground()!=null){
                    // SRC_ATOP keeps the background's own alpha, so only its opaque pixels get
                    // darker.
                    getBackground().setColorFilter(Color.parseColor("#60000000"), PorterDuff.Mode.SRC_ATOP);
                }
                break;
            case MotionEvent.ACTION_UP:
            // Cancel also clears the tint, so a press that a parent intercepts does not leave the
            // button dark.
            case MotionEvent.ACTION_CANCEL:
                if (getDrawable() != null) {
                    clearColorFilter();
                } else if(getBackground()!=null){
                    getBackground().clearColorFilter();
                }
                break;
        }
        // Passing the event on keeps normal click and long-click handling working.
        return super.onTouchEvent(event);
    }

    /**
     * The tint set here is the same one a press uses, so the next touch up or cancel clears it.
     */
    public void setStatus(boolean on){
        if(on){
            if (getDrawable() != null) {
                setColorFilter(Color.parseColor("#60000000"));
            } else if(getBackground()!=null){
                getBackground().setColorFilter(Color.parseColor("#60000000"), PorterDuff.Mode.SRC_ATOP);
            }
        }else{
            if (getDrawable() != null) {
                clearColorFilter();
            } else if(getBackground()!=null){
                getBackground().clearColorFilter();
            }
        }
    }
}
