package com.fh.lib;

import com.valdelix.baselibrary.utils.DataUtils;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the camera SDK's FHSDK (com.fh.lib, not this project's code): play handles with
 * their registered callbacks, the stream calls (frames received from the device, handed to the
 * callbacks, and written to a file while locally recording, as plain concatenated frames), and a
 * plain renderer for the panorama calls (handles, bind/update bookkeeping, viewport, snapshot)
 * that draws nothing visible.
 */
public class FHSDK {

    public static long handle = 0;

    /** The device's stream port and the kinds of stream it sends. */
    public static final int STREAM_PORT = 8090;
    public static final int STREAM_I420 = 0;
    public static final int STREAM_JPEG = 1;
    public static final int STREAM_H264 = 2;

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Define.YUVDataCallBackInterface> updateCallbacks = new ConcurrentHashMap<>();
    private static final Map<Long, Define.StreamDataCallBackInterface> streamCallbacks = new ConcurrentHashMap<>();
    private static final Map<Long, Define.CbDataInterface> notifyCallbacks = new ConcurrentHashMap<>();
    private static final Map<Long, Integer> windowModes = new ConcurrentHashMap<>();
    private static final Map<Long, Stream> streams = new ConcurrentHashMap<>();
    private static final Map<Long, OutputStream> recordings = new ConcurrentHashMap<>();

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

    /**
     * Receives the device's stream at PlayInfo.targetIpAddr: the raw frames go to the stream
     * callback, decoded (I420) frames also to the update callback.
     */
    public static boolean startPlay(long playHandle) {
        stopPlay(playHandle);
        Stream stream = new Stream(playHandle);
        streams.put(playHandle, stream);
        stream.start();
        return true;
    }

    public static void stopPlay(long playHandle) {
        Stream stream = streams.remove(playHandle);
        if (stream != null) {
            stream.close();
        }
    }

    /** Writes the frames received from now on to path (their payloads, one after another). */
    public static boolean startLocalRecordMP4Ex(long playHandle, int width, int height, int fps, String path) {
        try {
            recordings.put(playHandle, new FileOutputStream(path));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void stopLocalRecordMP4Ex(long playHandle) {
        OutputStream out = recordings.remove(playHandle);
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * One stream: asks for its kind (STREAM_I420, STREAM_JPEG for udpDevType 10 and 11, STREAM_H264
     * for decodeType 4), then reads frames framed FF FF, kind, width, height, length (4 bytes each,
     * DataUtils' order), data.
     */
    private static class Stream extends Thread {
        private final long playHandle;
        private volatile Socket socket;

        Stream(long playHandle) {
            super("fhsdk-stream");
            this.playHandle = playHandle;
        }

        @Override
        public void run() {
            int kind = PlayInfo.udpDevType == 10 || PlayInfo.udpDevType == 11 ? STREAM_JPEG
                    : PlayInfo.decodeType == 4 ? STREAM_H264 : STREAM_I420;
            try (Socket s = new Socket(PlayInfo.targetIpAddr, STREAM_PORT)) {
                socket = s;
                s.getOutputStream().write(kind);
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] head = new byte[15];
                while (streams.get(playHandle) == this) {
                    in.readFully(head);
                    int width = DataUtils.bytesToInt(Arrays.copyOfRange(head, 3, 7));
                    int height = DataUtils.bytesToInt(Arrays.copyOfRange(head, 7, 11));
                    byte[] data = new byte[DataUtils.bytesToInt(Arrays.copyOfRange(head, 11, 15))];
                    in.readFully(data);
                    hand(head[2], width, height, data);
                }
            } catch (IOException ignored) {
                // stopped, or the device went away
            }
        }

        private void hand(int kind, int width, int height, byte[] data) throws IOException {
            OutputStream recording = recordings.get(playHandle);
            if (recording != null) {
                recording.write(data);
            }
            Define.StreamDataCallBackInterface streamCallback = streamCallbacks.get(playHandle);
            if (streamCallback != null) {
                streamCallback.StreamDataCallBack(kind, 0, new Define.FrameHead(), data, data.length);
            }
            if (kind == STREAM_I420) {
                deliverYuv(playHandle, width, height, data);
            }
        }

        void close() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
        }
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
