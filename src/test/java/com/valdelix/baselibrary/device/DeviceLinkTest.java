/*
 * Checks the app's live link to the DeviceStandIn. BaseApplication must connect, send fast
 * heartbeats and then slow ones over UDP, carry TCP and UDP data, and reconnect after the device
 * restarts. The mode and motion senders must repeat their commands, and TF card and device info
 * replies must be parsed, even when they arrive in one read. UdpClient and ChannelReceiver must
 * hand received data to their handlers and release their ports. The evidence comes from the
 * device's records of what it received, filtered by channel and byte pattern, while
 * DeviceRule.await runs the main looper.
 */
package com.valdelix.baselibrary.device;

import static com.valdelix.baselibrary.device.DeviceRule.await;
import static com.valdelix.baselibrary.device.DeviceRule.contains;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.heartbeat.ModeCommandSender;
import com.valdelix.baselibrary.heartbeat.MotionCommandSender;
import com.valdelix.baselibrary.network.ChannelReceiver;
import com.valdelix.baselibrary.network.UdpClient;
import com.valdelix.baselibrary.utils.TFCardUtils;
import com.valdelix.baselibrary.utils.WifiDeviceInfoUtils;
import com.valdelix.standin.DeviceStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

    /**
     * A UDP record counts as a heartbeat only if its data equals these bytes exactly.
     */
    private static final byte[] HEARTBEAT = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0x25, 0x25};

    @Rule
    public DeviceRule rule = new DeviceRule();

    /** The app started while the device is on. */
    private BaseApplication app() {
        BaseApplication app = BaseApplication.getInstance();
        // onCreate is called by hand to start the link; the tests that use this helper rely on it
        // being connected.
        app.onCreate();
        await("the link", BaseApplication::isDeviceConnected, 8000);
        return app;
    }

    @Test
    public void linkConnectsSendsHeartbeatsAndComesBack() throws Exception {
        BaseApplication app = app();
        await("a slow heartbeat", () -> slowGapAt(heartbeats()) > 0, 6000);
        // A slow gap ending at index 10 or later means at least 10 heartbeats came before it with
        // no gap over 1.3 s.
        assertTrue("fast phase first", slowGapAt(heartbeats()) >= 10);

        // true goes over TCP and false over UDP, as the two awaits show.
        app.sendData(true, new byte[]{0x42, 0x43});
        app.sendData(false, new byte[]{0x44});
        await("tcp bytes", () -> contains(rule.device.received("tcp"), (byte) 0x42, (byte) 0x43), 3000);
        await("udp bytes", () -> contains(rule.device.received("udp"), (byte) 0x44), 3000);

        rule.device.stop();
        await("the link drops", () -> !BaseApplication.isDeviceConnected(), 8000);
        // rule.start makes a new device object over the same folder, so received("tcp") afterwards
        // reads only what the new device got.
        rule.start();
        await("the link returns", BaseApplication::isDeviceConnected, 15000);
        app.sendData(true, new byte[]{0x45});
        await("tcp after restart", () -> contains(rule.device.received("tcp"), (byte) 0x45), 3000);
    }

    /** Where the first gap of over 1.3 s between heartbeats ends, or 0. */
    private static int slowGapAt(List<Long> times) {
        for (int i = 1; i < times.size(); i++) {
            if (times.get(i) - times.get(i - 1) > 1300) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The times of the heartbeats from this app: the sender of the most (apps of other test
     * sandboxes may send their slow ones too).
     */
    private List<Long> heartbeats() {
        // Groups heartbeat times by sender and keeps the longest list; a tie keeps whichever came
        // first in HashMap order, because the comparison is strict.
        java.util.Map<String, List<Long>> bySource = new java.util.HashMap<>();
        for (DeviceStandIn.Record record : rule.device.records()) {
            if (record.channel.equals("udp") && java.util.Arrays.equals(HEARTBEAT, record.data)) {
                bySource.computeIfAbsent(record.source, k -> new ArrayList<>()).add(record.time);
            }
        }
        List<Long> times = new ArrayList<>();
        for (List<Long> sent : bySource.values()) {
            if (sent.size() > times.size()) {
                times = sent;
            }
        }
        return times;
    }

    @Test
    public void modeAndMotionSendersRepeatTheirCommands() {
        app();
        ModeCommandSender.getInstance().setCommandValue(7);
        ModeCommandSender.getInstance().start();
        MotionCommandSender.getInstance().setCommandValue(300);
        MotionCommandSender.getInstance().start();
        try {
            // The expected bytes end in the value that was set, as four big-endian bytes: 7 is
            // 0,0,0,7 and 300 is 0,0,1,44, since 1×256+44 = 300.
            await("repeated mode commands", () -> countOf(new byte[]{8, 0, 0, 0, 7}) >= 2, 4000);
            await("motion command", () -> countOf(new byte[]{9, 0, 0, 1, 44}) >= 1, 4000);
        } finally {
            // The senders are singletons, so they are stopped even when an await fails; otherwise
            // they would keep sending into later tests.
            ModeCommandSender.getInstance().stop();
            MotionCommandSender.getInstance().stop();
        }
    }

    /**
     * Counts TCP records that hold the command anywhere; one record holding two copies still
     * counts once.
     */
    private int countOf(byte[] command) {
        int count = 0;
        for (DeviceStandIn.Record record : rule.device.records()) {
            if (record.channel.equals("tcp") && contains(record.data, command)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void tfCardAndDeviceInfoRepliesAreRead() throws Exception {
        BaseApplication app = app();
        // The static flag is cleared first, so the await can only pass on a fresh reply; data is
        // reset to null below for the same reason.
        TFCardUtils.EXIST_CARD = false;
        TFCardUtils.getStatus();
        await("card state", TFCardUtils::isExistCard, 4000);
        // Shifting right by 20 turns bytes into MiB (divides by 1,048,576), which is how the
        // card's total is compared with the folder's file system size.
        assertEquals(rule.folder.getTotalSpace() >> 20, TFCardUtils.getTotalSpace());
        assertTrue(TFCardUtils.getRemainSpace() > 0);

        WifiDeviceInfoUtils.data = null;
        WifiDeviceInfoUtils.getInfo();
        await("device info", () -> WifiDeviceInfoUtils.getData() != null, 4000);
        assertTrue(new String(WifiDeviceInfoUtils.getData(), StandardCharsets.UTF_8).contains("firmware=V1.0.0"));

        // both asked in one write: both replies come back in one read, the info without the card reply
        TFCardUtils.EXIST_CARD = false;
        WifiDeviceInfoUtils.data = null;
        // The two requests are laid end to end in one raw TCP write.
        app.sendData(true, new byte[]{(byte) 0xFF, 0x53, 0x54, 0x18, 0x01, (byte) 0xFF, 0x53, 0x54, 0x00, 0x01});
        await("both replies", () -> TFCardUtils.isExistCard() && WifiDeviceInfoUtils.getData() != null, 4000);
        assertTrue(new String(WifiDeviceInfoUtils.getData(), StandardCharsets.UTF_8).endsWith("firmware=V1.0.0"));

        // A file that formatting must remove; afterwards the format request bytes must appear in
        // the TCP stream.
        File photo = new File(rule.folder, "picture/IMG_1.jpg");
        assertTrue(photo.createNewFile());
        TFCardUtils.format();
        await("format", () -> !photo.exists(), 4000);
        assertTrue(contains(rule.device.received("tcp"), (byte) 0xFF, (byte) 0x53, (byte) 0x54, (byte) 0x00, (byte) 0x02));
    }

    @Test
    public void udpClientHandsRepliesToItsHandler() throws Exception {
        DeviceRule.Recorder handler = new DeviceRule.Recorder();
        UdpClient client = new UdpClient(handler);
        try {
            // Sent to the loopback command port that the DeviceStandIn listens on.
            client.send(new byte[]{(byte) 0xFF, 0x53, 0x54, 0x00, 0x01}, InetAddress.getLoopbackAddress(),
                    BaseApplication.COMMAND_UDP_PORT);
            await("udp reply", () -> handler.got(UdpClient.MSG_UDP_DATA), 4000);
            assertTrue(handler.got(UdpClient.MSG_UDP_READY));
            // The last message holds the reply: 13 bytes, with byte 4 equal to 1.
            byte[] reply = (byte[]) handler.messages.get(handler.messages.size() - 1).obj;
            assertEquals(13, reply.length);
            assertEquals(1, reply[4]);
        } finally {
            client.stop();
        }
    }

    @Test
    public void channelReceiverHandsDatagramsToItsHandler() throws Exception {
        DeviceRule.Recorder handler = new DeviceRule.Recorder();
        int port;
        // Binding to port 0 picks a free port; the probe is closed before the receiver binds it.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        ChannelReceiver receiver = new ChannelReceiver(handler, port);
        try (DatagramSocket sender = new DatagramSocket()) {
            byte[] data = {1, 2, 3};
            sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
            await("datagram", () -> handler.got(ChannelReceiver.MSG_CHANNEL_DATA), 4000);
            assertArrayEquals(data, (byte[]) handler.messages.get(0).obj);

            // a second receiver cannot have the port: its channel is closed, not left open
            ChannelReceiver taken = new ChannelReceiver(new DeviceRule.Recorder(), port);
            Field channel = ChannelReceiver.class.getDeclaredField("channel");
            channel.setAccessible(true);
            assertFalse(((DatagramChannel) channel.get(taken)).isOpen());
        } finally {
            receiver.stop();
        }
        // The receiver reports with MSG_CHANNEL_DATA, never with UdpClient's message type.
        assertFalse(handler.got(UdpClient.MSG_UDP_DATA));

        // once stopped, the receiver lets the port go
        await("the port let go", () -> {
            try (DatagramSocket next = new DatagramSocket(port)) {
                return true;
            } catch (SocketException e) {
                return false;
            }
        }, 4000);
    }
}
