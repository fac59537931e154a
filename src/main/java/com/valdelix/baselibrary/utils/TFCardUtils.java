/*
 * Sends TF card status and format commands to the device through BaseApplication.sendData, and
 * exposes card presence and space as public static fields that this class never writes.
 */
package com.valdelix.baselibrary.utils;

import com.valdelix.baselibrary.base.BaseApplication;

public class TFCardUtils {

    public static boolean EXIST_CARD = false;
    public static int TOTAL_SPACE;
    public static int REMAIN_SPACE;

    public static boolean isExistCard() {
        return EXIST_CARD;
    }

    public static int getTotalSpace() {
        return TOTAL_SPACE;
    }

    public static int getRemainSpace() {
        return REMAIN_SPACE;
    }

    /**
     * 获取卡状态
     */
    public static void getStatus() {
        byte[] bytes = new byte[]{(byte) 0xFF, 0x53, 0x54, BaseApplication.CMD_TF_CARD, 0x01};
        BaseApplication.getInstance().sendData(true, bytes);
    }

    /**
     * 格式化卡
     */
    public static void format() {
        // Identical to the status command except for the final byte, which is 0x02 here instead of
        // 0x01.
        byte[] bytes = new byte[]{(byte) 0xFF, 0x53, 0x54, BaseApplication.CMD_TF_CARD, 0x02};
        BaseApplication.getInstance().sendData(true, bytes);
    }
}
