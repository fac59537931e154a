/*
 * A JUnit rule that gives each test a new temporary folder holding a "device" subfolder, with a
 * DeviceStandIn serving it, and stops the device and deletes the folder afterwards. A test can
 * call start again after device.stop to bring up a new device over the same folder. It also holds
 * the helpers the device tests share: an await that polls while advancing the Robolectric main
 * looper, a Handler that records messages, and a byte-sequence search.
 */
package com.valdelix.baselibrary.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valdelix.standin.DeviceStandIn;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the device stand-in on 127.0.0.1 over a fresh folder for each test.
 */
public class DeviceRule extends ExternalResource {

    private final TemporaryFolder temp = new TemporaryFolder();
    /**
     * Replaced on each start, so code must read this field again after a restart.
     */
    public DeviceStandIn device;
    public File folder;

    @Override
    protected void before() throws Throwable {
        temp.create();
        folder = temp.newFolder("device");
        start();
    }

    @Override
    protected void after() {
        device.stop();
        temp.delete();
    }

    public void start() throws Exception {
        device = new DeviceStandIn(folder);
        device.start();
    }

    /** Runs the main looper, its clock keeping pace with real time, until the condition holds. */
    public static void await(String what, BooleanSupplier condition, long millis) {
        // The condition is checked before any sleep, so one that already holds returns at once.
        // Each round sleeps 20 ms and advances the looper by 20 ms, keeping its paused clock in
        // step with background threads.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A main-looper Handler that keeps every message it gets (what, obj). */
    public static class Recorder extends Handler {
        /**
         * Iteration in got and count works on a snapshot, so adding a message during a loop cannot
         * throw.
         */
        public final List<Message> messages = new CopyOnWriteArrayList<>();

        public Recorder() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // A copy is kept because the looper recycles the Message once handleMessage returns.
            Message copy = new Message();
            copy.what = msg.what;
            copy.obj = msg.obj;
            messages.add(copy);
        }

        public boolean got(int what) {
            for (Message message : messages) {
                if (message.what == what) {
                    return true;
                }
            }
            return false;
        }

        public int count(int what) {
            int count = 0;
            for (Message message : messages) {
                if (message.what == what) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * For example, data {5, 0x42, 0x43} and sequence {0x42, 0x43} fail at i = 0 and match at i =
     * 1. An empty sequence matches any data, including empty data.
     */
    public static boolean contains(byte[] data, byte... sequence) {
        outer:
        for (int i = 0; i + sequence.length <= data.length; i++) {
            for (int j = 0; j < sequence.length; j++) {
                if (data[i + j] != sequence[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
