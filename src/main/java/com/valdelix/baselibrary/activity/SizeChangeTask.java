/*
 * Carries one video width and height to the surface renderer. VideoSizeListener creates it and
 * hands it to the surface view's queueEvent.
 */
package com.valdelix.baselibrary.activity;

class SizeChangeTask implements Runnable {
    final VideoSizeListener listener;
    final int width;
    final int height;

    SizeChangeTask(VideoSizeListener videoSizeListener, int width, int height) {
        this.listener = videoSizeListener;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // Reaches the renderer through the listener's activity, so that activity's surfaceView
        // must already be bound.
        listener.activity.surfaceView.getSurfaceRenderer().setVideoSize(width,height);
    }
}
