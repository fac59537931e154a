/*
 * Decides what to save once a frame transfer ends. A received frame is handed to a new
 * SnapshotSaver thread. When no frame arrived, the NV21 preview bytes held by the transfer are
 * compressed to a JPEG and saved instead. With that fallback off, the listener's onFall is posted
 * to the main thread.
 */
package com.valdelix.baselibrary.utils;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

class FallbackCallback implements FrameTransfer.FrameCallback {
    final FrameTransfer transfer;

    FallbackCallback(FrameTransfer frameTransfer) {
        this.transfer = frameTransfer;
    }

    @Override
    public void onFrame(byte[] data) {
        if (data == null) {
            if (FrameTransfer.useYuvFallback) {
                YuvImage yuvImage = new YuvImage(transfer.frameData, ImageFormat.NV21, transfer.width, transfer.height, null);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(new Rect(0, 0, transfer.width, transfer.height), 100, output);
                transfer.new SnapshotSaver(output.toByteArray()).start();
            } else {
                if (transfer.listener != null) {
                    transfer.mainHandler.post(new FallbackNotifier(this));
                }
            }
        } else {
            FrameTransfer.SnapshotSaver saver = transfer.new SnapshotSaver(data);
            saver.start();
        }
    }
}
