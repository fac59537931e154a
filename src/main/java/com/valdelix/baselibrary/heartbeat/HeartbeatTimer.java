/*
 * A singleton that sends a fixed payload through BaseApplication.sendData on a Timer. After
 * start() it sends every 100 ms, then reschedules itself to every 1500 ms. stop() resets the
 * count, so the next start() begins fast again.
 */
package com.valdelix.baselibrary.heartbeat;

import com.valdelix.baselibrary.base.BaseApplication;

import java.util.Timer;
import java.util.TimerTask;

public class HeartbeatTimer {

    private Timer timer;
    private int sendCount;

    /**
     * Fixed bytes, sent unchanged on every tick.
     */
    private static byte[] payload = {0x00, 0x01, 0x02, 0x03, 0x04,
            0x05, 0x06, 0x07, 0x08, 0x09,
            0X25, 0X25};
    private static HeartbeatTimer instance;

    private HeartbeatTimer() {

    }

    public static HeartbeatTimer getInstance() {
        if (instance == null) {
            instance = new HeartbeatTimer();
        }
        return instance;
    }

    public synchronized void start() {
        if (timer != null) {
            timer.cancel();
        }
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                BaseApplication.getInstance().sendData(false, payload);
                // Under the same lock as stop(), so a stop cannot fall between the count and the
                // restart.
                synchronized (HeartbeatTimer.this) {
                    // Sends made with counts 0 to 9 raise the count to 10. The eleventh send sees
                    // 10, raises it to 11 and calls start(), which now schedules at 1500 ms. From
                    // then on the count stays at 11.
                    if (sendCount < 10) {
                        sendCount++;
                    } else if (sendCount == 10) {
                        sendCount++;
                        start();
                    }
                }
            }
        };
        timer = new Timer();
        // The first send of each schedule is immediate, because the delay is 0.
        if (sendCount < 10) {
            timer.schedule(timerTask, 0, 100);
        } else {
            timer.schedule(timerTask, 0, 1500);
        }
    }

    public synchronized void stop() {
        // Resetting the count makes the next start() use the 100 ms period again.
        sendCount = 0;
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

}
