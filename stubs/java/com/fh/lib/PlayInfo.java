package com.fh.lib;

/**
 * Stand-in for the camera SDK's PlayInfo (com.fh.lib, not this project's code): the stream and
 * device settings the library reads. targetIpAddr is the device's address: the address the
 * library names unless the system property "device.ip" (set by the build's test and run
 * commands) points it elsewhere.
 */
public class PlayInfo {

    public static String targetIpAddr = System.getProperty("device.ip", "172.16.10.1");

    public static int udpDevType = 0;
    public static int decodeType = 0;
    public static int transMode = 0;
    public static int streamMode = 0;
    public static int frameCacheNum = 0;
    public static int doubleCameraType = 0;

    public static DeviceType deviceType;
    public static int deviceId = 0;
    public static String firVersion = "";
    public static String firmwareVer = "";

    public static int frameWidth = 0;
    public static int frameHeight = 0;
    public static boolean mirror = false;

    public static boolean is5G() {
        return deviceType != null && deviceType.name().startsWith("HZ_5G");
    }

    public enum DeviceType {
        VGA, VGA2, VGA2_872ET_320_320, VGA2_872AT_640_640, UDP_720, UDP_1080, UDP_2K_30, UDP_4K,
        I_1080, RTSP_1080, HZ_5G_720_1, HZ_5G_720_2, HZ_5G_1080_1, HZ_5G_1080_2, Mr100_ssv6x5x_2048_2048
    }

    public enum DeviceId {
        _872_720(872), _872_DOUBLE_CAMERA(873);

        private final int id;

        DeviceId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
