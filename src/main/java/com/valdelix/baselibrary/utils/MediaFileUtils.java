/*
 * Builds timestamped names for photos, videos and other recordings, creates folders, and deletes
 * media files together with their MediaStore rows. It also formats byte counts and asks the media
 * scanner to index new files. None of the builders creates the file itself, though some create
 * missing parent folders. Builders that return a String give the canonical path, or null if
 * resolving it throws.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.valdelix.baselibrary.base.BaseApplication;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaFileUtils {

    public static File createImageFile(String path) {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmsss", Locale.ENGLISH).format(new Date());
        String imageFileName = "IMG_" + timeStamp + ".jpg";
        File file = new File(path, imageFileName);
        return file;
    }

    public static File createVga2ImageFile(String path) {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmsss", Locale.ENGLISH).format(new Date());
        String imageFileName = "IMG_VGA2_" + timeStamp + ".jpg";
        File file = new File(path, imageFileName);
        // Creates any missing parent folders, including intermediate ones, so the caller can write
        // to the file straight away.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return file;
    }

    public static String createH264File(String path) {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmsss").format(new Date());
        String videoFileName = timeStamp + ".h264";
        File file = new File(path, videoFileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String createMp4File(String path) {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = timeStamp + ".mp4";
        File file = new File(path, videoFileName);

        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String createVideoFile(String path) {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Same pattern as createMp4File with a "Video_" prefix, but here parent folders are
        // created.
        String videoFileName = "Video_" + timeStamp + ".mp4";
        File file = new File(path, videoFileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String createGlMp4File(String path) {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Same as createVideoFile, but with a "GL_" prefix.
        String videoFileName = "GL_" + timeStamp + ".mp4";
        File file = new File(path, videoFileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String createRtspAviFile(String path) {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmsss").format(new Date());
        // The RTSP tag follows the timestamp and comes before the .avi extension.
        String videoFileName = timeStamp + "RTSP" + ".avi";
        File file = new File(path, videoFileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns only a name stem, the timestamp plus "MJ", with no folder or extension.
     * createMjFileName gives the same result.
     */
    public static String buildMjTimestamp() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmsss").format(new Date());
        String videoFileName = timeStamp + "MJ";
        return videoFileName;
    }

    /**
     * 创建文件夹
     */
    public static String createDirectory(String fullPath) {
        File file = new File(fullPath);
        if (!file.exists()) {
            // mkdir creates only the last level, so it fails when the parent is missing. The
            // canonical path is returned either way, whether or not the folder now exists.
            file.mkdir();
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String createMjFileName() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmsss").format(new Date());
        return timeStamp + "MJ";
    }

    /**
     * 创建文件夹
     *
     * @param path eg: videopath
     */
    public static String createDirectoryPath(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 删除文件
     */
    public static boolean deleteFile(String path) {
        boolean status = false;
        File file = new File(path);
        // Returns false both when the file does not exist and when delete fails.
        if (file.exists()) {
            status = file.delete();
        }
        return status;
    }

    /**
     * 删除图片
     */
    public static boolean deleteImageFile(String path) {
        boolean status = false;
        File file = new File(path);
        if (file.exists()) {
            status = file.delete();
            // Also removes MediaStore rows, and the trailing % makes this a prefix match on DATA.
            // The path goes in as a parameter with its LIKE wildcards escaped, so only paths that
            // start with it match. This runs whenever the file existed, whatever the delete result.
            // The return value reflects only the file delete.
            String where = MediaStore.Images.Media.DATA + " like ? escape '\\'";
            // For example, /sdcard/DCIM/IMG_1.jpg becomes /sdcard/DCIM/IMG\_1.jpg%, so the
            // underscore matches only a literal underscore.
            String[] args = {file.getPath().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"};
            // Uses the application's content resolver, so BaseApplication must already be
            // initialised.
            int result = BaseApplication.getInstance().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, args);
            if (result > 0) {
                LogUtils.d("刷新相册成功");
            }
        }
        return status;
    }

    /**
     * 删除视频
     */
    public static boolean deleteVideoFile(String path) {
        boolean status = false;
        File file = new File(path);
        if (file.exists()) {
            status = file.delete();
            // Does the same MediaStore cleanup as deleteImageFile, against the video table.
            String where = MediaStore.Video.Media.DATA + " like ? escape '\\'";
            String[] args = {file.getPath().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"};
            int result = BaseApplication.getInstance().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, args);
            if (result > 0) {
                LogUtils.d("刷新相册成功");
            }
        }
        return status;
    }

    /**
     * 格式化单位
     */
    public static String formatFileSize(long size) {
        // The "#.00" pattern always gives two decimals. For example, 1536 gives 1536/1024 = 1.5,
        // written "1.50KB", and 1000 gives "1000.00B".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString;
        if (size == 0) {
            return "0B";
        }
        // The thresholds are 1024, 1024² and 1024³. Any size from 1 GB up, however large, is shown
        // in GB.
        if (size < 1024) {
            fileSizeString = df.format((double) size) + "B";
        } else if (size < 1048576) {
            fileSizeString = df.format((double) size / 1024) + "KB";
        } else if (size < 1073741824) {
            fileSizeString = df.format((double) size / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) size / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    /**
     * 刷新系统相册
     */
    public static void notifyMediaScanner(Context context, File videoFile) {
        // Asks the system scanner to index this one file through a broadcast, and returns at once
        // with no result.
        Uri uri = Uri.fromFile(videoFile);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    /**
     * 刷新系统相册
     *
     * @param fileName eg: /mnt/sdcard/Photo/IMG_20180521144844.jpg
     */
    public static void scanMediaFile(String fileName) {
        // Null and empty names are ignored.
        if(TextUtils.isEmpty(fileName)){
            return;
        }
        // Scanning is asynchronous. The callback only logs, and only when the scanner returns a
        // URI.
        MediaScannerConnection.scanFile(BaseApplication.getInstance(), new String[]{fileName}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (uri != null) {
                    LogUtils.d("刷新相册成功", path, uri.getPath());
                }
            }
        });
    }
}
