/*
 * Forwards the player's video size changes to the activity's surface view. Each width and height
 * is wrapped in a SizeChangeTask and handed to queueEvent.
 */
package com.valdelix.baselibrary.activity;

import android.media.MediaPlayer;

class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    final VideoPlayFilterActivity activity;

    VideoSizeListener(VideoPlayFilterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Passes itself so the task can reach the activity's surface renderer.
        activity.surfaceView.queueEvent(new SizeChangeTask(this,width,height));
    }
}
