/*
 * Fetches one frame from a device over TCP and saves it as a JPEG file, reporting to an optional
 * listener on the main thread. start posts onStart and launches a FrameReceiver thread that sends
 * a fixed request and reads one length-prefixed frame under a 2.5 second deadline. The frame goes
 * once to a FallbackCallback, or null does if the deadline or an error comes first.
 * FallbackCallback starts a SnapshotSaver or falls back to the preview bytes. SnapshotSaver writes
 * the file, optionally uploads it, and posts onComplete or onFall.
 */
package com.valdelix.baselibrary.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.listeners.OnHandleListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class FrameTransfer {


    /**
     * Target of the saved JPEG; SnapshotSaver overwrites it and deletes it again when the frame
     * fails.
     */
    private String filePath;

    OnHandleListener listener;

    /**
     * Listener calls are posted here so they run on the main thread, whichever worker thread
     * finishes.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Preview frame in NV21 layout with its size; FallbackCallback encodes it only when the socket
     * delivers nothing.
     */
    byte[] frameData;
    int width;
    int height;
    private long startTime;

    /**
     * Static switches shared by all transfers: useYuvFallback picks the preview-bytes fallback
     * over onFall, and uploadEnabled turns on the FTP upload in SnapshotSaver.
     */
    public static boolean useYuvFallback = true;
    public static boolean uploadEnabled = false;

    public FrameTransfer(byte[] frameData, int width, int height, String filePath, OnHandleListener handleListener) {

        this.filePath = filePath;
        this.listener = handleListener;

        this.frameData = frameData;
        this.width = width;
        this.height = height;

    }

    public void start() {

        startTime = System.currentTimeMillis();

        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart();
                }
            });
        }

        FrameReceiver receiver = new FrameReceiver(new FallbackCallback(this));
        receiver.start();

    }

    /**
     * Runs the socket exchange on its own thread. expectedLength is the size from the last header,
     * and receivedLength is the payload copied into buffer since then.
     */
    class FrameReceiver extends Thread {

        private int expectedLength = 0, receivedLength = 0;
        private byte[] buffer;

        private FrameCallback callback;
        private boolean running = true;

        private Socket socket;
        private InputStream input;
        private OutputStream output;

        public FrameReceiver(FrameCallback callback) {
            super();
            this.callback = callback;
        }

        /**
         * Rejects payload that comes before any header or goes beyond the announced length. The
         * buffer starts at up to 1 MiB and doubles, capped at expectedLength: for 3,000,000
         * announced bytes it grows from 1,048,576 to 2,097,152 to 3,000,000. Computing in long
         * keeps the doubling from overflowing int.
         */
        private void appendToBuffer(byte[] src, int offset, int count) throws IOException {
            if (buffer == null || count > expectedLength - receivedLength) {
                throw new IOException("frame data exceeds announced length");
            }
            int required = receivedLength + count;
            if (required > buffer.length) {
                long grown = Math.max((long) buffer.length * 2, required);
                buffer = Arrays.copyOf(buffer, (int) Math.min(expectedLength, grown));
            }
            System.arraycopy(src, offset, buffer, receivedLength, count);
            receivedLength = required;
        }

        /**
         * Called from the timer thread and from run(). Passing null to a still-set callback
         * triggers the fallback, and clearing it afterwards keeps delivery to one call; the lock
         * keeps the timer and run() from both delivering.
         */
        private synchronized void closeConnections() {

            try {
                if (callback != null) {
                    callback.onFrame(null);
                    callback = null;
                }

                running = false;

                if (socket != null) {
                    socket.close();
                    socket = null;
                }

                if (input != null) {
                    input.close();
                    input = null;
                }
                if (output != null) {
                    output.close();
                    output = null;
                }

            } catch (IOException e) {
                LogUtils.e(e);
            }
        }

        @Override
        public void run() {

            super.run();

            // Deadline: after 2500 ms closeConnections fires the fallback unless a frame was
            // already delivered, even mid-transfer, and closing the socket makes the blocking read
            // here throw.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    closeConnections();
                }
            }, 2500);

            try {

                // The connect happens after the timer is armed, so a slow connect also counts
                // against the deadline.
                socket = new Socket(PlayInfo.targetIpAddr, 8888);
                input = socket.getInputStream();
                output = socket.getOutputStream();

                long start;
                long end;
                String msg;

                start = System.currentTimeMillis();
                byte[] request = new byte[12];
                request[0] = 0;
                request[1] = 1;
                request[2] = 2;
                request[3] = 3;
                request[4] = 4;
                request[5] = 5;
                request[6] = 6;
                request[7] = 7;
                request[8] = 8;
                request[9] = 9;
                request[10] = 17;
                request[11] = 17;

                output.write(request);

                LogUtils.print("---开始接收---");

                while (running) {

                    byte[] data = new byte[1024 * 1024];
                    int len = input.read(data);

                    if (len <= 0) {
                        continue;
                    }

                    byte[] packet = new byte[len];
                    System.arraycopy(data, 0, packet, 0, len);

                    // A read starting with two 0xFF bytes is a header whose next four bytes give
                    // the frame length, with any rest as the first payload. Every other read is
                    // payload, so a header must come first or appendToBuffer throws.
                    if (len >= 6 && (packet[0] == (byte) 0xFF && packet[1] == (byte) 0xFF)) {
                        byte[] head = new byte[4];
                        head[0] = packet[2];
                        head[1] = packet[3];
                        head[2] = packet[4];
                        head[3] = packet[5];
                        expectedLength = DataUtils.bytesToInt(head);
                        if (expectedLength < 0) {
                            throw new IOException("invalid frame length: " + expectedLength);
                        }
                        // A new header drops any partial frame and starts a fresh buffer no larger
                        // than one read, 1 MiB.
                        buffer = new byte[Math.min(expectedLength, data.length)];
                        receivedLength = 0;
                        if (len > 6) {
                            appendToBuffer(packet, 6, len - 6);
                        }
                    } else {
                        appendToBuffer(packet, 0, len);
                    }


                    // A header announcing zero bytes completes at once and delivers an empty
                    // array.
                    if (receivedLength == expectedLength) {

                        end = System.currentTimeMillis();
                        msg = "接收完成, time:" + (end - start);
                        LogUtils.print(msg);

                        expectedLength = 0;
                        receivedLength = 0;

                        // Same lock as closeConnections, so a timer firing now cannot also deliver
                        // null; whichever gets the lock first clears callback.
                        synchronized (this) {
                            if (callback != null) {
                                callback.onFrame(buffer);
                                callback = null;
                            }
                        }

                        // Closing here with callback already cleared only stops the loop and
                        // releases the socket, without a fallback.
                        closeConnections();
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including the socket closed by the timer, ends in the fallback
                // unless the frame was already delivered.
                closeConnections();
            }
            // The deadline has done its work, and a socket that connected after it is closed here.
            timer.cancel();
            closeConnections();
        }


    }


    /**
     * Saves frame bytes on its own thread, then reports the outcome once through the listener.
     */
    class SnapshotSaver extends Thread {

        private File file;

        private byte[] data;

        /**
         * Stays false if decoding or writing throws. That leads to onFall and deletion of the file.
         */
        private boolean uploadSuccess = false;

        public SnapshotSaver(byte[] data) {
            super();
            this.data = data;
        }

        @Override
        public void run() {
            super.run();

            try {

                long start, end;
                String msg;

                start = System.currentTimeMillis();
                // Set before decoding so the finally block can delete or scan the file even when
                // decoding throws.
                file = new File(filePath);

                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // The decoded image goes through BitmapScaler with 3840 and 2160, is then
                    // written as a JPEG at quality 100, and is recycled once written.
                    bitmap = BitmapScaler.scaleBitmap(bitmap, 3840, 2160);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    bitmap.recycle();
                }
                end = System.currentTimeMillis();

                msg = String.format("拉伸完成, time:%s existCard:%s", end - start, TFCardUtils.EXIST_CARD);
                LogUtils.print(msg);

                // Upload runs only when enabled and TFCardUtils.EXIST_CARD is set; otherwise the
                // local save alone counts as success.
                if (uploadEnabled && TFCardUtils.EXIST_CARD) {
                    uploadSuccess = FtpUtils.uploadFile(file, "picture");
                    long uploadEnd = System.currentTimeMillis();
                    msg = String.format("上传结果:%s, time:%s", uploadSuccess, uploadEnd - end);
                    LogUtils.print(msg);
                } else {
                    uploadSuccess = true;
                }

            } catch (Exception e) {
                // Also bytes that decode to no picture: the frame then counts as failed.
                e.printStackTrace();
            } finally {
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (uploadSuccess) {
                                listener.onComplete();
                            } else {
                                listener.onFall();
                            }
                        }
                    });
                }

                // MediaFileUtils is told about the path in both outcomes, after any deletion.
                if (file != null) {
                    if (!uploadSuccess) {
                        file.delete();
                    }
                    MediaFileUtils.notifyMediaScanner(BaseApplication.getInstance(), file);
                }

                long end = System.currentTimeMillis();
                // startTime is set in start, so this covers connect, receive, encode and save.
                String msg = String.format("总耗时:%s", end - startTime);
                LogUtils.print(msg);
            }
        }
    }

    /**
     * Receives the finished frame, or null when none arrived; FrameReceiver calls it at most once.
     */
    interface FrameCallback {
        void onFrame(byte[] data);
    }
}
