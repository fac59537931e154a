package com.valdelix.baselibrary.listeners;

/**
 * Two no-argument callbacks, onStart and onEnd, for camera switching.
 */
public interface OnSwitchCameraListener {

    void onStart();
    void onEnd();
}
