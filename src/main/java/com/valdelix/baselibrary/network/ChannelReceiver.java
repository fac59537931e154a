/*
 * Receives UDP datagrams on a fixed local port through a DatagramChannel and passes each one's
 * bytes to an Android Handler. The constructor binds the channel and starts one background thread,
 * which loops on receive until stop runs. The thread and stop share the running flag and the
 * channel. Stop clears the flag and closes the channel, which also ends a receive that is blocked.
 */
package com.valdelix.baselibrary.network;

import android.os.Handler;
import android.os.Message;

import com.valdelix.baselibrary.utils.LogUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class ChannelReceiver {

    private Handler handler;
    private ChannelReceiverThread receiver;
    /**
     * Starts true so the thread loops at once. A thread blocked in receive only sees it cleared
     * after the channel is closed.
     */
    private boolean running = true;
    private DatagramChannel channel;

    /**
     * The what code of every message posted to the handler; the message's obj is the datagram's
     * bytes.
     */
    public static final int MSG_CHANNEL_DATA = 20001;

    public ChannelReceiver(Handler handler, int localPort) {
        this.handler = handler;
        try {
            channel = DatagramChannel.open();
            channel.socket().bind(new InetSocketAddress(localPort));
            receiver = new ChannelReceiverThread();
            receiver.start();
        } catch (IOException e) {
            e.printStackTrace();
            // A channel that could not take the port is closed, not left open.
            stop();
        }
    }

    public void stop() {
        running = false;
        receiver = null;
        // Closing the channel ends a receive the thread is blocked in and frees the port.
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    class ChannelReceiverThread extends Thread {
        @Override
        public void run() {
            // One 10240-byte buffer is reused for every datagram. DatagramChannel.receive drops
            // the part of a datagram that does not fit, so longer datagrams arrive cut to 10240
            // bytes.
            ByteBuffer buffer = ByteBuffer.allocate(10240);
            try {
                while (running) {
                    buffer.clear();
                    channel.receive(buffer);
                    // flip sets the limit to the count just received, so limit is the datagram's
                    // length: a 300-byte datagram gives a 300-byte array.
                    buffer.flip();
                    int limit = buffer.limit();
                    byte[] bytes = new byte[limit];
                    buffer.get(bytes, 0, limit);

                    if (handler != null) {
                        Message msg = new Message();
                        msg.obj = bytes;
                        msg.what = MSG_CHANNEL_DATA;
                        handler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                // A closed channel or any other failure ends the loop and the thread for good;
                // nothing restarts it.
                LogUtils.e(e);
            }
        }
    }
}
