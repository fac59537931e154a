/*
 * Sends and receives UDP datagrams on one DatagramSocket, each direction on its own thread. send
 * queues packets, and UdpSender takes them from the queue under its lock and sends them.
 * UdpReceiver posts MSG_UDP_READY once, then posts each received datagram's bytes to the Handler
 * as MSG_UDP_DATA. stop clears both flags, empties the queue and closes the socket, which ends a
 * blocked receive.
 */
package com.valdelix.baselibrary.network;

import android.os.Handler;
import android.os.Message;

import com.valdelix.baselibrary.utils.LogUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.Queue;

public class UdpClient {

    private Handler handler;

    private DatagramSocket socket;
    private UdpReceiver receiver;
    private UdpSender sender;
    /**
     * volatile because stop sets them from another thread while the two loops read them.
     */
    private volatile boolean receiving = true;
    private volatile boolean sending = true;

    /**
     * LinkedList is not thread-safe, so send and UdpSender both lock on it.
     */
    private Queue<DatagramPacket> sendQueue = new LinkedList<>();

    public static final int MSG_UDP_DATA = 10001;
    public static final int MSG_UDP_READY = 10002;

    public UdpClient(Handler handler) {
        this.handler = handler;
        try {
            // With no port given, the socket binds a free local port chosen by the system, and
            // replies must be sent to that port.
            socket = new DatagramSocket();
            receiver = new UdpReceiver();
            sender = new UdpSender();
            receiver.start();
            sender.start();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only queues the datagram; UdpSender sends queued packets in the order they were added. A
     * null address drops the call silently.
     */
    public void send(byte[] bytes, InetAddress addr, int port) {
        if (sendQueue == null || addr == null) {
            return;
        }
        synchronized (sendQueue) {
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, addr, port);
            sendQueue.offer(packet);
        }
    }

    class UdpSender extends Thread {
        @Override
        public void run() {
            super.run();

            while (sending) {
                // The queue is read under its lock, so packets queued by other threads are seen.
                synchronized (sendQueue) {
                    if (sendQueue.size() > 0) {
                        try {
                            DatagramPacket packet = sendQueue.poll();
                            if (packet != null) {
                                socket.send(packet);
                            }
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    class UdpReceiver extends Thread {
        @Override
        public void run() {
            // 256 KiB is larger than any UDP payload, so no datagram is cut short.
            int size = 256 * 1024;
            byte[] buffer = new byte[size];
            DatagramPacket packet = new DatagramPacket(buffer, size);

            if (handler != null) {
                handler.sendEmptyMessage(MSG_UDP_READY);
            }

            try {
                while (receiving) {
                    socket.receive(packet);
                    // receive sets the packet's length to the datagram just read, so copying that
                    // many bytes keeps only this datagram: a 48-byte datagram gives a 48-byte
                    // array.
                    int length = packet.getLength();
                    byte[] bytes = new byte[length];
                    System.arraycopy(packet.getData(), 0, bytes, 0, length);

                    if (handler != null) {
                        Message msg = new Message();
                        msg.obj = bytes;
                        msg.what = MSG_UDP_DATA;
                        handler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                // Any exception, including the one thrown when stop closes the socket, ends the
                // receiver thread for good.
                LogUtils.e(e);
            }
        }
    }

    public void stop() {
        receiving = false;
        sending = false;
        receiver = null;
        sender = null;

        // Packets still queued are dropped rather than sent.
        if (sendQueue != null) sendQueue.clear();
        // Closing the socket makes a blocked receive throw, which ends UdpReceiver.
        if (socket != null) socket.close();

    }
}
