/*
 * Sends the device-info query through BaseApplication and exposes data, a public static array that
 * this class never fills, so getData returns null until data is assigned elsewhere.
 */
package com.valdelix.baselibrary.utils;

import com.valdelix.baselibrary.base.BaseApplication;

public class WifiDeviceInfoUtils {

    public static byte[] data;

    /**
     * 获取设备信息
     */
    public static void getInfo() {
        byte[] bytes = new byte[]{(byte) 0xFF, 0x53, 0x54, BaseApplication.CMD_DEVICE_INFO, 0x01};
        BaseApplication.getInstance().sendData(true, bytes);
    }

    public static byte[] getData() {
        return data;
    }

}
