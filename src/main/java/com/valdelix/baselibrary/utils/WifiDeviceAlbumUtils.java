/*
 * Wraps FtpUtils for the device album. connect, disconnect and isConnected pass straight through;
 * every other method first checks the connection, then starts one FtpUtils task on a newly created
 * thread and returns at once. The caller's Handler is passed to each task along with the lists and
 * paths. connect must have succeeded before any other call, or the method throws RuntimeException
 * synchronously on the caller's thread. Calls are not queued, so overlapping requests run on
 * separate threads at the same time.
 */
package com.valdelix.baselibrary.utils;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.valdelix.baselibrary.model.WifiDeviceAlbumBean;

import java.util.List;

public class WifiDeviceAlbumUtils {

    /**
     * Message codes run from 9005 to 9040 in steps of 5 and overlap neither the SwitchType codes
     * nor the WifiDeviceUpgradeUtils codes.
     */
    public static final int DOWNLOAD_ONE_PROGRESS = 9005;
    public static final int DOWNLOAD_ONE_COMPLETE = 9010;
    public static final int DOWNLOAD_TOTAL_COMPLETE = 9015;
    public static final int DOWNLOAD_ONE_FAIL = 9020;
    public static final int DELETE_ONE_COMPLETE = 9025;
    public static final int DELETE_ONE_FAIL = 9030;
    public static final int DELETE_TOTAL_COMPLETE = 9035;
    public static final int GET_TOTAL_COUNT = 9040;

    /**
     * 连接设备
     * 返回true : 已连接设备
     * 返回false : 未连接设备
     */
    public static boolean connect() {
        return FtpUtils.login();
    }

    /**
     * 断开连接设备
     */
    public static void disconnect() {
        FtpUtils.logout();
    }

    public static boolean isConnected() {
        return FtpUtils.isConnected();
    }

    /**
     * 下载所有图片缩略图至本地目录
     *
     * @param localPath 本地文件存储路径
     */
    public static void downloadAllPictureThmToDirectory(@NonNull String localPath, @NonNull Handler callbackHandler) {
        // The connection is checked on the caller's thread before the task starts. The new thread
        // is neither stored nor joined, so this method offers no way to wait for the task or
        // cancel it.
        if (isConnected()) {
            FtpUtils.LoadPhotoListTask loadPhotoListTask = new FtpUtils.LoadPhotoListTask(localPath, callbackHandler);
            Thread thread = new Thread(loadPhotoListTask);
            thread.start();
        } else {
            throw new RuntimeException("设备未连接");
        }
    }

    public static void downloadAllVideoThmToDirectory(@NonNull String localPath, @NonNull Handler callbackHandler) {
        if (isConnected()) {
            FtpUtils.LoadVideoListTask loadVideoListTask = new FtpUtils.LoadVideoListTask(localPath, callbackHandler);
            Thread thread = new Thread(loadVideoListTask);
            thread.start();
        } else {
            throw new RuntimeException("设备未连接");
        }
    }

    /**
     * 下载指定图片源文件至指定目录
     */
    public static void downloadPictureSourceFiles(@NonNull List<WifiDeviceAlbumBean> pictureList, String localPath, @NonNull Handler callbackHandler) {
        // Follows the same pattern as the thumbnail calls: check the connection, build the task
        // from the given list, path and handler, then start it on a new thread.
        if (isConnected()) {
            FtpUtils.DownloadPictureTask downloadPictureTask = new FtpUtils.DownloadPictureTask(pictureList, localPath, callbackHandler);
            new Thread(downloadPictureTask).start();
        } else {
            throw new RuntimeException("设备未连接");
        }
    }

    public static void downloadVideoSourceFiles(@NonNull List<WifiDeviceAlbumBean> videoList, @NonNull String localPath, @NonNull Handler callbackHandler) {
        if (isConnected()) {
            FtpUtils.DownloadVideoTask downloadVideoTask = new FtpUtils.DownloadVideoTask(videoList, localPath, callbackHandler);
            new Thread(downloadVideoTask).start();
        } else {
            throw new RuntimeException("设备未连接");
        }
    }

    /**
     * 删除指定图片源文件
     */
    public static void deletePictureSourceFiles(@NonNull List<WifiDeviceAlbumBean> pictureList, @NonNull Handler callbackHandler) {
        // Deletion also runs off the caller's thread, and this method returns before any file is
        // removed.
        if (isConnected()) {
            FtpUtils.DeletePictureTask deletePictureTask = new FtpUtils.DeletePictureTask(pictureList, callbackHandler);
            new Thread(deletePictureTask).start();
        } else {
            throw new RuntimeException("设备未连接");
        }
    }

    /**
     * 批量删除指定视频源文件
     */
    public static void deleteVideoSourceFiles(@NonNull List<WifiDeviceAlbumBean> videoList, @NonNull Handler callbackHandler) {
        if (isConnected()) {
            FtpUtils.DeleteVideoTask deleteVideoTask = new FtpUtils.DeleteVideoTask(videoList, callbackHandler);
            new Thread(deleteVideoTask).start();
        } else {
            throw new RuntimeException("设备未连接");
        }
    }

    /**
     * Counting runs on a new thread too, so the count is never a return value; the method returns
     * void.
     */
    public static void getAllPictureCount(@NonNull Handler callbackHandler) {
        if (isConnected()) {
            FtpUtils.PictureCountTask pictureCountTask = new FtpUtils.PictureCountTask(callbackHandler);
            new Thread(pictureCountTask).start();
        } else {
            throw new RuntimeException("设备未连接");
        }
    }

    public static void getAllVideoCount(@NonNull Handler callbackHandler) {
        if (isConnected()) {
            FtpUtils.VideoCountTask videoCountTask = new FtpUtils.VideoCountTask(callbackHandler);
            new Thread(videoCountTask).start();
        } else {
            throw new RuntimeException("设备未连接");
        }
    }
}
