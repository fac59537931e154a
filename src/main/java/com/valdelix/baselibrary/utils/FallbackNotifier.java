package com.valdelix.baselibrary.utils;

/**
 * Posted to the main looper only after listener was checked to be non-null.
 */
class FallbackNotifier implements Runnable {
    final FallbackCallback callback;

    FallbackNotifier(FallbackCallback fb) {
        this.callback = fb;
    }

    @Override
    public void run() {
        this.callback.outer.listener.onFall();
    }
}
