/*
 * Wraps one shared Apache Commons Net FTPClient that talks to a device at PlayInfo.targetIpAddr on
 * port 8021. It uploads files or whole folders, and it lists, downloads and deletes items in the
 * device's "picture" and "video" folders. Every static method and nested Runnable task uses that
 * one static client and the static currentDir, so overlapping calls share one connection and one
 * notion of the remote folder. login opens the session and resets currentDir, and listDirectory
 * moves between album folders. The transfer and delete calls then act on whatever remote directory
 * is current. Results go back as Android Handler messages whose what codes come from this class,
 * WifiDeviceAlbumUtils or WifiDeviceUpgradeUtils.
 */
package com.valdelix.baselibrary.utils;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.valdelix.baselibrary.model.WifiDeviceAlbumBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.fh.lib.PlayInfo;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP帮助类，负责与设备之间上传和下载文件
 */

public class FtpUtils {

    /**
     * The download codes are offsets from this base, so MSG_CONNECTED is 9001,
     * MSG_DOWNLOAD_PROGRESS 9002, MSG_DOWNLOAD_COMPLETE 9003 and MSG_DOWNLOAD_FAILED 9004.
     * downloadFile posts the last three.
     */
    public static final int MSG_FTP_BASE = 9000;
    public static final int MSG_CONNECTED = MSG_FTP_BASE +1;
    public static final int MSG_DOWNLOAD_PROGRESS = MSG_FTP_BASE +2;
    public static final int MSG_DOWNLOAD_COMPLETE = MSG_FTP_BASE +3;
    public static final int MSG_DOWNLOAD_FAILED = MSG_FTP_BASE +4;


    /**
     * FTP服务器端口号
     */
    private static final int FTP_PORT = 8021;
    /**
     * 登录FTP服务器的用户名
     */
    private static final String FTP_USER = "ftp";
    /**
     * 登录FTP服务器的密码
     */
    private static String password;

    /**
     * This single client is shared by every method and task in this class. Its connection, working
     * directory, passive mode and file type persist between calls, so each call starts from
     * whatever the previous one left behind.
     */
    private static FTPClient ftpClient = new FTPClient();

    /**
     * A single backslash, used only by uploadDirectory when it joins remote folder names into
     * currentDir.
     */
    private static final String PATH_SEPARATOR = "\\";
    /**
     * Holds the remote folder the code treats as current. login and uploadFileWithProgress clear
     * it, uploadFile sets it to the target folder name, and uploadDirectory extends and then
     * restores it. listDirectory compares against it to decide whether a directory change is
     * needed.
     */
    private static String currentDir = "";




    /**
     * Connects, logs in as FTP_USER and returns the login result. A non-positive reply disconnects
     * and throws, and the catch below swallows that exception, so the method returns result as set
     * so far. That is false when the connect reply fails, or the login call's own value when the
     * later check fails. Passive mode, binary type and the currentDir reset run only when no
     * exception occurs.
     */
    public static boolean login() {
        boolean result = false;
        try {
            ftpClient.setControlEncoding("UTF-8");
            // Commons Net takes this timeout in milliseconds, so an unreachable device fails the
            // connect after about 1.5 seconds instead of the socket default.
            ftpClient.setConnectTimeout(1500);
            ftpClient.connect(PlayInfo.targetIpAddr, FTP_PORT);
            int reply = ftpClient.getReplyCode();
            // A positive completion is any 2xx reply, for example the 220 greeting sent after
            // connect.
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftpClient.disconnect();
                throw new IOException("connect fail: " + reply);
            } else {
                result = ftpClient.login(FTP_USER, password);
                reply = ftpClient.getReplyCode();
                if (!FTPReply.isPositiveCompletion(reply)) {
                    ftpClient.disconnect();
                    throw new IOException("connect fail: " + reply);
                }
            }

            // Passive mode is a client-side setting that makes the client open each data
            // connection. It is applied after login so that the listings and transfers that follow
            // use it.
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            LogUtils.print("login");

            // Cleared so that listDirectory's first call always sends a directory change, because
            // "" never equals "picture" or "video".
            currentDir ="";
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Does nothing when the socket is not open. A failing QUIT is printed, and the disconnect in
     * the finally block still runs, so the socket is closed either way.
     */
    public static void logout() {
        if (ftpClient.isConnected()){
            try {
                ftpClient.logout();
                LogUtils.print("logout");
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                try {
                    ftpClient.disconnect();
                    LogUtils.print("disconnect");
                } catch (IOException e) {
                    e.printStackTrace();

                }
            }
        }
    }

    /**
     * Reports whether the control socket is open. A connection whose login was refused and that
     * was not disconnected would still count as connected.
     */
    public static boolean isConnected() {
        return ftpClient.isConnected();
    }

    /**
     * True only for a non-empty single name segment, with no '/' or '\' and not "." or "..". For
     * example "a.jpg" passes, while "x/a.jpg" and ".." fail. The download code checks it before
     * turning a remote or bean name into a local File.
     */
    private static boolean isPlainFileName(String name) {
        return !TextUtils.isEmpty(name) && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !name.equals(".") && !name.equals("..");
    }

    /**
     * 上传文件夹或文件
     * @param localFile 本地文件
     * @param ftpDir 文件在服务器端的上传路径（目录）
     * @return 是否上传成功
     */
    public static boolean uploadFile(File localFile, String ftpDir) {
        // Allows one retry: the private overload passes false on its second pass.
        return uploadFile(localFile, ftpDir, true);
    }

    /**
     * With retry, an upload that fails on an I/O error logs in afresh and tries once more.
     */
    private static boolean uploadFile(File localFile, String ftpDir, boolean retry) {
        // Returns false when login fails, when the upload itself returns false, or when both
        // attempts hit an I/O error.
        LogUtils.print("----upload----");
        boolean flag =false;
        // With no open socket, logout is a no-op. A successful login then re-enters with the same
        // retry flag, which now takes the connected branch.
        if (!isConnected()) {
            logout();
            if (login()) {
                return uploadFile(localFile, ftpDir, retry);
            }
        } else {
            try {
                // currentDir is set to ftpDir whether or not a matching folder is found below.
                // uploadDirectory builds its remote paths from this value.
                currentDir = ftpDir;
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);

                // Only an entry named exactly ftpDir in the current listing is entered. An empty
                // ftpDir, or no match, leaves the working directory unchanged, and the upload
                // lands there.
                if (!TextUtils.isEmpty(ftpDir)) {
                    for (FTPFile file : ftpClient.listFiles()) {
                        if (ftpDir.equals(file.getName())) {
                            ftpClient.changeWorkingDirectory(file.getName());
                            break;
                        }
                    }
                }

                // A folder is mirrored recursively and a file is stored alone. Both helpers throw
                // IOException into the catch below.
                if (localFile.isDirectory()) {
                    flag = uploadDirectory(localFile);
                } else {
                    flag = uploadSingleFile(localFile);
                }

            } catch (IOException e) {
                e.printStackTrace();

                // The connection is dropped, so the retry call finds no socket, logs in again and
                // runs with retry false. A second I/O error returns false without a third try.
                logout();
                if (retry) {
                    return uploadFile(localFile, ftpDir, false);
                }
            }
        }
        return flag;
    }

