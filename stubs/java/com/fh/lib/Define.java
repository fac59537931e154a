package com.fh.lib;

/**
 * Stand-in for the camera SDK's callback types (com.fh.lib, not this project's code).
 */
public class Define {

    public interface CbDataInterface {
        void cb_data(int type, byte[] data, int length);
    }

    public interface YUVDataCallBackInterface {
        void update(byte[] yuv);

        void update(int width, int height);
    }

    public interface StreamDataCallBackInterface {
        void StreamDataCallBack(int frametype, int proctype, FrameHead frameHead, byte[] data, int datalen);
    }

    public static class FrameHead {
    }
}
