/*
 * Exercises the library's static helpers under Robolectric: media file naming, size formatting,
 * deletion and media-scanner broadcasts, locale switching, great-circle distance, asset reading
 * and extraction, drone name matching, device information and the audio decoder thread. Each test
 * sets up its own files in a temporary folder, or its own fake codecs and providers, and asserts
 * on what the helpers return or leave behind. tearDown restores the default locale and
 * ConfigureInfo.locale, which the locale test changes.
 */
package com.valdelix.baselibrary.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.valdelix.baselibrary.JniFriendlyRunner;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.model.DroneEnum;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(JniFriendlyRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes it, so tearDown can
     * restore it.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
        ConfigureInfo.locale = defaultLocale;
    }

    @Test
    public void mediaFileUtilsNamesFormatsAndDeletesMedia() throws Exception {
        File dir = temp.newFolder("DCIM");
        // Only the name's pattern is fixed: IMG_, eight digits, an underscore, seven digits and
        // .jpg; the digits themselves are not checked.
        assertTrue(MediaFileUtils.createImageFile(dir.getPath()).getName().matches("IMG_\\d{8}_\\d{7}\\.jpg"));
        File vga = MediaFileUtils.createVga2ImageFile(new File(dir, "vga").getPath());
        // The vga sub-folder does not exist beforehand, so the call is expected to create the
        // file's parent directory.
        assertTrue(vga.getParentFile().isDirectory());
        assertTrue(MediaFileUtils.createVideoFile(dir.getPath()).matches(".*/Video_\\d{8}_\\d{6}\\.mp4"));

        // Zero is a special case with no decimals, while 512 keeps two: 512.00B. 1536 / 1024 = 1.5
        // gives 1.50KB, and 2 × 1073741824 bytes is 2 GiB, shown as 2.00GB.
        assertEquals("0B", MediaFileUtils.formatFileSize(0));
        assertEquals("512.00B", MediaFileUtils.formatFileSize(512));
        assertEquals("1.50KB", MediaFileUtils.formatFileSize(1536));
        assertEquals("2.00GB", MediaFileUtils.formatFileSize(2L * 1073741824));

        File photo = new File(dir, "a.jpg");
        Files.write(photo.toPath(), new byte[]{1});
        assertTrue(MediaFileUtils.deleteFile(photo.getPath()));
        assertFalse(photo.exists());
        // A second delete of the same path reports false, as nothing is left to remove.
        assertFalse(MediaFileUtils.deleteFile(photo.getPath()));

        MediaFileUtils.notifyMediaScanner(app, photo);
        // The scan request goes out as a broadcast carrying the photo's file Uri, even though the
        // file is already deleted.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(photo), scan.getData());

        // deleting a photo or video takes its media rows along, and only its own
        Robolectric.setupContentProvider(MediaRowsProvider.class, MediaStore.AUTHORITY);
        // IMG_1.jpg and IMGX1.jpg differ only where the underscore stands, which a SQL LIKE treats
        // as any one character. The quoted name checks that quotes in a path survive the
        // selection. Each row's _data holds the file's full path.
        for (String name : new String[]{"IMG_1.jpg", "IMGX1.jpg", "say \"hi\".mp4"}) {
            Files.write(new File(dir, name).toPath(), new byte[]{1});
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
            app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
        }
        assertTrue(MediaFileUtils.deleteImageFile(new File(dir, "IMG_1.jpg").getPath()));
        assertTrue(MediaFileUtils.deleteVideoFile(new File(dir, "say \"hi\".mp4").getPath()));
        // Exactly one row may remain, the IMGX1.jpg one, so each delete removed its own row and
        // nothing else.
        try (Cursor left = app.getContentResolver().query(MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            assertEquals(1, left.getCount());
            left.moveToFirst();
            assertEquals(new File(dir, "IMGX1.jpg").getPath(), left.getString(0));
        }
    }

    @Test
    public void localeUtilsAppliesTheChosenLocale() {
        // setLocale is expected to store the locale in ConfigureInfo and apply it to the app's
        // resources.
        LocaleUtils.setLocale(app, Locale.GERMANY);
        assertEquals(Locale.GERMANY, ConfigureInfo.locale);
        assertEquals(Locale.GERMANY, app.getResources().getConfiguration().getLocales().get(0));

        ConfigureInfo.locale = Locale.JAPAN;
        // wrapWithLocale takes its locale from ConfigureInfo.locale and also changes the JVM
        // default, which tearDown undoes.
        Context wrapped = LocaleUtils.wrapWithLocale(app);
        assertEquals(Locale.JAPAN, wrapped.getResources().getConfiguration().getLocales().get(0));
        assertEquals(Locale.JAPAN, Locale.getDefault());
    }

    @Test
    public void distanceMetersIsTheGreatCircleDistance() {
        // The tolerance is 0, so the value must match exactly. It equals one degree of arc on a
        // sphere of radius 6378137 m: 2π × 6378137 / 360 ≈ 111319.4908 m. Both points lie on the
        // equator or the prime meridian whichever argument is latitude.
        assertEquals(111319.4908, LocationHelper.distanceMeters(0, 0, 1, 0), 0);
        // Identical points give exactly 0.
        assertEquals(0, LocationHelper.distanceMeters(13.4, 52.5, 13.4, 52.5), 0);
    }

    @Test
    public void assetTextReaderJoinsTheLines() {
        // The asset's lines come back joined with no separator between them. A missing asset gives
        // an empty string rather than an exception.
        assertEquals("first linesecond line", AssetTextReader.readAssetText(app, "notes.txt"));
        assertEquals("", AssetTextReader.readAssetText(app, "missing.txt"));
    }

    /**
     * AssetDirShadow makes asset folders list as on a device, so the nested models folder is seen
     * as a folder and its file lands in a matching sub-folder of the cache.
     */
    @Test
    @Config(shadows = AssetDirShadow.class)
    public void handResExtractorDecryptsTheHandFilesIntoTheCache() throws Exception {
        HandResExtractor.extractHandFiles(app);
        File dir = new File(app.getCacheDir(), "hand_res");
        // The copy in the cache holds the plain text, read back as UTF-8.
        assertEquals("fist model v1", new String(Files.readAllBytes(new File(dir, "fist.dat").toPath()), StandardCharsets.UTF_8));

        assertEquals("palm model v1", new String(Files.readAllBytes(new File(dir, "models/palm.dat").toPath()), StandardCharsets.UTF_8));

        // a complete copy is kept at the next start
        Files.write(new File(dir, "fist.dat").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // The changed content must survive a second run, so files already in the cache are left as
        // they are.
        HandResExtractor.extractHandFiles(app);
        assertEquals("kept", new String(Files.readAllBytes(new File(dir, "fist.dat").toPath()), StandardCharsets.UTF_8));

        // a missing file is copied again
        new File(dir, "fist.dat").delete();
        // Once one file is deleted, the next run copies it again.
        HandResExtractor.extractHandFiles(app);
        assertTrue(new File(dir, "fist.dat").exists());
    }

    @Test
    public void droneEnumMatchesTheDeviceStrings() {
        // The test expects these device strings to map as shown; a string that matches nothing
        // gives no_drone.
        assertEquals(DroneEnum.drone26, DroneEnum.valueByString("drone1a"));
        assertEquals(DroneEnum.drone28, DroneEnum.valueByString("xdrone1cy"));
        assertEquals(DroneEnum.drone103, DroneEnum.valueByString("drone67"));
        assertEquals(DroneEnum.no_drone, DroneEnum.valueByString("drone99"));
    }

    @Test
    public void deviceInfoReadsTheBuildAndTelephony() {
        assertEquals(Build.MODEL, DeviceInfo.getModel());
        assertEquals(Build.BRAND, DeviceInfo.getBrand());
        assertEquals(Build.VERSION.RELEASE, DeviceInfo.getOsVersion());
        // Reading the device id needs the phone-state permissions, so they are granted before the
        // TelephonyManager shadow is given an id.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, "android.permission.READ_PRIVILEGED_PHONE_STATE");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", DeviceInfo.getDeviceId(app));
    }

    @Test
    public void audioDecoderThreadHandsDecodedPcmToItsListener() throws Exception {
        String path = temp.newFile("song.m4a").getPath();
        // 4096 bytes of input, which the fake decoder turns into 8192 bytes of PCM.
        byte[] samples = new byte[4096];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) i;
        }
        // Registers a single AAC track, 44100 Hz stereo, whose whole content is the sample bytes,
        // for the extractor to find at that path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), samples);
        // the decoder plays back each sample as PCM of twice its length
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 16384,
                (in, out) -> {
                    // The buffers hold 8192 bytes in and 16384 out, so the 4096 input bytes and
                    // their 8192 doubled bytes each fit in one buffer.
                    while (in.hasRemaining()) {
                        byte b = in.get();
                        out.put(b).put(b);
                    }
                }));

        AtomicInteger pcm = new AtomicInteger();
        CountDownLatch decoded = new CountDownLatch(1);
        AudioDecoderThread decoder = new AudioDecoderThread(path);
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // An exception on the decoder thread would not fail the test by itself, so it is stored
        // and checked after join.
        decoder.setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        decoder.setListener((size, buffer) -> {
            // The listener sums the sizes it is handed, and the latch opens once all 8192 expected
            // bytes have arrived.
            if (pcm.addAndGet(size) >= 2 * samples.length) {
                decoded.countDown();
            }
        });
        decoder.start();
        assertTrue(decoded.await(10, TimeUnit.SECONDS));
        // the input ends with the end-of-stream flag, and decoding goes on until stopped
        Thread.sleep(300);
        decoder.stopDecoding();
        decoder.join(5000);
        assertFalse(decoder.isAlive());
        assertNull(crash.get());
        assertEquals(2 * samples.length, pcm.get());

        // a file with no audio track: the thread ends at once
        String clip = temp.newFile("clip.mp4").getPath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48), new byte[16]);
        // This file has only a video track; the thread must end within the join and throw nothing.
        AudioDecoderThread none = new AudioDecoderThread(clip);
        none.setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        none.start();
        none.join(5000);
        assertNull(crash.get());
    }
}
