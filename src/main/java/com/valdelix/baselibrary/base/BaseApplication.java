/*
 * Opens, at app start, the command link to the device at PlayInfo.targetIpAddr and runs its
 * replies through one main-thread handler. onCreate sets up the instance, crash handler, activity
 * listener and save folder. startDeviceLink then replaces any earlier link with a new
 * MessageSocket, a UdpClient and the heartbeat timer, and stopDeviceLink tears all three down.
 * Replies from either transport reach onDeviceData, which splits them into messages for
 * onDeviceMessage to store in static fields of utility classes. sendCommand frames commands and
 * passes them to sendData.
 */
package com.valdelix.baselibrary.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.heartbeat.HeartbeatTimer;
import com.valdelix.baselibrary.listeners.ActivityLifecycleListener;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.network.MessageSocket;
import com.valdelix.baselibrary.network.UdpClient;
import com.valdelix.baselibrary.utils.AppInfoUtils;
import com.valdelix.baselibrary.utils.CrashHandler;
import com.valdelix.baselibrary.utils.DataUtils;
import com.valdelix.baselibrary.utils.LocaleUtils;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.TFCardUtils;
import com.valdelix.baselibrary.utils.WifiDeviceInfoUtils;
import com.valdelix.baselibrary.utils.WifiDeviceUpgradeUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * The app's Application and hub: it keeps the command link to the device (TCP through
 * MessageSocket, UDP through UdpClient with HeartbeatTimer), reads the device's replies and sends
 * the app's commands.
 */
public class BaseApplication extends Application {

    /** The device's command ports (TCP and UDP). */
    public static final int COMMAND_TCP_PORT = 8060;
    public static final int COMMAND_UDP_PORT = 8070;

    /**
     * Commands and replies start with FF 53 54, then a command byte and its value, as in
     * TFCardUtils (00 card, 18 device info, 19 upgrade).
     */
    public static final byte CMD_TF_CARD = 0x00;
    /**
     * Sent by sendCommand with one value byte after the header; requestVideoData(true), for
     * example, sends FF 53 54 10 01.
     */
    public static final byte CMD_VIDEO = 0x10;
    public static final byte CMD_I_FRAME = 0x11;
    public static final byte CMD_RECORD = 0x12;
    public static final byte CMD_COUNTRY = 0x13;
    /**
     * Only CMD_TF_CARD, CMD_DEVICE_INFO and CMD_UPGRADE are read in onDeviceMessage; replies with
     * any other command byte are ignored.
     */
    public static final byte CMD_DEVICE_INFO = 0x18;
    public static final byte CMD_UPGRADE = 0x19;

    /** Where photos and videos are saved. */
    public static String SAVE_PATH;

    public static String countryCode = "";

    private static BaseApplication instance;
    /**
     * Volatile because isDeviceConnected may read it on any thread while the main-thread handler
     * and stopDeviceLink write it.
     */
    private static volatile boolean deviceConnected = false;
    private static MessageSocket messageSocket;
    private static UdpClient udpClient;

    private ActivityLifecycleListener lifecycleListener;

    /**
     * Runs on the main looper, so reply parsing and reconnects all happen on the main thread;
     * UdpClient posts here directly, MessageSocket only through the filtering handler made in
     * startDeviceLink.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MessageSocket.MSG_CONNECTED:
                    deviceConnected = true;
                    break;
                case MessageSocket.MSG_HEARTBEAT:
                    // No data for a while, or the connection failed: connect again.
                    deviceConnected = false;
                    // Reuses the current MessageSocket; deviceConnected turns true again only when
                    // it posts MSG_CONNECTED.
                    messageSocket.connect();
                    break;
                case MessageSocket.MSG_DATA:
                case UdpClient.MSG_UDP_DATA:
                    onDeviceData((byte[]) msg.obj);
                    break;
                case ActivityLifecycleListener.EXIT_APP:
                    exitApp();
                    break;
                default:
                    break;
            }
        }
    };

    public static BaseApplication getInstance() {
        return instance;
    }

    public static boolean isDeviceConnected() {
        return deviceConnected;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before super stores it, so the whole app resolves resources with
        // the context LocaleUtils returns.
        super.attachBaseContext(LocaleUtils.wrapWithLocale(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppInfoUtils.init(this);
        if (ConfigureInfo.CAUGHT_EXCEPTION) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        }
        // The listener gets the main handler so it can post EXIT_APP, which ends in exitApp.
        lifecycleListener = new ActivityLifecycleListener(handler);
        registerActivityLifecycleCallbacks(lifecycleListener);

        // getExternalFilesDir returns null when shared storage is not available; the fallback is
        // DCIM under the app's internal files folder.
        File saveDir = getExternalFilesDir(Environment.DIRECTORY_DCIM);
        if (saveDir == null) {
            saveDir = new File(getFilesDir(), Environment.DIRECTORY_DCIM);
        }
        saveDir.mkdirs();
        SAVE_PATH = saveDir.getAbsolutePath();

        startDeviceLink();
    }

    private void startDeviceLink() {
        stopDeviceLink();
        // Kept in a final local so the wrapper handler below can compare it with whatever
        // messageSocket is current when a message arrives.
        final MessageSocket link = new MessageSocket();
        messageSocket = link;
        messageSocket.setHost(PlayInfo.targetIpAddr);
        messageSocket.setPort(COMMAND_TCP_PORT);
        // A link that stopDeviceLink has let go may still have messages on their way: they are
        // dropped, so they cannot speak for the link that replaced it.
        messageSocket.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (link == messageSocket) {
                    handler.handleMessage(msg);
                }
            }
        });
        messageSocket.connect();
        udpClient = new UdpClient(handler);
        HeartbeatTimer.getInstance().start();
    }

    /**
     * Static so exitApp and startDeviceLink share it; it works with no link open, as each field is
     * checked for null first.
     */
    private static void stopDeviceLink() {
        deviceConnected = false;
        HeartbeatTimer.getInstance().stop();
        if (messageSocket != null) {
            // The handler is cleared before close, and the wrapper also drops messages from a link
            // that is no longer current.
            messageSocket.setHandler(null);
            messageSocket.close();
            messageSocket = null;
        }
        if (udpClient != null) {
            udpClient.stop();
            udpClient = null;
        }
    }

