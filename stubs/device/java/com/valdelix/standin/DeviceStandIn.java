package com.valdelix.standin;

import com.fh.lib.FHSDK;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.utils.DataUtils;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Device stand-in: a plain stand-in for the Wi-Fi camera the library talks to. On the loopback
 * address it serves the command link (TCP and UDP on BaseApplication's ports), the photo port 8888,
 * the video stream (FHSDK.STREAM_PORT) and FTP on 8021 (user "ftp", Apache FtpServer) over a folder with picture/ and video/ in it. It
 * answers what the library sends, frames data as the library's readers expect (FF FF, a 4-byte
 * length written by DataUtils, the data) and records everything it receives.
 *
 * Run: DeviceStandIn FOLDER (see README).
 */
public class DeviceStandIn {

    public static final int PHOTO_PORT = 8888;
    public static final int FTP_PORT = 8021;
    private static final byte[] HEADER = {(byte) 0xFF, 0x53, 0x54};

    private final File folder;
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final List<Record> records = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> commandClients = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket commandServer;
    private ServerSocket photoServer;
    private ServerSocket streamServer;
    private DatagramSocket udpServer;
    private FtpServer ftpServer;
    private volatile boolean running;

    /** One thing the stand-in received: where it came in, from where, and the bytes. */
    public static class Record {
        public final String channel;
        public final String source;
        public final byte[] data;
        public final long time;

        Record(String channel, String source, byte[] data) {
            this.channel = channel;
            this.source = source;
            this.data = data;
            this.time = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            StringBuilder hex = new StringBuilder();
            for (byte b : data) {
                hex.append(String.format("%02X ", b));
            }
            return channel + " from " + source + " " + hex.toString().trim();
        }
    }

    public DeviceStandIn(File folder) {
        this.folder = folder;
    }

    public void start() throws IOException, FtpException {
        new File(folder, "picture").mkdirs();
        new File(folder, "video").mkdirs();
        running = true;
        commandServer = new ServerSocket(BaseApplication.COMMAND_TCP_PORT, 5, loopback);
        photoServer = new ServerSocket(PHOTO_PORT, 5, loopback);
        streamServer = new ServerSocket(FHSDK.STREAM_PORT, 5, loopback);
        udpServer = new DatagramSocket(BaseApplication.COMMAND_UDP_PORT, loopback);
        thread(this::acceptCommands);
        thread(this::acceptPhotoRequests);
        thread(this::acceptStreams);
        thread(this::receiveDatagrams);
        thread(this::keepAlive);
        startFtp();
    }

    public void stop() {
        running = false;
        closeQuietly(commandServer);
        closeQuietly(photoServer);
        closeQuietly(streamServer);
        if (udpServer != null) {
            udpServer.close();
        }
        synchronized (commandClients) {
            for (Socket client : commandClients) {
                closeQuietly(client);
            }
            commandClients.clear();
        }
        if (ftpServer != null) {
            ftpServer.stop();
        }
    }

