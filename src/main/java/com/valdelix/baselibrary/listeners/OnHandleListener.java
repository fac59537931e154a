package com.valdelix.baselibrary.listeners;

/**
 * Callback interface with three no-argument hooks: onStart, onFall, onComplete.
 */
public interface OnHandleListener {

    void onStart();

    void onFall();

    void onComplete();
}