    /**
     * Reads a reply of the device: the TF card state (flag, total, remaining), the device info,
     * or the upgrade status.
     */
    private void onDeviceData(byte[] chunk) {
        // One read may hold several messages: each runs from its FF 53 54 to the next one.
        int start = -1;
        // Runs one step past the end so the last message is flushed; bytes before the first header
        // are dropped since start is still -1. Example: FF 53 54 00 01 FF 53 54 19 02 gives
        // messages at 0–4 and 5–9, the second sent when i reaches 10.
        for (int i = 0; chunk != null && i <= chunk.length; i++) {
            // i + 2 < chunk.length keeps the three header reads inside the array and means the end
            // step is never a header.
            boolean header = i + 2 < chunk.length && chunk[i] == (byte) 0xFF && chunk[i + 1] == 0x53 && chunk[i + 2] == 0x54;
            if (header || i == chunk.length) {
                if (start >= 0) {
                    byte[] message = new byte[i - start];
                    System.arraycopy(chunk, start, message, 0, message.length);
                    onDeviceMessage(message);
                }
                if (header) {
                    start = i;
                }
            }
        }
    }

    private void onDeviceMessage(byte[] data) {
        // Header, command byte and at least one value byte are needed; shorter messages are
        // ignored.
        if (data.length < 5) {
            return;
        }
        switch (data[3]) {
            case CMD_TF_CARD:
                // The card counts as present only when the value byte is 1; the two sizes are read
                // only from a message of 13 bytes or more, else the previous totals remain.
                TFCardUtils.EXIST_CARD = data[4] == 1;
                if (data.length >= 13) {
                    TFCardUtils.TOTAL_SPACE = DataUtils.bytesToInt(new byte[]{data[5], data[6], data[7], data[8]});
                    TFCardUtils.REMAIN_SPACE = DataUtils.bytesToInt(new byte[]{data[9], data[10], data[11], data[12]});
                }
                break;
            case CMD_DEVICE_INFO:
                // Keeps every byte after the command byte, the value byte included; for a 5-byte
                // message info has one byte.
                byte[] info = new byte[data.length - 4];
                System.arraycopy(data, 4, info, 0, info.length);
                WifiDeviceInfoUtils.data = info;
                break;
            case CMD_UPGRADE:
                // The status byte is passed on only while a WifiDeviceUpgradeUtils instance
                // exists; otherwise it is dropped.
                if (WifiDeviceUpgradeUtils.getInstance() != null) {
                    WifiDeviceUpgradeUtils.getInstance().onStatusReceive(data[4]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends bytes to the device: over the TCP link when tcp is true, else as a UDP datagram.
     */
    public void sendData(boolean tcp, byte[] data) {
        if (tcp) {
            if (messageSocket != null) {
                messageSocket.enqueue(data);
            }
        } else if (udpClient != null) {
            try {
                // The address is resolved on each send; a failed lookup is logged and the datagram
                // is not sent.
                udpClient.send(data, InetAddress.getByName(PlayInfo.targetIpAddr), COMMAND_UDP_PORT);
            } catch (UnknownHostException e) {
                LogUtils.e(e);
            }
        }
    }

    private void sendCommand(byte command, byte... values) {
        byte[] bytes = new byte[4 + values.length];
        bytes[0] = (byte) 0xFF;
        bytes[1] = 0x53;
        bytes[2] = 0x54;
        bytes[3] = command;
        System.arraycopy(values, 0, bytes, 4, values.length);
        sendData(true, bytes);
    }

    public void requestVideoData(boolean on) {
        sendCommand(CMD_VIDEO, (byte) (on ? 1 : 0));
    }

    public void requestIFrame() {
        sendCommand(CMD_I_FRAME, (byte) 1);
    }

    public void wifiStartRecord() {
        sendCommand(CMD_RECORD, (byte) 1);
    }

    public void wifiStopRecord() {
        sendCommand(CMD_RECORD, (byte) 0);
    }

    public void setCountryCode(String code) {
        countryCode = code;
        sendCommand(CMD_COUNTRY, DataUtils.stringToHex(code));
    }

    /**
     * Closes every activity and the device link, then ends the process.
     */
    public void exitApp() {
        if (lifecycleListener != null) {
            // Iterates over a copy, so changes the listener makes to its list while activities
            // finish cannot break the loop.
            for (Activity activity : new ArrayList<>(lifecycleListener.getActivities())) {
                activity.finish();
            }
        }
        stopDeviceLink();
        Process.killProcess(Process.myPid());
    }
}
