/*
 * Keeps a TCP command link to a configured host and port. Everything it reads goes to a Handler,
 * and queued byte arrays are written from a second thread. connect starts a reader thread that
 * opens a new inner socket, posts MSG_CONNECTED, starts a QueueWriter and reads until something
 * fails. On failure it closes and posts MSG_HEARTBEAT after 5000 ms. Both threads share connected,
 * the streams and sendQueue, and every queue access locks on sendQueue. setHost, setPort and
 * setHandler must be called before connect. Although the class extends Socket, all traffic goes
 * through the inner socket field.
 */
package com.valdelix.baselibrary.network;

import android.os.Handler;
import android.os.Message;

import com.valdelix.baselibrary.model.ConfigureInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Class Name: MessageSocket
 * 发送data,指令使用的socket
 */

public class MessageSocket extends Socket {

    public static final int MSG_CONNECTED = 2701;
    public static final int MSG_DATA = 2702;
    /**
     * MSG_HEARTBEAT is always removed before it is posted again with a delay, so the handler gets
     * it only after that delay passes without another repost.
     */
    public static final int MSG_HEARTBEAT = 2703;
    private Handler handler;
    /**
     * volatile because the reader and the writer both loop on it. It becomes true only once both
     * streams are open.
     */
    private volatile boolean connected = false;
    private String host;
    private int port;
    private OutputStream outputStream;
    private InputStream inputStream;
    private Socket socket;
    /**
     * LinkedList is not thread-safe, which is why every access locks on the queue itself.
     */
    private final Queue<byte[]> sendQueue = new LinkedList<>();

    public void connect() {
        synchronized (sendQueue) {
            sendQueue.clear();
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Closes any socket left from an earlier connect before opening a new one.
                close();
                try {
                    socket = new Socket(host, port);
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    if (handler != null) {
                        handler.removeMessages(MSG_HEARTBEAT);
                        handler.sendEmptyMessage(MSG_CONNECTED);
                    }
                    // Set before QueueWriter starts, because the writer loops only while this is
                    // true.
                    connected = true;
                    new QueueWriter().start();

                    byte[] bytes;
                    int len;

                    while (connected) {
                        // With checkTcp on, each pass pushes the heartbeat 10000 ms ahead, so it
                        // arrives only if a read blocks that long. In that mode handler must be
                        // set.
                        if (ConfigureInfo.checkTcp) {
                            handler.removeMessages(MSG_HEARTBEAT);
                            handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 10000);
                        }
                        len = inputStream.read((bytes = new byte[1048576]));
                        // -1 means the device closed the connection; throwing sends it to the
                        // catch below, the same path as any other failure.
                        if (len < 0) {
                            throw new IOException("connection closed by the device");
                        }
                        if (handler != null) {
                            if (len > 0) {
                                byte[] realBytes = new byte[len];
                                System.arraycopy(bytes, 0, realBytes, 0, len);

                                Message message = new Message();
                                message.obj = realBytes;
                                message.what = MSG_DATA;
                                handler.sendMessage(message);
                            }
                        }
                    }
                } catch (Exception e) {
                    connected = false;
                    close();
                    if (handler != null) {
                        handler.removeMessages(MSG_HEARTBEAT);
                        // After any failure the handler receives MSG_HEARTBEAT 5000 ms later.
                        handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 5000);
                    }
                }
            }
        }.start();
    }

    @Override
    public void close() {
        // Queued data is dropped on close, so nothing queued before a reconnect reaches the new
        // link.
        synchronized (sendQueue) {
            sendQueue.clear();
        }
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only queues the bytes. QueueWriter sends them while connected, and a connect or close that
     * runs first drops them.
     */
    public void enqueue(byte[] bytes) {
        synchronized (sendQueue) {
            sendQueue.offer(bytes);
        }
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    class QueueWriter extends Thread {
        @Override
        public void run() {
            super.run();
            while (connected) {
                synchronized (sendQueue) {
                    // One array is written per hold of the lock, so enqueue waits for at most one
                    // write.
                    if (!sendQueue.isEmpty() && sendQueue.size() > 0) {
                        try {
                            outputStream.write(sendQueue.poll());
                            outputStream.flush();
                        } catch (Exception e) {
                            // A broken socket is closed, so the reader fails too and the link
                            // reconnects.
                            close();
                        }
                    }
                }
            }
            synchronized (sendQueue) {
                sendQueue.clear();
            }
        }
    }
}
