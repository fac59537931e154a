/*
 * Receives every raw touch event a rocker view gets, before the view acts on it.
 */
package com.valdelix.baselibrary.widgets;

import android.view.MotionEvent;

public interface OnRockerTouchListener {

    void onRockerTouch(MotionEvent event);

}
