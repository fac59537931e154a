package com.valdelix.baselibrary.listeners;

/**
 * Callback pair, onStart and onEnd, both without arguments.
 */
public interface OnRevListener {

    void onStart();

    void onEnd();
}