    public List<Record> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    /** Everything received on one channel ("tcp", "udp", "photo"), in order. */
    public byte[] received(String channel) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Record record : records()) {
            if (record.channel.equals(channel)) {
                out.write(record.data, 0, record.data.length);
            }
        }
        return out.toByteArray();
    }

    public int connectedClients() {
        return commandClients.size();
    }

    private void record(String channel, Object source, byte[] data) {
        Record record = new Record(channel, String.valueOf(source), data);
        records.add(record);
        System.out.println("device got " + record);
    }

    private static void thread(Runnable body) {
        Thread thread = new Thread(body, "device-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    // ---- command link (TCP) ----

    private void acceptCommands() {
        while (running) {
            try {
                Socket client = commandServer.accept();
                commandClients.add(client);
                thread(() -> serveCommands(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveCommands(Socket client) {
        try {
            InputStream in = client.getInputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0) {
                byte[] data = Arrays.copyOf(buffer, length);
                record("tcp", client.getRemoteSocketAddress(), data);
                answer(client.getOutputStream(), data);
            }
        } catch (IOException ignored) {
        } finally {
            commandClients.remove(client);
            closeQuietly(client);
        }
    }

    /** Answers each FF 53 54 command found in what arrived, all replies in one write. */
    private void answer(OutputStream out, byte[] data) throws IOException {
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        for (int i = 0; i + 4 < data.length; i++) {
            if (data[i] != HEADER[0] || data[i + 1] != HEADER[1] || data[i + 2] != HEADER[2]) {
                continue;
            }
            byte command = data[i + 3];
            byte value = data[i + 4];
            if (command == BaseApplication.CMD_TF_CARD && value == 0x01) {
                int total = (int) (folder.getTotalSpace() >> 20);
                int remain = (int) (folder.getUsableSpace() >> 20);
                byte[] reply = new byte[13];
                System.arraycopy(HEADER, 0, reply, 0, 3);
                reply[3] = BaseApplication.CMD_TF_CARD;
                reply[4] = 1;
                System.arraycopy(DataUtils.intToBytes(total), 0, reply, 5, 4);
                System.arraycopy(DataUtils.intToBytes(remain), 0, reply, 9, 4);
                replies.write(reply);
            } else if (command == BaseApplication.CMD_TF_CARD && value == 0x02) {
                format();
            } else if (command == BaseApplication.CMD_DEVICE_INFO) {
                byte[] info = DataUtils.stringToHex("model=device-stand-in;firmware=V1.0.0");
                byte[] reply = new byte[4 + info.length];
                System.arraycopy(HEADER, 0, reply, 0, 3);
                reply[3] = BaseApplication.CMD_DEVICE_INFO;
                System.arraycopy(info, 0, reply, 4, info.length);
                replies.write(reply);
            } else if (command == BaseApplication.CMD_UPGRADE && i + 5 < data.length) {
                byte status = (byte) (data[i + 5] == checksumOfNewestUpload() ? 1 : 0);
                replies.write(new byte[]{HEADER[0], HEADER[1], HEADER[2], BaseApplication.CMD_UPGRADE, status});
            }
        }
        if (replies.size() > 0) {
            send(out, replies.toByteArray());
        }
    }

    private static void send(OutputStream out, byte[] bytes) throws IOException {
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
    }

    /** The card is formatted: the album folders are emptied. */
    private void format() {
        for (String dir : new String[]{"picture", "video"}) {
            File[] files = new File(folder, dir).listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /** The firmware check: the signed byte sum of the newest file uploaded to the top folder. */
    private byte checksumOfNewestUpload() throws IOException {
        File newest = null;
        File[] files = folder.listFiles(File::isFile);
        if (files != null) {
            for (File file : files) {
                if (newest == null || file.lastModified() >= newest.lastModified()) {
                    newest = file;
                }
            }
        }
        int sum = 0;
        if (newest != null) {
            for (byte b : Files.readAllBytes(newest.toPath())) {
                sum += b;
            }
        }
        return (byte) (sum & 0xFF);
    }

    /** MessageSocket reconnects when nothing arrives for 10 s: a short alive message every 3 s. */
    private void keepAlive() {
        byte[] alive = {HEADER[0], HEADER[1], HEADER[2], 0x7F, 0x00};
        while (running) {
            synchronized (commandClients) {
                for (Socket client : commandClients) {
                    try {
                        send(client.getOutputStream(), alive);
                    } catch (IOException ignored) {
                    }
                }
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ---- command link (UDP) ----

    private void receiveDatagrams() {
        byte[] buffer = new byte[65536];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udpServer.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                record("udp", packet.getSocketAddress(), data);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                answer(reply, data);
                if (reply.size() > 0) {
                    udpServer.send(new DatagramPacket(reply.toByteArray(), reply.size(), packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- photo port ----

    private void acceptPhotoRequests() {
        while (running) {
            try {
                Socket client = photoServer.accept();
                thread(() -> servePhoto(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Reads one request (0x11 with or without two option bytes, 0x16, or 0x17 with its name/model
     * block) and answers with one image of picture/, framed FF FF, length, data.
     */
    private void servePhoto(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            readFully(in, request, 12);
            byte[] head = request.toByteArray();
            if (head[10] == 0x17) {
                readFully(in, request, 1);
                readFully(in, request, request.toByteArray()[12] & 0xFF);
            } else if (head[10] == 0x11) {
                client.setSoTimeout(300);
                try {
                    readFully(in, request, 2);
                } catch (IOException noOptions) {
                    // the request without option bytes (the reader may even have gone already)
                }
                client.setSoTimeout(0);
            }
            record("photo", client.getRemoteSocketAddress(), request.toByteArray());

            byte[] image = image();
            if (image == null) {
                return;
            } else {
                byte[] frame = new byte[6 + image.length];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFF;
                System.arraycopy(DataUtils.intToBytes(image.length), 0, frame, 2, 4);
                System.arraycopy(image, 0, frame, 6, image.length);
                OutputStream out = client.getOutputStream();
                out.write(frame);
                out.flush();
            }
            // the reader closes the connection once it has the frame
            client.setSoTimeout(5000);
            while (in.read() >= 0) {
                // drain
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(client);
        }
    }

    private static void readFully(InputStream in, ByteArrayOutputStream into, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("request ended early");
            }
            into.write(b);
        }
    }

    private byte[] image() throws IOException {
        File[] images = new File(folder, "picture").listFiles((dir, name) -> name.endsWith(".jpg"));
        if (images == null || images.length == 0) {
            return null;
        }
        Arrays.sort(images);
        return Files.readAllBytes(images[0].toPath());
    }

    // ---- video stream ----

    public static final int STREAM_WIDTH = 320;
    public static final int STREAM_HEIGHT = 240;

    private void acceptStreams() {
        while (running) {
            try {
                Socket client = streamServer.accept();
                thread(() -> serveStream(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Sends ten frames a second of a moving grey ramp, as the kind asked for: I420, JPEG, or, for
     * H.264, the I420 picture as it stands (the stand-in has no encoder).
     */
    private void serveStream(Socket client) {
        try {
            int kind = client.getInputStream().read();
            record("stream", client.getRemoteSocketAddress(), new byte[]{(byte) kind});
            OutputStream out = client.getOutputStream();
            for (int n = 0; running; n++) {
                byte[] yuv = new byte[STREAM_WIDTH * STREAM_HEIGHT * 3 / 2];
                Arrays.fill(yuv, (byte) 128);
                for (int i = 0; i < STREAM_WIDTH * STREAM_HEIGHT; i++) {
                    yuv[i] = (byte) (i % STREAM_WIDTH + n * 8);
                }
                byte[] data = kind == FHSDK.STREAM_JPEG ? jpeg(yuv) : yuv;
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) kind});
                frame.write(DataUtils.intToBytes(STREAM_WIDTH));
                frame.write(DataUtils.intToBytes(STREAM_HEIGHT));
                frame.write(DataUtils.intToBytes(data.length));
                frame.write(data);
                out.write(frame.toByteArray());
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            closeQuietly(client);
        }
    }

    /** The Y plane as a grey JPEG. */
    private static byte[] jpeg(byte[] yuv) throws IOException {
        BufferedImage image = new BufferedImage(STREAM_WIDTH, STREAM_HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setDataElements(0, 0, STREAM_WIDTH, STREAM_HEIGHT, Arrays.copyOf(yuv, STREAM_WIDTH * STREAM_HEIGHT));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // ---- FTP ----

    private void startFtp() throws FtpException {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(loopback.getHostAddress());
        listener.setPort(FTP_PORT);
        serverFactory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("ftp");
        user.setPassword("");
        user.setHomeDirectory(folder.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        serverFactory.getUserManager().save(user);
        ftpServer = serverFactory.createServer();
        ftpServer.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: DeviceStandIn FOLDER");
            System.exit(2);
        }
        DeviceStandIn device = new DeviceStandIn(new File(args[0]));
        device.start();
        System.out.println("device stand-in on 127.0.0.1: command TCP " + BaseApplication.COMMAND_TCP_PORT
                + ", UDP " + BaseApplication.COMMAND_UDP_PORT + ", photo " + PHOTO_PORT + ", FTP " + FTP_PORT
                + ", stream " + FHSDK.STREAM_PORT
                + " over " + args[0]);
        Thread.currentThread().join();
    }
}
