package com.valdelix.baselibrary.listeners;

/**
 * Two no-argument callbacks, onOpen and onClose, for VR mode.
 */
public interface OnSwitchVRModeListener {

    void onOpen();

    void onClose();
}
