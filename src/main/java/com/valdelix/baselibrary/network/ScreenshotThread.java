/*
 * Fetches one screenshot from the device over TCP port 8888 at PlayInfo.targetIpAddr and reports
 * it through a ScreenshotListener. run sends a request chosen by firmware version and device type
 * and calls onStart. It then collects a length-prefixed image into buffer for onSuccess. Failed
 * reads and early ends report onScreenshots with the caller's output buffer, file name and
 * resolution. One 12000 ms timer, started when run begins and never re-armed, closes everything
 * through closeAll. The setters must be called before start, because run reads their fields.
 */
package com.valdelix.baselibrary.network;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.utils.DataUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class Name: ScreenshotThread
 * 快照的线程
 */

public class ScreenshotThread extends Thread {

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Total size from the header packet. The image is whole once receivedLength reaches it.
     */
    private int expectedLength = 0;
    private int receivedLength = 0;
    /**
     * Cleared by closeAll, whether called from the timer or from run, to end the read loop.
     */
    private boolean running = true;
    /**
     * When false, run sends the request and calls onStart but reads nothing and reports
     * onScreenshots.
     */
    private boolean keepAlive = true;
    private byte[] buffer;
    private ScreenshotListener listener;
    /**
     * Only handed to the listener in onStart and onScreenshots; this class never writes into it.
     */
    private ByteArrayOutputStream outputBuffer;
    private Dimensions resolution;
    private String fileName;
    private Timer timer;
    /**
     * Runs once, on the Timer's thread. Closing the socket makes a read blocked in run throw.
     */
    private TimerTask timeoutTask = new TimerTask() {
        @Override
        public void run() {
            closeAll();
        }
    };

    /**
     * Besides the socket and streams, it cancels and nulls the timeout and the timer, so the timer
     * thread ends and a second call skips what is already done.
     */
    private void closeAll() {
        running = false;

        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }

            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }

            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        super.run();
        timer = new Timer();
        // The 12000 ms bound covers the whole fetch, connecting included, since nothing re-arms
        // it.
        timer.schedule(timeoutTask, 12000);
        try {
            socket = new Socket(PlayInfo.targetIpAddr, 8888);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            // The firmware test compares strings character by character: "V3.2.0" passes and
            // "V3.1.5" does not.
            if ("V3.1.6".compareTo(PlayInfo.firmwareVer) <= 0 && PlayInfo.deviceType == PlayInfo.DeviceType.UDP_1080) {
                byte[] bytes = DataUtils.stringToHex("name=Acme&model=QX 10 GPS");
                // The packet is 12 fixed bytes, one length byte, then the payload, the same layout
                // as the image request; a 20-byte payload makes a 33-byte packet.
                byte[] dataPacket = new byte[13 + bytes.length];
                dataPacket[0] = 0x00;
                dataPacket[1] = 0x01;
                dataPacket[2] = 0x02;
                dataPacket[3] = 0x03;
                dataPacket[4] = 0x04;
                dataPacket[5] = 0x05;
                dataPacket[6] = 0x06;
                dataPacket[7] = 0x07;
                dataPacket[8] = 0x08;
                dataPacket[9] = 0x09;
                dataPacket[10] = 0x17;
                dataPacket[11] = 0x17;
                dataPacket[12] = (byte) (bytes.length);
                for (int i = 0; i < bytes.length; i++) {
                    dataPacket[i + 13] = bytes[i];
                }

                outputStream.write(dataPacket);
            } else {
                byte[] bytes = new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05,
                        0x06, 0x07, 0x08, 0x09,
                        0x11, 0x11
                };
                outputStream.write(bytes);
            }

            if (listener != null) {
                // Called once the request is written, before any data is read.
                listener.onStart(outputBuffer);
            }

            if (keepAlive) {
                byte[] bytes;
                int len;
                byte[] sizeBytes = new byte[4];
                while (running) {
                    // A fresh 1 MB array per read; only the first len bytes are kept.
                    len = inputStream.read((bytes = new byte[1048576]));
                    if (len > 0) {
                        byte[] realBytes = new byte[len];
                        System.arraycopy(bytes, 0, realBytes, 0, len);
                        // a packet starting with 0xFF 0xFF carries the 4-byte total length
                        if (len >= 6
                                && realBytes[0] == (byte) 0xFF
                                && realBytes[1] == (byte) 0xFF) {
                            sizeBytes[0] = realBytes[2];
                            sizeBytes[1] = realBytes[3];
                            sizeBytes[2] = realBytes[4];
                            sizeBytes[3] = realBytes[5];

                            expectedLength = DataUtils.bytesToInt(sizeBytes);
                            // A negative size, or a header packet longer than its announced total,
                            // throws into the catch.
                            if (expectedLength < 0 || len - 6 > expectedLength) {
                                throw new IOException("Invalid screenshot length: " + expectedLength);
                            }
                            buffer = new byte[expectedLength];

                            // Bytes past the 6-byte header begin the image; a bare header leaves
                            // receivedLength at 0.
                            if (len > 6) {
                                int count = len - 6;
                                System.arraycopy(realBytes, 6, buffer, 0, count);
                                receivedLength = count;
                            }

                        } else {
                            // Data arriving before any header, or more data than the announced
                            // size has room for, throws into the catch and reaches onScreenshots.
                            if (buffer == null || len > buffer.length - receivedLength) {
                                throw new IOException("Screenshot data exceeds announced length");
                            }
                            System.arraycopy(realBytes, 0, buffer, receivedLength, len);
                            receivedLength += len;
                        }
                        if (listener != null) {
                            // Percent of the announced size: 3000 of 12000 bytes gives 25.
                            listener.onProgress((int) (receivedLength / (float) expectedLength * 100));
                        }
                        if (receivedLength == expectedLength) {
                            receivedLength = 0;
                            expectedLength = 0;
                            if (listener != null) {
                                listener.onSuccess(buffer, fileName);
                                // closeAll stops the loop and cancels the timer once the image is
                                // delivered.
                                closeAll();
                            }
                        }
                    } else {
                        // A read returning -1 means the device closed the connection. closeAll
                        // clears running, so the loop ends after onScreenshots.
                        closeAll();
                        if (listener != null) {
                            listener.onScreenshots(outputBuffer, fileName, resolution);
                        }
                    }
                }
            } else {
                closeAll();
                if (listener != null) {
                    listener.onScreenshots(outputBuffer, fileName, resolution);
                }
            }

            // Reached after the loop or the no-read branch; closeAll skips anything already
            // closed.
            closeAll();
        } catch (IOException e) {
            // A read cut off by the timer's closeAll throws a SocketException, which is an
            // IOException, and lands here.
            e.printStackTrace();
            if (listener != null) {
                listener.onScreenshots(outputBuffer, fileName, resolution);
            }
        }
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setOutputBuffer(ByteArrayOutputStream outputBuffer) {
        this.outputBuffer = outputBuffer;
    }

    public void setResolution(Dimensions resolution) {
        this.resolution = resolution;
    }

    public void setListener(ScreenshotListener listener) {
        this.listener = listener;
    }

    public interface ScreenshotListener {
        void onSuccess(byte[] bytes, String fileName);
        void onProgress(int progress);
        void onScreenshots(ByteArrayOutputStream baos, String fileName, Dimensions resolution);
        void onStart(ByteArrayOutputStream baos);
    }

    public static class Dimensions {

        private int width;
        private int height;

        public Dimensions(int w, int h) {
            width = w;
            height = h;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
