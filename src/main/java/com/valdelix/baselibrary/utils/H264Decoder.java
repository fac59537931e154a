package com.valdelix.baselibrary.utils;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.fh.lib.Define;
import com.fh.lib.PlayInfo;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the device's H.264 stream with MediaCodec; each decoded I420 frame goes to the YUV
 * callback as the camera SDK hands them on: its size first, then the frame.
 */
public class H264Decoder {

    private static final long TIMEOUT_US = 10000;

    private Define.YUVDataCallBackInterface yuvCallback;
    private Activity activity;
    private MediaCodec codec;
    private int width;
    private int height;

    public void setYuvCallback(Define.YUVDataCallBackInterface yuvCallback) {
        this.yuvCallback = yuvCallback;
    }

    /** The screen the decoder works for; a decoder that cannot start is reported there. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** Feeds one piece of the stream and hands on every frame that is ready. */
    public synchronized void decode(byte[] data) {
        if (codec == null && !start()) {
            return;
        }
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(data);
            codec.queueInputBuffer(index, 0, data.length, System.nanoTime() / 1000, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int output;
        while ((output = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                width = codec.getOutputFormat().getInteger(MediaFormat.KEY_WIDTH);
                height = codec.getOutputFormat().getInteger(MediaFormat.KEY_HEIGHT);
            } else if (output >= 0) {
                if (info.size > 0 && yuvCallback != null) {
                    byte[] yuv = new byte[info.size];
                    ByteBuffer buffer = codec.getOutputBuffer(output);
                    buffer.position(info.offset);
                    buffer.get(yuv);
                    yuvCallback.update(width, height);
                    yuvCallback.update(yuv);
                }
                codec.releaseOutputBuffer(output, false);
            }
        }
    }

    private boolean start() {
        width = PlayInfo.frameWidth > 0 ? PlayInfo.frameWidth : 1280;
        height = PlayInfo.frameHeight > 0 ? PlayInfo.frameHeight : 720;
        try {
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), null, null, 0);
            codec.start();
            return true;
        } catch (IOException | RuntimeException e) {
            LogUtils.e("H.264 decoder failed to start", activity, e);
            codec = null;
            return false;
        }
    }
}