    /**
     * 上传文件并显示进度
     * @param localFile 本地文件
     * @param handler 监听上传进度
     */
    public static void uploadFileWithProgress(final File localFile, final Handler handler) {


        // The outcome is reported only through the handler, as UPLOAD_COMPLETE or UPLOAD_FAIL.
        // When not connected, a successful login re-enters once and takes this branch. A failed
        // login posts UPLOAD_FAIL directly.
        if (isConnected()){
            boolean uploadSuccess = false;
            try {
                // The file is stored under its own name in the current remote working directory.
                // currentDir is cleared to match a fresh session.
                currentDir ="";
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                // Taken once before the transfer. It is the divisor for every percentage below.
                final long totalLength = localFile.length();
                // Progress is counted by wrapping the file stream, so storeFile drives the reads
                // and each read also updates the percentage.
                InputStream is = new FileInputStream(localFile){
                    private int readBytes = 0;
                    private int lastPercent =0;
                    @Override
                    public int read(byte[] b) throws IOException {
                        // FileInputStream's own read(byte[]) skips the counting read below.
                        return read(b, 0, b.length);
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        int read = super.read(b, off, len);
                        // The check keeps the -1 end-of-stream marker out of the byte count.
                        if (read > 0) {
                            readBytes += read;
                        }

                        // The percentage comes from the bytes read so far. For example, 512 of
                        // 2048 bytes gives 25. A message is posted only when the whole-number
                        // percent changes, not once per read.
                        int percent = (int) (readBytes / (double) totalLength *100);
                        if (lastPercent !=percent) {
                            Message msg = new Message();
                            msg.what = WifiDeviceUpgradeUtils.UPLOAD_PROGRESS;
                            msg.obj = percent;
                            handler.sendMessage(msg);
                        }
                        // Updated after every read, so each call compares against the previous
                        // read's percent.
                        lastPercent = percent;
                        return read;
                    }
                };
                try {
                    // storeFile returns true only when the server confirms the transfer. An
                    // exception leaves uploadSuccess false.
                    uploadSuccess = ftpClient.storeFile(localFile.getName(), is);
                } finally {
                    // Closing in finally releases the local file even when storeFile throws.
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The session is closed after every attempt, success or failure, so the next FTP
                // call must log in again. The final message is posted after the logout.
                logout();
                if (uploadSuccess) {
                    handler.sendEmptyMessage(WifiDeviceUpgradeUtils.UPLOAD_COMPLETE);
                } else {
                    handler.sendEmptyMessage(WifiDeviceUpgradeUtils.UPLOAD_FAIL);
                }
            }
        }else {
            if(login()){
                uploadFileWithProgress(localFile,handler);
            }else {
                handler.sendEmptyMessage(WifiDeviceUpgradeUtils.UPLOAD_FAIL);
            }
        }
    }



    /**
     * Stores the file under its own name in the current remote directory. try-with-resources
     * closes the local stream even when storeFile throws, and the exception goes to the caller.
     */
    private static boolean uploadSingleFile(File localFile) throws IOException {
        try (InputStream is = new FileInputStream(localFile)) {
            return ftpClient.storeFile(localFile.getName(), is);
        }
    }

    /**
     * Mirrors one local folder on the server, recursing into subfolders. The remote path is
     * currentDir plus a backslash plus the folder name. For example currentDir "up" and folder "b"
     * give "up\b". When currentDir is exactly "\", no second separator is added, so the result is
     * "\b".
     */
    private static boolean uploadDirectory(File localDirectory) throws IOException {
        boolean success = true;
        // Both are restored when the folder is done, so a sibling folder is made beside it.
        String parentDir = currentDir;
        // The server's own view of the directory is saved, so it can be restored exactly at the
        // end, whatever path form currentDir uses.
        String parentWorkingDir = ftpClient.printWorkingDirectory();
        if (currentDir.equals(PATH_SEPARATOR)){
            currentDir +=localDirectory.getName();
        }else {
            currentDir +=PATH_SEPARATOR + localDirectory.getName();
        }

        // The makeDirectory result is not checked, so a folder that already exists does not stop
        // the upload.
        ftpClient.makeDirectory(currentDir);
        ftpClient.changeWorkingDirectory(currentDir);
        // Hidden entries are skipped. &= always evaluates its right side, so every child is tried
        // after a failure, and one false makes the whole result false.
        for (File file : localDirectory.listFiles()) {
            if (!file.isHidden()) {
                if (file.isDirectory()) {
                    success &= uploadDirectory(file);
                } else {
                    success &= uploadSingleFile(file);
                }
            }
        }
        // Restoring both values lets the caller's loop continue in the parent folder.
        currentDir = parentDir;
        ftpClient.changeWorkingDirectory(parentWorkingDir);
        return success;
    }

    /**
     * Changes into an album folder and lists it. It returns null when an I/O error occurs, which
     * callers treat like an empty folder.
     */
    private static FTPFile[] listDirectory(String dir){
        FTPFile[] ftpFiles = null;
        try {
            if (!dir.equals(currentDir)){
                // 切换相册目录前先回到上级目录
                if (dir.equals("video") || dir.equals("picture")){
                    ftpClient.changeWorkingDirectory("../");
                }
                // The result is only logged. currentDir is set below even when the change failed,
                // so the next call with the same name sends no change.
                boolean success = ftpClient.changeWorkingDirectory(dir);
                LogUtils.i("changeWorkingDirectory", success);
            }
            currentDir = dir;
            ftpClient.enterLocalPassiveMode();
            // This lets the passive data connection come from an address other than the control
            // host.
            ftpClient.setRemoteVerificationEnabled(false);
            ftpFiles = ftpClient.listFiles();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ftpFiles;
    }

    /**
     * Logs the picture listing from the last entry to the first.
     */
    public static void listPictures() {
        FTPFile[] ftpFiles = listDirectory("picture");
        if (ftpFiles == null) {
            LogUtils.i("ftpFiles == null");
            return;
        }
        for (int i = ftpFiles.length - 1; i >= 0; i--) {
            String ftpFileName = ftpFiles[i].getName();
            LogUtils.print("ftpFileName",ftpFileName);
        }
    }

    /**
     * Walks the picture listing from the end and logs each name that does not end in ".jpg",
     * ".png" or ".bmp". It returns early, without the final log, when the listing is empty or
     * null.
     */
    public static void scanPictures(Handler handler) {
        FTPFile[] ftpFiles = listDirectory("picture");
        if (ftpFiles == null || ftpFiles.length <= 0) {
            return;
        }
        for (int i = ftpFiles.length - 1; i >= 0; i--) {
            String ftpFileName = ftpFiles[i].getName();
            if (ftpFileName.endsWith(".jpg") || ftpFileName.endsWith(".png") || ftpFileName.endsWith(".bmp")) {

            }else {
                LogUtils.print("不是照片 跳过",ftpFileName);
            }
        }
        LogUtils.i("DOWNLOAD_COMPLETE");
    }

    /**
     * A single-result callback, used by deleteFile.
     */
    public interface BooleanCallback{
        void onResult(boolean result);
    }
    /**
     * Deletes the file on the calling thread, and only the result, whether it was deleted, is
     * handed to the main thread. An I/O error counts as not deleted, and a null callback is ignored.
     */
    public static void deleteFile(final String fileName, final BooleanCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        boolean deleted = false;
        try {
            // fileName is resolved against the remote working directory left by the last
            // listDirectory or upload.
            deleted = ftpClient.deleteFile(fileName);
        } catch (IOException e) {
            e.printStackTrace();

        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final boolean result = deleted;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback!=null){
                    callback.onResult(result);
                }
            }
        });
    }


    /**
     * Searches the current remote directory for ftpFileName and saves the first match into the
     * public DCIM folder. When no name matches, or an I/O error occurs, it simply returns without
     * saving anything.
     */
    public static void downloadThumbnail(String ftpFileName) {
        ftpClient.enterLocalPassiveMode();
        ftpClient.setRemoteVerificationEnabled(false);
        try {
            FTPFile[] fileInfoArray = ftpClient.listFiles();
            LogUtils.print("---download--",currentDir,fileInfoArray.length);
            for (FTPFile ftpFile : fileInfoArray) {
                if (ftpFileName.equals(ftpFile.getName())) {
                    LogUtils.i(ftpFile.toString(),ftpFile.getSize());
                    // Every "thm" in the name becomes "jpg", so "0001.thm" is saved as "0001.jpg".
                    // If the result is not a plain file name, nothing is saved.
                    String saveName = ftpFile.getName().replace("thm", "jpg");
                    if (!isPlainFileName(saveName)) {
                        return;
                    }
                    File parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    File saveFile = new File(parentDir, saveName);
                    LogUtils.print("saveFile.exists()", saveFile.exists(), saveFile.length());
                    // An existing local copy is deleted first, so the download replaces it.
                    if (saveFile.exists()) {
                        saveFile.delete();
                    }
                    long startTime = System.currentTimeMillis();
                    FileOutputStream fos = new FileOutputStream(saveFile);
                    // retrieveFileStream opens the data connection. completePendingCommand must
                    // follow once the stream is closed, to read the server's final reply before
                    // another command is sent.
                    InputStream is = ftpClient.retrieveFileStream(ftpFile.getName());
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    while ((read = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, read);
                    }
                    fos.flush();
                    fos.close();
                    is.close();
                    LogUtils.print("下载完成：", System.currentTimeMillis() - startTime, saveFile.length());
                    ftpClient.completePendingCommand();
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads every video-folder entry whose name contains "thm", starting from the last entry.
     * listDirectory leaves "video" current, so downloadThumbnail's own listing is of the same
     * folder.
     */
    public  static void downloadVideoThumbnails(){
        FTPFile[] ftpFiles = listDirectory("video");
        if (ftpFiles == null) {
            LogUtils.i("ftpFiles == null");
            return;
        }
        for (int i = ftpFiles.length - 1; i >= 0; i--) {
            String ftpFileName = ftpFiles[i].getName();
            LogUtils.print("ftpFileName",ftpFileName);
            if (ftpFileName.contains("thm")) {
                downloadThumbnail(ftpFileName);
            }
        }
    }


    /**
     * 下载单个文件，带进度
     *
     * @param remoteFileName 服务器上的文件名
     * @param handler 监听下载进度和结果
     */
    public static void downloadFile(String remoteFileName, Handler handler) {
        // Downloads remoteFileName from the current remote directory into DCIM under the same
        // name. It posts MSG_DOWNLOAD_PROGRESS for every read, then MSG_DOWNLOAD_COMPLETE with the
        // File. No match, or a matched name that is not plain (the break below), ends in
        // MSG_DOWNLOAD_FAILED.
        FileOutputStream fos =null;
        InputStream is = null;
        File localFile = null;
        try {
            ftpClient.enterLocalPassiveMode();
            ftpClient.setRemoteVerificationEnabled(false);
            FTPFile[] fileArray = ftpClient.listFiles();
            LogUtils.print("---download--",currentDir,fileArray.length);
            for (FTPFile ftpFile : fileArray) {
                if (remoteFileName.equals(ftpFile.getName())){
                    LogUtils.i(ftpFile.toString(),ftpFile.getSize());
                    // The remote name becomes the local file name, so anything that is not a
                    // single plain segment skips to the failure message.
                    if (!isPlainFileName(ftpFile.getName())) {
                        break;
                    }
                    localFile =new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),ftpFile.getName());
                    LogUtils.print("saveFile.exists()", localFile.exists(), localFile.length());

                    if (localFile.exists()) {
                        // An existing local file of that name is removed, so the new download
                        // replaces it.
                        localFile.delete();
                    }

                    long startTime = System.currentTimeMillis();
                    fos = new FileOutputStream(localFile);
                    is =  ftpClient.retrieveFileStream(ftpFile.getName());
                    byte[] buffer = new byte[1024];
                    long currentLen =0 ;
                    // The total comes from the listing entry. For example, 3072 of 4096 bytes read
                    // gives 75. Unlike the upload, a progress message is sent on every read, even
                    // when the percent has not changed.
                    long totalLen = ftpFile.getSize();
                    int read =0;
                    while((read = is.read(buffer))!= -1){
                        fos.write(buffer, 0, read);
                        currentLen +=read;
                        int percent = (int) (currentLen /(double) totalLen * 100);
                        Message msg = new Message();
                        msg.what = MSG_DOWNLOAD_PROGRESS;
                        msg.obj = percent;
                        handler.sendMessage(msg);
                    }
                    fos.flush();
                    fos.close();
                    is.close();
                    LogUtils.print("下载完成：", System.currentTimeMillis() - startTime, localFile.length());
                    Message msg = new Message();
                    msg.what = MSG_DOWNLOAD_COMPLETE;
                    // The completion message carries the saved File, so the receiver can open it
                    // directly.
                    msg.obj = localFile;
                    handler.sendMessage(msg);
                    // This reads the transfer's final reply, so the next command on the shared
                    // client is not answered by it.
                    ftpClient.completePendingCommand();
                    return;
                }
            }
            handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.print("---Exception--");
            // The local file and the transfer are closed, and a partly written file is removed,
            // before the failure is reported.
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                    // completePendingCommand is called only when a transfer stream was opened,
                    // because only then is a reply pending.
                    ftpClient.completePendingCommand();
                }
            } catch (IOException ignored) {
            }
            if (localFile != null && localFile.exists()){
                localFile.delete();
            }
            handler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
        }
    }

    /**
     * Counts the ".jpg" names in the "picture" folder and posts the count with GET_TOTAL_COUNT. An
     * empty or failed listing gives 0, and the message is still sent.
     */
    public static class PictureCountTask implements Runnable{

        private Handler handler;
        public PictureCountTask(Handler handler){
            this.handler =handler;
        }
        @Override
        public void run() {
            FTPFile[] fileArray = listDirectory("picture");
            int count = 0;
            if (fileArray!=null && fileArray.length > 0){
                for (FTPFile ftpFile : fileArray) {
                    String fileName = ftpFile.getName();
                    if (fileName.endsWith(".jpg")) {
                        count++;
                    }
                }
            }

            Message msg = new Message();
            msg.obj = count;
            msg.what = WifiDeviceAlbumUtils.GET_TOTAL_COUNT;
            handler.sendMessage(msg);
        }
    }

    /**
     * Counts ".mp4" names in "video". It uses the same GET_TOTAL_COUNT code as PictureCountTask,
     * so the receiver can tell the two counts apart only by which task it started.
     */
    public static class VideoCountTask implements Runnable{

        private Handler handler;
        public VideoCountTask(Handler handler){
            this.handler =handler;
        }
        @Override
        public void run() {
            FTPFile[] files = listDirectory("video");
            int count = 0;
            if (files!=null && files.length > 0){
                for (FTPFile ftpFile : files) {
                    String fileName = ftpFile.getName();
                    if (fileName.endsWith(".mp4")) {
                        count++;
                    }
                }
            }

            Message msg = new Message();
            msg.obj = count;
            msg.what = WifiDeviceAlbumUtils.GET_TOTAL_COUNT;
            handler.sendMessage(msg);
        }
    }

    /**
     * Builds album beans for every ".jpg" in "picture". It first copies photo_file_information.ini
     * into dir. Then for each bean it fetches the matching ".thm" as a local thumbnail, fills
     * resolution, date and format from the ini, and posts the bean.
     */
    public static class LoadPhotoListTask implements Runnable{

        private Handler handler;
        /**
         * dir is the local folder that receives the ini copy and the thumbnails. The remote folder
         * is always "picture".
         */
        private String dir;
        public LoadPhotoListTask(String dir, Handler handler){
            this.dir =dir;
            this.handler =handler;
        }

        @Override
        public void run() {
            FTPFile[] fileArray = listDirectory("picture");

            if (fileArray==null || fileArray.length <=0){
                handler.sendEmptyMessage(WifiDeviceAlbumUtils.DOWNLOAD_TOTAL_COMPLETE);
                return;
            }

            // This metadata file is read back below, one line per picture.
            String fileInfoName = "photo_file_information.ini";
            File fileInfoLocal = new File(dir,fileInfoName);

            for (FTPFile ftpFile : fileArray) {
                String fileName = ftpFile.getName();
                // A listed ini overwrites any local copy. An error is printed and the loop goes
                // on, and the parser below then reads whatever local file exists. If none exists,
                // the resulting exception is caught there.
                if (fileInfoName.equals(fileName)){
                    try {
                        FileOutputStream fos = new FileOutputStream(fileInfoLocal);
                        ftpClient.retrieveFile(ftpFile.getName(),fos);
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                }
            }

            // Beans follow listing order, and only names ending in ".jpg" get one.
            List<WifiDeviceAlbumBean> beanList = new ArrayList<>();
            for (FTPFile ftpFile : fileArray) {
                String fileName = ftpFile.getName();
                if (fileName.endsWith(".jpg")) {
                    WifiDeviceAlbumBean bean = new WifiDeviceAlbumBean();
                    bean.setSourceFileName(fileName);
                    bean.setSourceFileSize(ftpFile.getSize());
                    beanList.add(bean);
                }
            }

            for (WifiDeviceAlbumBean bean :beanList) {
                String originName =bean.getSourceFileName();
                // For "12.jpg" the remote thumbnail is "12.thm" and the local one is
                // "img_thm_12.jpg". replace swaps every ".jpg" in the name, not just the last one.
                String thumbName =originName.replace(".jpg",".thm");
                String thumbLocalName ="img_thm_"+originName;
                File thumbLocal = new File(dir,thumbLocalName);

                FTPFile fileThumb = null;
                for (FTPFile ftpFile : fileArray) {
                    String fileName = ftpFile.getName();
                    if (thumbName.equals(fileName)){
                        fileThumb =ftpFile;
                        break;
                    }
                }
                // Without a listed thumbnail, or with a local name that is not plain,
                // setLocalThumPath is never called, but the bean is still parsed and posted.
                if (fileThumb !=null && isPlainFileName(thumbLocalName)){
                    try {

                        ftpClient.enterLocalPassiveMode();
                        ftpClient.setRemoteVerificationEnabled(false);
                        FileOutputStream fos = new FileOutputStream(thumbLocal);
                        InputStream is =  ftpClient.retrieveFileStream(fileThumb.getName());
                        byte[] buffer = new byte[1024];
                        long currentLen =0 ;
                        long totalLen = fileThumb.getSize();
                        int read =0;
                        while((read = is.read(buffer))!= -1){
                            fos.write(buffer, 0, read);
                            currentLen +=read;
                            // Progress restarts at 0 for each thumbnail, so DOWNLOAD_ONE_PROGRESS
                            // describes only the current file.
                            int percent = (int) (currentLen /(double) totalLen * 100);
                            Message msg = new Message();
                            msg.what = WifiDeviceAlbumUtils.DOWNLOAD_ONE_PROGRESS;
                            msg.obj = percent;
                            handler.sendMessage(msg);
                        }
                        fos.flush();
                        fos.close();
                        is.close();
                        // The reply must be read before the next thumbnail's retrieveFileStream on
                        // the same client.
                        ftpClient.completePendingCommand();
                        bean.setLocalThumPath(thumbLocal.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //解析信息
                try (BufferedReader reader =new BufferedReader(new FileReader(fileInfoLocal))) {
                    String line;
                    while((line = reader.readLine()) !=null){
                        // The first line with originName as one of its ';'-separated fields wins,
                        // so a line written for "11.jpg" does not match "1.jpg".
                        if (Arrays.asList(line.split(";")).contains(originName)){
                            // Each value runs from just past its key to the next ';'. For example,
                            // "1.jpg;resolving_power=640x480;format=jpg;" yields "640x480". All
                            // three setters run only after every substring succeeds, so a parse
                            // exception, which is caught below, leaves all three fields unset.
                            int rpStart = line.indexOf("resolving_power=")+"resolving_power=".length();
                            String resolvingPower =line.substring(rpStart, line.indexOf(";",rpStart));
                            int dateStart =line.indexOf("date=") + "date=".length();
                            String date =line.substring(dateStart, line.indexOf(";",dateStart));
                            int formatStart =line.indexOf("format=")+"format=".length();
                            String format =line.substring(formatStart, line.indexOf(";",formatStart));

                            bean.setResolvingPower(resolvingPower);
                            bean.setDate(date);
                            bean.setFormat(format);
                            break;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                // One DOWNLOAD_ONE_COMPLETE message is sent per ".jpg" entry, in listing order.
                // DOWNLOAD_TOTAL_COMPLETE follows after the last one, and is also sent alone when
                // the listing is empty or null.
                Message msg = new Message();
                // The bean is posted whether or not its thumbnail or metadata were found.
                msg.what =WifiDeviceAlbumUtils.DOWNLOAD_ONE_COMPLETE;
                msg.obj = bean;
                handler.sendMessage(msg);


            }

            // Posted once after the last bean.
            handler.sendEmptyMessage(WifiDeviceAlbumUtils.DOWNLOAD_TOTAL_COMPLETE);
        }
    }
    /**
     * Follows the same steps as LoadPhotoListTask, for ".mp4" entries in "video", using
     * video_file_information.ini. It also parses a duration. For "v1.mp4" the remote thumbnail is
     * "v1.thm" and the local one is "img_thm_v1.jpg".
     */
    public static class LoadVideoListTask implements Runnable{

        private Handler handler;
        private String dir;
        public LoadVideoListTask(String dir, Handler handler){
            this.dir =dir;
            this.handler =handler;
        }

        @Override
        public void run() {
            // An empty or failed listing posts only DOWNLOAD_TOTAL_COMPLETE, with no per-bean
            // messages.
            FTPFile[] ftpFiles = listDirectory("video");
            if (ftpFiles ==null ||ftpFiles.length <=0){
                handler.sendEmptyMessage(WifiDeviceAlbumUtils.DOWNLOAD_TOTAL_COMPLETE);
                return;
            }

            String fileInfoName = "video_file_information.ini";
            File fileInfoLocal = new File(dir,fileInfoName);

            for (FTPFile ftpFile : ftpFiles) {
                String fileName = ftpFile.getName();
                if (fileInfoName.equals(fileName)){
                    try {
                        FileOutputStream fos = new FileOutputStream(fileInfoLocal);
                        ftpClient.retrieveFile(ftpFile.getName(),fos);
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                }
            }

            List<WifiDeviceAlbumBean> beanList = new ArrayList<>();
            for (FTPFile ftpFile : ftpFiles) {
                String fileName = ftpFile.getName();
                if (fileName.endsWith(".mp4")) {
                    WifiDeviceAlbumBean bean = new WifiDeviceAlbumBean();
                    bean.setSourceFileName(fileName);
                    bean.setSourceFileSize(ftpFile.getSize());
                    beanList.add(bean);
                }
            }


            for (WifiDeviceAlbumBean bean :beanList) {
                String originName =bean.getSourceFileName();
                String thumbName =originName.replace(".mp4",".thm");
                // Unlike the photo task, the ".mp4" extension is swapped for ".jpg" in the local
                // thumbnail name.
                String thumbLocalName ="img_thm_"+originName.replace(".mp4",".jpg");
                File thumbLocal = new File(dir,thumbLocalName);

                FTPFile fileThumb = null;
                for (FTPFile ftpFile : ftpFiles) {
                    String fileName = ftpFile.getName();
                    if (thumbName.equals(fileName)){
                        fileThumb =ftpFile;
                        break;
                    }
                }
                // Without a listed ".thm", the bean keeps no local thumbnail path but is still
                // posted.
                if (fileThumb !=null && isPlainFileName(thumbLocalName)){
                    try {

                        ftpClient.enterLocalPassiveMode();
                        ftpClient.setRemoteVerificationEnabled(false);
                        FileOutputStream fos = new FileOutputStream(thumbLocal);
                        InputStream is =  ftpClient.retrieveFileStream(fileThumb.getName());
                        byte[] buffer = new byte[1024];
                        long currentLen =0 ;
                        long totalLen = fileThumb.getSize();
                        int read =0;
                        while((read = is.read(buffer))!= -1){
                            fos.write(buffer, 0, read);
                            currentLen +=read;
                            int percent = (int) (currentLen /(double) totalLen * 100);
                            Message msg = new Message();
                            msg.what = WifiDeviceAlbumUtils.DOWNLOAD_ONE_PROGRESS;
                            msg.obj = percent;
                            handler.sendMessage(msg);
                        }
                        fos.flush();
                        fos.close();
                        is.close();
                        ftpClient.completePendingCommand();
                        bean.setLocalThumPath(thumbLocal.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
//解析信息
                try (BufferedReader reader =new BufferedReader(new FileReader(fileInfoLocal))) {
                    String line;
                    while((line = reader.readLine()) !=null){
                        if (Arrays.asList(line.split(";")).contains(originName)){
                            int rpStart = line.indexOf("resolving_power=")+"resolving_power=".length();
                            String resolvingPower =line.substring(rpStart, line.indexOf(";",rpStart));
                            int dateStart =line.indexOf("date=") + "date=".length();
                            String date =line.substring(dateStart, line.indexOf(";",dateStart));
                            // Parsed like the other keys, from just past "duration=" to the next
                            // ';'.
                            int durationStart =line.indexOf("duration=")+"duration=".length();
                            String duration =line.substring(durationStart, line.indexOf(";",durationStart));
                            int formatStart =line.indexOf("format=")+"format=".length();
                            String format =line.substring(formatStart, line.indexOf(";",formatStart));

                            bean.setResolvingPower(resolvingPower);
                            bean.setDate(date);
                            bean.setFormat(format);
                            // An empty duration leaves the bean's duration unset. A non-numeric
                            // one throws NumberFormatException into the catch below, after
                            // resolution, date and format have already been stored.
                            if (!TextUtils.isEmpty(duration)){
                                bean.setDuration(Integer.parseInt(duration));
                            }
                            break;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.what =WifiDeviceAlbumUtils.DOWNLOAD_ONE_COMPLETE;
                msg.obj = bean;
                handler.sendMessage(msg);


            }

            // Sent once, after every video bean has been posted.
            handler.sendEmptyMessage(WifiDeviceAlbumUtils.DOWNLOAD_TOTAL_COMPLETE);

        }
    }


    /**
     * Downloads the original file of each given bean from "picture" into saveDir. It posts
     * per-read progress, then DOWNLOAD_ONE_COMPLETE or DOWNLOAD_ONE_FAIL for each bean, and
     * finally one DOWNLOAD_TOTAL_COMPLETE.
     */
    public static class DownloadPictureTask implements Runnable {
        private List<WifiDeviceAlbumBean> beanList;
        private String saveDir;
        private Handler handler;

        public DownloadPictureTask(List<WifiDeviceAlbumBean> list, String saveDir,final Handler handler) {
            this.beanList = list;
            this.saveDir = saveDir;
            this.handler = handler;

        }

        @Override
        public void run() {
            // The folder is listed once. If that listing is empty or null, every bean is reported
            // with DOWNLOAD_ONE_FAIL and nothing is fetched.
            FTPFile[] ftpFiles = listDirectory("picture");

            for (WifiDeviceAlbumBean bean :beanList) {
                if (ftpFiles==null || ftpFiles.length <= 0) {
                    Message msg = new Message();
                    msg.what =WifiDeviceAlbumUtils.DOWNLOAD_ONE_FAIL;
                    msg.obj = bean;
                    handler.sendMessage(msg);
                    continue;
                }

                String originName =bean.getSourceFileName();
                FTPFile fileOrigin = null;
                // The first listing entry whose name equals the bean's source name exactly is
                // used.
                for (FTPFile ftpFile : ftpFiles) {
                    String fileName = ftpFile.getName();
                    if (originName.equals(fileName)){
                        fileOrigin =ftpFile;
                        break;
                    }
                }

                File originLocal = new File(saveDir,originName);
                // The bean's own name becomes the local file name in saveDir, so it must pass
                // isPlainFileName. Otherwise the bean is reported with DOWNLOAD_ONE_FAIL and no file
                // is opened.
                if (fileOrigin !=null && isPlainFileName(originName)){
                    try {

                        ftpClient.enterLocalPassiveMode();
                        ftpClient.setRemoteVerificationEnabled(false);
                        long startTime = System.currentTimeMillis();
                        // FileOutputStream truncates any existing file of that name in saveDir.
                        FileOutputStream fos = new FileOutputStream(originLocal);
                        InputStream is =  ftpClient.retrieveFileStream(fileOrigin.getName());
                        byte[] buffer = new byte[1024];
                        long currentLen =0 ;
                        // The listing size is the divisor, so 512 of 1024 bytes reports 50.
                        long totalLen = fileOrigin.getSize();
                        int read =0;
                        while((read = is.read(buffer))!= -1){
                            fos.write(buffer, 0, read);
                            currentLen +=read;
                            int percent = (int) (currentLen /(double) totalLen * 100);

                            Message msg = new Message();
                            msg.what =WifiDeviceAlbumUtils.DOWNLOAD_ONE_PROGRESS;
                            msg.obj = percent;
                            handler.sendMessage(msg);
                        }
                        fos.flush();
                        fos.close();
                        is.close();
                        ftpClient.completePendingCommand();
                        LogUtils.print("下载完成：", System.currentTimeMillis() - startTime, originLocal.length());

                        // The local path is set only after the full copy, right before the
                        // DOWNLOAD_ONE_COMPLETE message for this bean.
                        bean.setLocalSourceFilePath(originLocal.getAbsolutePath());

                        Message msg = new Message();
                        msg.what =WifiDeviceAlbumUtils.DOWNLOAD_ONE_COMPLETE;
                        msg.obj = bean;
                        handler.sendMessage(msg);
                    } catch (IOException e) {
                        e.printStackTrace();

                        Message msg = new Message();
                        msg.what =WifiDeviceAlbumUtils.DOWNLOAD_ONE_FAIL;
                        msg.obj = bean;
                        handler.sendMessage(msg);
                        continue;

                    }
                }else {

                    Message msg = new Message();
                    msg.what =WifiDeviceAlbumUtils.DOWNLOAD_ONE_FAIL;
                    msg.obj = bean;
                    handler.sendMessage(msg);

                    continue;
                }

            }

            // Sent after every bean has been reported, whether it succeeded or failed.
            handler.sendEmptyMessage(WifiDeviceAlbumUtils.DOWNLOAD_TOTAL_COMPLETE);
        }
    }


    /**
     * Follows the same steps as DownloadPictureTask, but lists and downloads from "video".
     */
    public static class DownloadVideoTask implements Runnable {
        private List<WifiDeviceAlbumBean> beanList;
        private String saveDir;
        private Handler handler;

        public DownloadVideoTask(List<WifiDeviceAlbumBean> list, String saveDir,final Handler handler) {
            this.beanList = list;
            this.saveDir = saveDir;
            this.handler = handler;

        }

        @Override
        public void run() {
            // One listing serves every bean. When it is empty or null, each bean is reported as
            // DOWNLOAD_ONE_FAIL.
            FTPFile[] ftpFiles = listDirectory("video");

            for (WifiDeviceAlbumBean bean :beanList) {
                if (ftpFiles==null || ftpFiles.length <= 0) {
                    Message msg = new Message();
                    msg.what =WifiDeviceAlbumUtils.DOWNLOAD_ONE_FAIL;
                    msg.obj = bean;
                    handler.sendMessage(msg);
                    continue;
                }

                String originName =bean.getSourceFileName();
                FTPFile fileOrigin = null;
                for (FTPFile ftpFile : ftpFiles) {
                    String fileName = ftpFile.getName();
                    if (originName.equals(fileName)){
                        fileOrigin =ftpFile;
                        break;
                    }
                }

                File originLocal = new File(saveDir,originName);
                // The bean's name becomes the local file name, so it must be a plain name as well
                // as a listed entry.
                if (fileOrigin !=null && isPlainFileName(originName)){
                    try {

                        ftpClient.enterLocalPassiveMode();
                        ftpClient.setRemoteVerificationEnabled(false);
                        long startTime = System.currentTimeMillis();
                        FileOutputStream fos = new FileOutputStream(originLocal);
                        InputStream is =  ftpClient.retrieveFileStream(fileOrigin.getName());
                        byte[] buffer = new byte[1024];
                        long currentLen =0 ;
                        long totalLen = fileOrigin.getSize();
                        int read =0;
                        while((read = is.read(buffer))!= -1){
                            fos.write(buffer, 0, read);
                            currentLen +=read;
                            int percent = (int) (currentLen /(double) totalLen * 100);

                            Message msg = new Message();
                            msg.what =WifiDeviceAlbumUtils.DOWNLOAD_ONE_PROGRESS;
                            msg.obj = percent;
                            handler.sendMessage(msg);
                        }
                        fos.flush();
                        fos.close();
                        is.close();
                        ftpClient.completePendingCommand();
                        LogUtils.print("下载完成：", System.currentTimeMillis() - startTime, originLocal.length());

                        // The path is set only after the copy has finished and the transfer reply
                        // has been read.
                        bean.setLocalSourceFilePath(originLocal.getAbsolutePath());

                        Message msg = new Message();
                        msg.what =WifiDeviceAlbumUtils.DOWNLOAD_ONE_COMPLETE;
                        msg.obj = bean;
                        handler.sendMessage(msg);
                    } catch (IOException e) {
                        e.printStackTrace();

                        Message msg = new Message();
                        msg.what =WifiDeviceAlbumUtils.DOWNLOAD_ONE_FAIL;
                        msg.obj = bean;
                        handler.sendMessage(msg);
                        continue;

                    }
                }else {

                    Message msg = new Message();
                    msg.what =WifiDeviceAlbumUtils.DOWNLOAD_ONE_FAIL;
                    msg.obj = bean;
                    handler.sendMessage(msg);

                    continue;
                }

            }

            // Posted once after all beans, including failed ones.
            handler.sendEmptyMessage(WifiDeviceAlbumUtils.DOWNLOAD_TOTAL_COMPLETE);
        }
    }

    /**
     * Deletes each bean's video from "video" together with its ".thm" companion. It posts
     * DELETE_ONE_COMPLETE or DELETE_ONE_FAIL per bean, then DELETE_TOTAL_COMPLETE.
     */
    public static class DeleteVideoTask implements Runnable {
        private List<WifiDeviceAlbumBean> beanList;
        private  Handler handler;

        public DeleteVideoTask(List<WifiDeviceAlbumBean> list, final Handler handler) {
            this.beanList = list;
            this.handler = handler;
        }

        @Override
        public void run() {
            // The listing only decides whether any bean is deleted. When it is empty or null, no
            // per-bean message is sent and only DELETE_TOTAL_COMPLETE is posted.
            FTPFile[] ftpFiles = listDirectory("video");

            for (WifiDeviceAlbumBean bean :beanList) {
                if (ftpFiles==null || ftpFiles.length <= 0) {
                    continue;
                }

                String originName =bean.getSourceFileName();
                // For "12.mp4" the companion is "12.thm". replace swaps every ".mp4" in the name.
                String thumbName =bean.getSourceFileName().replace(".mp4",".thm");

                try {
                    // Only this call decides between DELETE_ONE_COMPLETE and DELETE_ONE_FAIL for the
                    // bean. An I/O error is reported as DELETE_ONE_FAIL.
                    if (ftpClient.deleteFile(originName)) {
                        // A false return here does not change the message, so a missing thumbnail
                        // still yields DELETE_ONE_COMPLETE.
                        ftpClient.deleteFile(thumbName);

                        Message msg = new Message();
                        msg.what =WifiDeviceAlbumUtils.DELETE_ONE_COMPLETE;
                        msg.obj = bean;
                        handler.sendMessage(msg);
                        continue;
                    } else {
                        Message msg = new Message();
                        msg.what =WifiDeviceAlbumUtils.DELETE_ONE_FAIL;
                        msg.obj = bean;
                        handler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    Message msg = new Message();
                    msg.what =WifiDeviceAlbumUtils.DELETE_ONE_FAIL;
                    msg.obj = bean;
                    handler.sendMessage(msg);
                }
            }

            // Always sent, including when the listing was empty and no bean was touched.
            handler.sendEmptyMessage(WifiDeviceAlbumUtils.DELETE_TOTAL_COMPLETE);

        }
    }
    /**
     * Deletes each bean's picture and its ".thm" companion from "picture".
     */
    public static class DeletePictureTask implements Runnable {
        private List<WifiDeviceAlbumBean> beanList;
        private  Handler handler;

        public DeletePictureTask(List<WifiDeviceAlbumBean> list, final Handler handler) {
            this.beanList = list;
            this.handler = handler;
        }

        @Override
        public void run() {
            // This works like DeleteVideoTask, but for the "picture" folder with ".jpg" names.
            FTPFile[] ftpFiles = listDirectory("picture");

            for (WifiDeviceAlbumBean bean :beanList) {
                if (ftpFiles==null || ftpFiles.length <= 0) {
                    continue;
                }

                String originName =bean.getSourceFileName();
                // For "7.jpg" the companion is "7.thm".
                String thumbName =bean.getSourceFileName().replace(".jpg",".thm");

                try {
                    if (ftpClient.deleteFile(originName)) {
                        // As with the video task, this result is not checked before
                        // DELETE_ONE_COMPLETE is sent.
                        ftpClient.deleteFile(thumbName);

                        Message msg = new Message();
                        msg.what =WifiDeviceAlbumUtils.DELETE_ONE_COMPLETE;
                        msg.obj = bean;
                        handler.sendMessage(msg);
                        continue;
                    } else {
                        Message msg = new Message();
                        msg.what =WifiDeviceAlbumUtils.DELETE_ONE_FAIL;
                        msg.obj = bean;
                        handler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    Message msg = new Message();
                    msg.what =WifiDeviceAlbumUtils.DELETE_ONE_FAIL;
                    msg.obj = bean;
                    handler.sendMessage(msg);
                }
            }

            // Posted once after the loop, whatever happened to each bean.
            handler.sendEmptyMessage(WifiDeviceAlbumUtils.DELETE_TOTAL_COMPLETE);

        }
    }
}
