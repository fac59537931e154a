/*
 * Runnable posted to the main thread that reports a failed transfer through the listener's onFall.
 */
package com.valdelix.baselibrary.utils;

class FallbackNotifier implements Runnable {
    final FallbackCallback callback;

    FallbackNotifier(FallbackCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.transfer.listener.onFall();
    }
}
