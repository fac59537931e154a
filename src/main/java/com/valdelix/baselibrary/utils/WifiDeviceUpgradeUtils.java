/*
 * Drives a firmware upgrade in two steps: uploadFirmware stores the path and uploads the file on a
 * new thread through FtpUtils, then startUpgrade computes a byte checksum of the same file and
 * sends the upgrade command. onStatusReceive turns the device's reply into UPGRADE_START or
 * UPGRADE_CHECK_ERROR on the handler. The most recently constructed instance is kept in a static
 * field for getInstance.
 */
package com.valdelix.baselibrary.utils;

import android.os.Handler;

import com.valdelix.baselibrary.base.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图传设备固件升级工具类
 */
public class WifiDeviceUpgradeUtils {

    public static final int UPLOAD_PROGRESS = 1001;  // 正在上传
    public static final int UPLOAD_COMPLETE = 1005;  // 上传完成
    public static final int UPLOAD_FAIL = 1010;  // 上传失败
    public static final int UPGRADE_START = 1015;  // 开始升级
    public static final int UPGRADE_CHECK_ERROR = 1020;  // 升级检查错误

    private Handler callbackHandler;

    private static WifiDeviceUpgradeUtils instance;

    /**
     * Each construction replaces the static instance, and getInstance returns null until the first
     * instance is built.
     */
    public WifiDeviceUpgradeUtils(Handler callbackHandler) {
        instance = this;
        this.callbackHandler = callbackHandler;
    }

    public static WifiDeviceUpgradeUtils getInstance() {
        return instance;
    }

    private String firmwareFilePath;

    /**
     * 上传固件至图传设备
     */
    public void uploadFirmware(String firmwareFilePath) {
        this.firmwareFilePath = firmwareFilePath;
        FirmwareUploadTask firmwareUploadTask = new FirmwareUploadTask();
        new Thread(firmwareUploadTask).start();
    }

    /**
     * 开始升级
     */
    public void startUpgrade() {
        // The last byte is a placeholder that is overwritten with the checksum below.
        byte[] bytes = new byte[]{(byte) 0xFF, 0x53, 0x54, BaseApplication.CMD_UPGRADE, 0x01, 0x00};

        //固件路径
        File file = new File(firmwareFilePath);
        //校验和
        int sum = 0;
        // firmwareFilePath is set only by uploadFirmware; if it is still null, new File throws
        // NullPointerException. If the file cannot be read, no command is sent and a check error
        // is reported.
        try {
            InputStream inputStream = new FileInputStream(file);
            byte[] by = new byte[1];
            while (inputStream.read(by) != -1) {
                sum += by[0];
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (callbackHandler != null) {
                callbackHandler.sendEmptyMessage(UPGRADE_CHECK_ERROR);
            }
            return;
        }

        // Only the low byte of the sum is sent, and signed and unsigned addition agree there: 0x80
        // + 0x90 is -240 signed and 272 unsigned, and both give 0x10.
        bytes[5] = (byte) (sum & 0xFF);
        BaseApplication.getInstance().sendData(true, bytes);
    }

    /**
     * Only status 1 sends UPGRADE_START; any other byte sends UPGRADE_CHECK_ERROR, and a null
     * handler drops both.
     */
    public void onStatusReceive(byte status) {
        if (status == 1){
            // 开始升级回调
            if (callbackHandler != null){
                callbackHandler.sendEmptyMessage(UPGRADE_START);
            }
        } else {
            // 升级检查错误回调
            if (callbackHandler != null){
                callbackHandler.sendEmptyMessage(UPGRADE_CHECK_ERROR);
            }
        }
    }


    private class FirmwareUploadTask implements Runnable {

        @Override
        public void run() {
            // The path is read when the thread runs, not when the task was created.
            File file = new File(firmwareFilePath);
            FtpUtils.uploadFileWithProgress(file, callbackHandler);
        }
    }

}
