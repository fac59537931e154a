/*
 * A singleton that repeatedly sends a 5-byte command through BaseApplication.sendData: first an
 * immediate send, then one every 1000 ms until stop(). setCommandValue rewrites the static payload
 * in place, so the next tick sends the new value without a restart.
 */
package com.valdelix.baselibrary.heartbeat;

import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.utils.DataUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MotionCommandSender {

    private static MotionCommandSender instance;
    private static byte[] payload = new byte[5];

    private Timer timer;

    private MotionCommandSender() {

    }

    public static MotionCommandSender getInstance() {
        if (instance == null) {
            instance = new MotionCommandSender();
        }
        return instance;
    }

    public void start() {
        // Cancelling first means a restart leaves only one running timer per instance.
        if (timer != null) {
            timer.cancel();
        }
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                BaseApplication.getInstance().sendData(true, payload);
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, 0, 1000);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    public void setCommandValue(int value) {
        // Marker byte 0x09 goes first, followed by four bytes in positions 1 to 4, in whatever
        // byte order DataUtils.intToBytes produces.
        payload[0] = 0x09;
        System.arraycopy(DataUtils.intToBytes(value), 0, payload, 1, 4);
    }

}
