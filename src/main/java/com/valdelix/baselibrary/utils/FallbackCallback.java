package com.valdelix.baselibrary.utils;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

/**
 * May run on the timer thread. Null data means no network frame: then frameData is encoded as a
 * full-size JPEG at quality 100, or onFall is posted when useYuvFallback is false.
 */
class FallbackCallback implements FrameTransfer.FrameCallback {
    final FrameTransfer outer;

    FallbackCallback(FrameTransfer frameTransfer) {
        this.outer = frameTransfer;
    }

    @Override
    public void onFrame(byte[] data) {
        if (data == null) {
            if (FrameTransfer.useYuvFallback) {
                YuvImage yuvImage = new YuvImage(outer.frameData, 17, outer.width, outer.height, null);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(new Rect(0, 0, outer.width, outer.height), 100, output);
                outer.new SnapshotSaver(output.toByteArray()).start();
            } else {
                if (outer.listener != null) {
                    outer.mainHandler.post(new FallbackNotifier(this));
                }
            }
        } else {
            FrameTransfer.SnapshotSaver saver = outer.new SnapshotSaver(data);
            saver.start();
        }
    }
}
