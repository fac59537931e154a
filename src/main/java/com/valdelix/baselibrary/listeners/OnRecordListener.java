package com.valdelix.baselibrary.listeners;

/**
 * Base listener: onStart and onStop are required; onError does nothing unless overridden.
 */
public abstract class OnRecordListener {

    public abstract void onStart();

    public abstract void onStop();

    public void onError(Throwable e) {

    }
}
