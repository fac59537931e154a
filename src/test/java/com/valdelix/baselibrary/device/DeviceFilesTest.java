/*
 * Exercises the app's file transfers against the DeviceStandIn that DeviceRule serves from a
 * temporary folder. WifiDeviceUpgradeUtils uploads and checks firmware; WifiDeviceAlbumUtils
 * lists, downloads, counts and deletes album files; FtpUtils moves single files and whole folders.
 * Most results arrive as messages to DeviceRule.Recorder handlers on the main looper, so each step
 * starts an operation and then awaits a message type while DeviceRule.await idles the looper. The
 * effects are then checked directly in rule.folder. tearDown calls the static FtpUtils.logout
 * after every test.
 */
package com.valdelix.baselibrary.device;

import static com.valdelix.baselibrary.device.DeviceRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;
import android.os.Message;

import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.model.WifiDeviceAlbumBean;
import com.valdelix.baselibrary.utils.FtpUtils;
import com.valdelix.baselibrary.utils.WifiDeviceAlbumUtils;
import com.valdelix.baselibrary.utils.WifiDeviceUpgradeUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceFilesTest {

    @Rule
    public DeviceRule rule = new DeviceRule();
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        FtpUtils.logout();
    }

    /**
     * Files.write makes no parent folders, so this relies on picture/ and video/ already existing
     * in the device folder.
     */
    private void put(String path, String content) throws Exception {
        File file = new File(rule.folder, path);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One photo and one video, each with its .thm thumbnail and a line in its folder's information
     * file: the file name followed by semicolon-separated key=value pairs, whose values the album
     * test checks.
     */
    private void album() throws Exception {
        put("picture/IMG_1.jpg", "photo one");
        put("picture/IMG_1.thm", "thumb one");
        put("picture/photo_file_information.ini", "IMG_1.jpg;resolving_power=1920x1080;date=2026-12-16;format=jpg;\n");
        put("video/VID_1.mp4", "video one");
        put("video/VID_1.thm", "video thumb");
        put("video/video_file_information.ini", "VID_1.mp4;resolving_power=1280x720;date=2026-12-15;duration=12;format=mp4;\n");
    }

    /**
     * Keeps only the bean of each DOWNLOAD_ONE_COMPLETE message, in arrival order; progress and
     * total messages are skipped.
     */
    private static List<WifiDeviceAlbumBean> beans(DeviceRule.Recorder handler) {
        List<WifiDeviceAlbumBean> beans = new ArrayList<>();
        for (Message message : handler.messages) {
            if (message.what == WifiDeviceAlbumUtils.DOWNLOAD_ONE_COMPLETE) {
                beans.add((WifiDeviceAlbumBean) message.obj);
            }
        }
        return beans;
    }

    @Test
    public void firmwareIsUploadedAndItsChecksumChecked() throws Exception {
        BaseApplication app = BaseApplication.getInstance();
        // onCreate is called by hand to start the link, and the test waits up to 8 s for it to
        // connect.
        app.onCreate();
        await("the link", BaseApplication::isDeviceConnected, 8000);
        File firmware = temp.newFile("fw.bin");
        byte[] image = new byte[20000];
        for (int i = 0; i < image.length; i++) {
            // i * 31 truncated to a byte gives a varied pattern; for example i = 9 gives 279,
            // which is stored as 23.
            image[i] = (byte) (i * 31);
        }
        Files.write(firmware.toPath(), image);

        DeviceRule.Recorder handler = new DeviceRule.Recorder();
        WifiDeviceUpgradeUtils upgrade = new WifiDeviceUpgradeUtils(handler);
        upgrade.uploadFirmware(firmware.getPath());
        await("upload", () -> handler.got(WifiDeviceUpgradeUtils.UPLOAD_COMPLETE), 10000);
        // There must be more than one progress message, each at most 100, and the last one must be
        // exactly 100.
        assertTrue(handler.count(WifiDeviceUpgradeUtils.UPLOAD_PROGRESS) > 1);
        int percent = 0;
        for (Message message : handler.messages) {
            if (message.what == WifiDeviceUpgradeUtils.UPLOAD_PROGRESS) {
                assertTrue("progress " + message.obj, (int) message.obj <= 100);
                percent = (int) message.obj;
            }
        }
        assertEquals(100, percent);
        // The upload lands as fw.bin at the root of the device folder, byte for byte.
        assertArrayEquals(image, Files.readAllBytes(new File(rule.folder, "fw.bin").toPath()));

        // With the copy intact, the checksum matches and the upgrade starts.
        upgrade.startUpgrade();
        await("upgrade start", () -> handler.got(WifiDeviceUpgradeUtils.UPGRADE_START), 5000);

        // the copy on the device no longer matches what the app sums up
        Files.write(new File(rule.folder, "fw.bin").toPath(), new byte[]{1, 2, 3});
        upgrade.startUpgrade();
        await("check error", () -> handler.got(WifiDeviceUpgradeUtils.UPGRADE_CHECK_ERROR), 5000);

        // With the device stopped, a new upload must report UPLOAD_FAIL within 10 s.
        rule.device.stop();
        upgrade.uploadFirmware(firmware.getPath());
        await("upload failure", () -> handler.got(WifiDeviceUpgradeUtils.UPLOAD_FAIL), 10000);
    }

    @Test
    public void deviceAlbumListsDownloadsCountsAndDeletes() throws Exception {
        album();
        File local = temp.newFolder("album");
        // connect answers at once, without a handler.
        assertTrue(WifiDeviceAlbumUtils.connect());
        assertTrue(WifiDeviceAlbumUtils.isConnected());

        DeviceRule.Recorder pictures = new DeviceRule.Recorder();
        // Sends one DOWNLOAD_ONE_COMPLETE carrying a bean for each file, then
        // DOWNLOAD_TOTAL_COMPLETE, which is why the await waits on the total.
        WifiDeviceAlbumUtils.downloadAllPictureThmToDirectory(local.getPath(), pictures);
        await("picture list", () -> pictures.got(WifiDeviceAlbumUtils.DOWNLOAD_TOTAL_COMPLETE), 10000);
        WifiDeviceAlbumBean photo = beans(pictures).get(0);
        assertEquals("IMG_1.jpg", photo.getSourceFileName());
        assertEquals("1920x1080", photo.getResolvingPower());
        assertEquals("2026-12-16", photo.getDate());
        assertEquals("thumb one", new String(Files.readAllBytes(new File(photo.getLocalThumPath()).toPath()), StandardCharsets.UTF_8));
        assertTrue(pictures.got(WifiDeviceAlbumUtils.DOWNLOAD_ONE_PROGRESS));

        DeviceRule.Recorder videos = new DeviceRule.Recorder();
        WifiDeviceAlbumUtils.downloadAllVideoThmToDirectory(local.getPath(), videos);
        await("video list", () -> videos.got(WifiDeviceAlbumUtils.DOWNLOAD_TOTAL_COMPLETE), 10000);
        WifiDeviceAlbumBean video = beans(videos).get(0);
        assertEquals(12, video.getDuration());
        assertEquals("mp4", video.getFormat());

        // Both counts go to one recorder, so the second await waits for a second GET_TOTAL_COUNT;
        // messages 0 and 1 are then the picture count and the video count.
        DeviceRule.Recorder counts = new DeviceRule.Recorder();
        WifiDeviceAlbumUtils.getAllPictureCount(counts);
        await("picture count", () -> counts.got(WifiDeviceAlbumUtils.GET_TOTAL_COUNT), 10000);
        WifiDeviceAlbumUtils.getAllVideoCount(counts);
        await("video count", () -> counts.count(WifiDeviceAlbumUtils.GET_TOTAL_COUNT) == 2, 10000);
        assertEquals(1, counts.messages.get(0).obj);
        assertEquals(1, counts.messages.get(1).obj);

        File originals = temp.newFolder("originals");
        DeviceRule.Recorder download = new DeviceRule.Recorder();
        // This recorder is reused for the video download, so the second await waits until the
        // total arrives twice.
        WifiDeviceAlbumUtils.downloadPictureSourceFiles(Collections.singletonList(photo), originals.getPath(), download);
        await("picture download", () -> download.got(WifiDeviceAlbumUtils.DOWNLOAD_TOTAL_COMPLETE), 10000);
        WifiDeviceAlbumUtils.downloadVideoSourceFiles(Collections.singletonList(video), originals.getPath(), download);
        await("video download", () -> download.count(WifiDeviceAlbumUtils.DOWNLOAD_TOTAL_COMPLETE) == 2, 10000);
        assertEquals("photo one", new String(Files.readAllBytes(new File(photo.getLocalSourceFilePath()).toPath()), StandardCharsets.UTF_8));
        assertEquals("video one", new String(Files.readAllBytes(new File(originals, "VID_1.mp4").toPath()), StandardCharsets.UTF_8));

        // A bean for a file the device lacks: deleting it gives DELETE_ONE_FAIL, while the photo
        // and the video give the two DELETE_ONE_COMPLETE messages.
        WifiDeviceAlbumBean missing = new WifiDeviceAlbumBean();
        missing.setSourceFileName("IMG_9.jpg");
        DeviceRule.Recorder delete = new DeviceRule.Recorder();
        List<WifiDeviceAlbumBean> doomed = new ArrayList<>();
        doomed.add(photo);
        doomed.add(missing);
        WifiDeviceAlbumUtils.deletePictureSourceFiles(doomed, delete);
        await("picture delete", () -> delete.got(WifiDeviceAlbumUtils.DELETE_TOTAL_COMPLETE), 10000);
        WifiDeviceAlbumUtils.deleteVideoSourceFiles(Collections.singletonList(video), delete);
        await("video delete", () -> delete.count(WifiDeviceAlbumUtils.DELETE_TOTAL_COMPLETE) == 2, 10000);
        assertEquals(2, delete.count(WifiDeviceAlbumUtils.DELETE_ONE_COMPLETE));
        assertEquals(1, delete.count(WifiDeviceAlbumUtils.DELETE_ONE_FAIL));
        assertFalse(new File(rule.folder, "picture/IMG_1.jpg").exists());
        // Deleting a picture also removes its .thm thumbnail.
        assertFalse(new File(rule.folder, "picture/IMG_1.thm").exists());
        assertFalse(new File(rule.folder, "video/VID_1.mp4").exists());

        WifiDeviceAlbumUtils.disconnect();
        assertFalse(WifiDeviceAlbumUtils.isConnected());
        // Once disconnected, a count request throws instead of sending a message.
        try {
            WifiDeviceAlbumUtils.getAllVideoCount(counts);
            fail("not connected");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void ftpUtilsMovesSingleFilesAndFolders() throws Exception {
        album();
        // Under Robolectric this is a folder on the test's external storage; it is created because
        // the thumbnails are written there.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        assertTrue(FtpUtils.login());
        // Runs synchronously and saves VID_1.thm as VID_1.jpg.
        FtpUtils.downloadVideoThumbnails();
        assertEquals("video thumb", new String(Files.readAllBytes(new File(dcim, "VID_1.jpg").toPath()), StandardCharsets.UTF_8));

        DeviceRule.Recorder handler = new DeviceRule.Recorder();
        FtpUtils.downloadFile("VID_1.mp4", handler);
        await("download", () -> handler.got(FtpUtils.MSG_DOWNLOAD_COMPLETE), 5000);
        // The last message carries the downloaded local File.
        File downloaded = (File) handler.messages.get(handler.messages.size() - 1).obj;
        assertEquals("video one", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
        assertTrue(handler.got(FtpUtils.MSG_DOWNLOAD_PROGRESS));
        // A name the device lacks reports MSG_DOWNLOAD_FAILED on the same handler.
        FtpUtils.downloadFile("VID_9.mp4", handler);
        await("missing file", () -> handler.got(FtpUtils.MSG_DOWNLOAD_FAILED), 5000);

        // An array, so the callback lambda can write the result.
        boolean[] deleted = {false};
        FtpUtils.deleteFile("VID_1.thm", result -> deleted[0] = result);
        await("delete", () -> deleted[0], 5000);

        // The upload is tried right after logout, with no explicit login.
        FtpUtils.logout();
        File shot = temp.newFile("IMG_2.jpg");
        Files.write(shot.toPath(), new byte[]{9, 8, 7});
        assertTrue(FtpUtils.uploadFile(shot, "picture"));
        assertArrayEquals(new byte[]{9, 8, 7}, Files.readAllBytes(new File(rule.folder, "picture/IMG_2.jpg").toPath()));

        // a local file that cannot be read fails the upload after one fresh try
        assertFalse(FtpUtils.uploadFile(new File(temp.getRoot(), "missing.jpg"), "picture"));

        // a folder's sub-folders are made side by side
        File folder = temp.newFolder("batch");
        // A top-level file plus two sub-folders, each holding one file.
        Files.write(new File(folder, "a.txt").toPath(), new byte[]{1});
        for (String sub : new String[]{"one", "two"}) {
            new File(folder, sub).mkdir();
            Files.write(new File(folder, sub + "/" + sub + ".txt").toPath(), new byte[]{2});
        }
        FtpUtils.logout();
        // An empty remote folder puts the uploaded folder at the device root as batch/.
        assertTrue(FtpUtils.uploadFile(folder, ""));
        assertTrue(new File(rule.folder, "batch/a.txt").exists());
        assertTrue(new File(rule.folder, "batch/one/one.txt").exists());
        assertTrue(new File(rule.folder, "batch/two/two.txt").exists());
    }
}
