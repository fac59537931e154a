package com.fh.lib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the camera SDK's FHSDK (com.fh.lib, not this project's code): play handles with
 * their registered callbacks, the stream calls, and a plain renderer for the panorama calls
 * (handles, bind/update bookkeeping, viewport, snapshot) that draws nothing visible.
 */
public class FHSDK {

    public static long handle = 0;

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Define.YUVDataCallBackInterface> updateCallbacks = new ConcurrentHashMap<>();
    private static final Map<Long, Define.StreamDataCallBackInterface> streamCallbacks = new ConcurrentHashMap<>();
    private static final Map<Long, Define.CbDataInterface> notifyCallbacks = new ConcurrentHashMap<>();
    private static final Map<Long, Integer> windowModes = new ConcurrentHashMap<>();

    public static long createPlayHandle() {
        return nextHandle.getAndIncrement();
    }

    public static void cleanPlayHandle(long playHandle) {
        updateCallbacks.remove(playHandle);
        streamCallbacks.remove(playHandle);
        notifyCallbacks.remove(playHandle);
    }

    public static void setPlayInfo(long playHandle, PlayInfo playInfo) {
    }

    public static void registerUpdateCallBack(long playHandle, Define.YUVDataCallBackInterface callback) {
        updateCallbacks.put(playHandle, callback);
    }

    public static void unRegisterUpdateCallBack(long playHandle) {
        updateCallbacks.remove(playHandle);
    }

    public static void registerStreamDataCallBack(long playHandle, Define.StreamDataCallBackInterface callback) {
        streamCallbacks.put(playHandle, callback);
    }

    public static void unRegisterStreamDataCallBack(long playHandle) {
        streamCallbacks.remove(playHandle);
    }

    public static void registerNotifyCallBack(long playHandle, Define.CbDataInterface callback) {
        notifyCallbacks.put(playHandle, callback);
    }

    public static void unRegisterNotifyCallBack(long playHandle) {
        notifyCallbacks.remove(playHandle);
    }

    public static boolean startPlay(long playHandle) {
        return true;
    }

    public static void stopPlay(long playHandle) {
    }

    public static boolean startLocalRecordMP4Ex(long playHandle, int width, int height, int fps, String path) {
        return false;
    }

    public static void stopLocalRecordMP4Ex(long playHandle) {
    }

    /**
     * Hands one decoded I420 frame to the update callback of a handle as the SDK does: the size
     * first, then the frame.
     */
    public static void deliverYuv(long playHandle, int width, int height, byte[] yuv) {
        Define.YUVDataCallBackInterface callback = updateCallbacks.get(playHandle);
        if (callback != null) {
            callback.update(width, height);
            callback.update(yuv);
        }
    }

    // ---- panorama renderer ----

    public static void init(int width, int height) {
    }

    public static long createBuffer(int type) {
        return nextHandle.getAndIncrement();
    }

    public static void destroyBuffer(long buffer) {
    }

    public static long createWindow(int displayMode) {
        long window = nextHandle.getAndIncrement();
        windowModes.put(window, displayMode);
        return window;
    }

    public static void destroyWindow(long window) {
        windowModes.remove(window);
    }

    public static int getDisplayMode(long window) {
        Integer mode = windowModes.get(window);
        return mode == null ? -1 : mode;
    }

    public static void bind(long window, long buffer) {
    }

    public static void unbind(long window) {
    }

    public static void update(long buffer, byte[] data, int width, int height) {
    }

    public static void setStandardCircle(long window, float x, float y, float z) {
    }

    public static void setImagingType(long window, int type) {
    }

    public static float getMaxZDepth(long window) {
        return -1.0f;
    }

    public static float getMaxVDegress(long window) {
        return -60.0f;
    }

    public static void eyeLookAt(long window, float yaw, float pitch, float zoom) {
    }

    public static void expandLookAt(long window, float offset) {
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void clear() {
    }

    public static void draw(long window) {
    }

    /** RGBA pixels of the given viewport. */
    public static byte[] snapshot(int x, int y, int width, int height) {
        return new byte[width * height * 4];
    }
}
