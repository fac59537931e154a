/*
 * Fetches one image from the device over TCP port 8888 at PlayInfo.targetIpAddr and reports the
 * outcome through an ImageListener. run connects and sends a request packet chosen by device type
 * and firmware version. If reading is still set, it collects a length-prefixed image into buffer
 * for onSuccess; the other outcomes reach onFailure. A Timer runs a TimeoutTask that closes the
 * socket and streams after 2000 ms without data, and each received chunk re-arms it. The setters
 * and the static setPhotoConfig must be called before start, because run reads those fields.
 */
package com.valdelix.baselibrary.network;

import android.graphics.Bitmap;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.model.MediaPixel;
import com.valdelix.baselibrary.utils.DataUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class ImageFetchThread extends Thread {

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Total image size taken from the header packet. Bytes so far are counted in receivedLength,
     * and the image is whole when the two are equal.
     */
    private int expectedLength = 0;
    private int receivedLength = 0;
    private byte[] buffer;
    /**
     * volatile because the timer thread clears it through closeStreams while run loops on it.
     */
    private volatile boolean running = true;
    /**
     * When false, run sends the request but reads no image and reports onFailure. run also clears
     * it itself for some device types.
     */
    private boolean reading = true;
    /**
     * fileName, bitmap and resolution are only handed back to the listener; run never inspects
     * them.
     */
    private String fileName;
    private Bitmap bitmap;
    private Resolution resolution;
    private ImageListener listener;

    public static final int TIMEOUT_MS = 2000;

    public void setReading(boolean reading) {
        this.reading = reading;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Shared by every instance. When set, the default request gets two extra bytes filled from it.
     */
    private static PhotoConfig photoConfig;

    public static void setPhotoConfig(PhotoConfig pc) {
        photoConfig = pc;
    }

    public interface ImageListener {
        void onSuccess(byte[] bytes, String fileName);
        void onProgress(int progress);
        void onFailure(Bitmap bitmap, String fileName, Resolution resolution);
        void onBitmapReady(Bitmap bitmap);
    }

    public static class Resolution {
        private int width;
        private int height;

        public Resolution(int w, int h) {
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

    public static class PhotoConfig {
        public boolean enabled = true;
        public MediaPixel mediaPixel;
    }

    public void setListener(ImageListener listener) {
        this.listener = listener;
    }

    /**
     * Fires on the Timer's own thread. Closing the socket makes a read blocked in run throw, which
     * ends the fetch through the catch.
     */
    public class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            closeStreams();
        }
    }

    /**
     * Clears running first so the read loop stops. Each stream field is nulled once closed, so a
     * repeated call, from the timer or from run, skips what is already closed.
     */
    private void closeStreams() {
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
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        super.run();
        Timer timer = new Timer();
        TimerTask timerTask = new TimeoutTask();
        // This first deadline covers connecting and sending the request; it is re-armed only when
        // data arrives.
        timer.schedule(timerTask, TIMEOUT_MS);
        try {
            socket = new Socket(PlayInfo.targetIpAddr, 8888);
            // The timeout may have fired while connecting; the fetch then fails like a late one.
            if (!running) {
                throw new IOException("connect took longer than " + TIMEOUT_MS + " ms");
            }
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            // The first matching branch decides the request. The two device groups in the first
            // two branches send nothing and clear reading, so they end in onFailure; every other
            // branch writes one packet.
            if (PlayInfo.deviceType == PlayInfo.DeviceType.Mr100_ssv6x5x_2048_2048
                    &&
                    ("V3.2.6".equals(PlayInfo.firVersion) || "V3.2.5".equals(PlayInfo.firVersion))
            ) {
                reading = false;
            } else if (
                    PlayInfo.deviceType == PlayInfo.DeviceType.VGA2
                    || PlayInfo.deviceType == PlayInfo.DeviceType.VGA2_872ET_320_320
                    || PlayInfo.deviceType == PlayInfo.DeviceType.VGA2_872AT_640_640
                    || PlayInfo.deviceId == PlayInfo.DeviceId._872_720.getId()
                    || PlayInfo.deviceId == PlayInfo.DeviceId._872_DOUBLE_CAMERA.getId()
            ) {
                reading = false;
            }else if (PlayInfo.firVersion.equals("V3.6.1")
                    && PlayInfo.deviceType == PlayInfo.DeviceType.UDP_1080) {

                byte[] bytes = new byte[] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05,
                        0x06, 0x07, 0x08, 0x09, 0x16, 0x16 };
                outputStream.write(bytes);
            } else if ("V3.1.6".compareTo(PlayInfo.firmwareVer) <= 0 && PlayInfo.deviceType == PlayInfo.DeviceType.UDP_1080) {
                // The firmware test above compares strings character by character: "V3.2.0" sorts
                // after "V3.1.6" and passes, while "V3.1.5" fails.
                byte[] bytes = DataUtils.stringToHex("name=Acme&model=QX 10 GPS");
                // Layout is 12 fixed bytes, one length byte, then the payload. For example, a
                // 20-byte payload makes a 33-byte packet with 20 at index 12; the single length
                // byte holds values up to 255.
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
                System.arraycopy(bytes, 0, dataPacket, 13, bytes.length);
                outputStream.write(dataPacket);
            }else{
                byte[] bytes ;
                // With a photo config, index 12 becomes 1 for P_6K and index 13 becomes 1 when the
                // config is disabled; otherwise both stay 0.
                if (photoConfig != null) {
                    bytes = new byte[] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05,
                            0x06, 0x07, 0x08, 0x09, 0x11, 0x11, 0x00, 0x00 };
                    if (photoConfig.mediaPixel == MediaPixel.P_6K) {
                        bytes[12] = 0x01;
                    }
                    if (!photoConfig.enabled) {
                        bytes[13] = 0x01;
                    }
                }else {
                    bytes = new byte[] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05,
                            0x06, 0x07, 0x08, 0x09, 0x11, 0x11 };
                }

                outputStream.write(bytes);
            }

            if (listener != null) {
                // Called on this thread after the request is written and before any image data is
                // read.
                listener.onBitmapReady(bitmap);
            }

            if (reading) {
                byte[] bytes;
                int len;
                byte[] sizeBytes = new byte[4];

                while (running) {
                    // A fresh 1 MB array per read; only its first len bytes are copied out.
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
                            // A negative size, or a header packet carrying more bytes than it
                            // announces, throws and ends in onFailure through the catch. For
                            // example, size 1000 with 1200 bytes after the header throws.
                            if (expectedLength < 0 || len - 6 > expectedLength) {
                                throw new IOException("Invalid image length: " + expectedLength);
                            }
                            buffer = new byte[expectedLength];

                            // Bytes after the 6-byte header are the start of the image. A header
                            // of exactly 6 bytes leaves receivedLength at 0, its value at the
                            // start.
                            if (len > 6) {
                                int count = len - 6;
                                System.arraycopy(realBytes, 6, buffer, 0, count);
                                receivedLength = count;
                            }

                        } else {
                            // Data with no header before it cannot be placed, so the fetch fails
                            // and the loop ends.
                            if (buffer == null) {
                                if (listener != null) {
                                    listener.onFailure(bitmap, fileName, resolution);
                                }
                                break;
                            }
                            // A chunk larger than the space left in buffer throws instead of
                            // writing past the announced size.
                            if (len > buffer.length - receivedLength) {
                                throw new IOException("Image data exceeds announced length");
                            }
                            System.arraycopy(realBytes, 0, buffer, receivedLength, len);
                            receivedLength += len;
                        }
                        // Restarting the deadline for each chunk bounds the gap between reads, not
                        // the whole transfer.
                        timerTask.cancel();
                        timerTask = new TimeoutTask();
                        timer.schedule(timerTask, TIMEOUT_MS);
                        if (listener != null) {
                            // Percent of the announced size: 500 of 2000 bytes gives 25. A header
                            // announcing 0 bytes gives 0/0, which is NaN and casts to 0, and then
                            // the empty buffer goes to onSuccess.
                            listener.onProgress((int) (receivedLength / (float) expectedLength * 100));
                        }
                        // The counters are reset, but buffer still holds the finished image handed
                        // to onSuccess.
                        if (receivedLength == expectedLength) {
                            receivedLength = 0;
                            expectedLength = 0;
                            if (listener != null) {
                                listener.onSuccess(buffer, fileName);
                                closeStreams();
                            }
                        }
                    } else {
                        // A read returning -1 means the device closed the connection. closeStreams
                        // clears running, so the loop ends after onFailure.
                        closeStreams();
                        if (listener != null) {
                            listener.onFailure(bitmap, fileName, resolution);
                        }
                    }
                }
            } else {
                closeStreams();
                if (listener != null) {
                    listener.onFailure(bitmap, fileName, resolution);
                }
            }

            // Reached after the loop or the no-read branch; the repeated close is harmless because
            // closeStreams nulls what it closed.
            closeStreams();
        } catch (Exception e) {
            // Also a read from a stream the timeout has just closed and cleared.
            closeStreams();
            if (listener != null) {
                listener.onFailure(bitmap, fileName ,resolution);
            }
        } finally {
            // Stops the timer thread on every exit, so no timeout fires after run returns.
            timer.cancel();
        }
    }
}
