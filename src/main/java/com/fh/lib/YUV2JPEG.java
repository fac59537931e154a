/*
 * Turns raw YUV frames into saved JPEG photos and small preview bitmaps, and reports to listeners
 * on the main thread. convert picks a path from the static handle mode. On the default path it
 * encodes the NV21 frame to JPEG in memory and hands it to a ScreenshotThread, whose callbacks in
 * onGetPicturesListener decode and write the file, rescaling it in onScreenshots. On the SYNC_4K
 * path it hands the raw frame to a FrameTransfer instead. All state is static and process-wide, so
 * the listener, handle and savePixel setters must run before convert, and the last value set
 * applies to every later frame.
 */
package com.fh.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;

import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.network.ScreenshotThread;
import com.valdelix.baselibrary.listeners.OnHandleListener;
import com.valdelix.baselibrary.listeners.OnPhotographListener;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.model.MediaPixel;
import com.valdelix.baselibrary.model.PhotographHandle;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.BitmapScaler;
import com.valdelix.baselibrary.utils.MediaFileUtils;
import com.valdelix.baselibrary.utils.FrameTransfer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * YUV2JPEG <br>
 * sourse to sink
 * src => JPEG
 */
public class YUV2JPEG {

    private static YUV2JPEG.OnBitmapSaveListener onBitmapSaveListener;

    private static YUV2JPEG.OnSavePicturesPListener onSavePicturesPListener;

    private static OnPhotographListener onPhotographListener;

    /**
     * Target resolution mode for saved photos. When it is null, onScreenshots takes the output
     * size from the device type in PlayInfo instead.
     */
    private static MediaPixel savePixel;

    /**
     * Chooses the path in convert. It stays DEFAULT until setHandle changes it, so frames go
     * through defaultHandle unless SYNC_4K is set.
     */
    private static PhotographHandle handle = PhotographHandle.DEFAULT;

    /**
     * Handed to every FrameTransfer created on the SYNC_4K path.
     */
    private static OnHandleListener onHandleListener;

    /**
     * Returns 1 when the default path encoded the frame and started the save thread, and 0 when
     * that threw. On the SYNC_4K path the result is 0 whatever happens.
     */
    public static int convert(byte[] src, String sink, int w, int h, int rotation) throws IOException {
        if (handle == PhotographHandle.SYNC_4K) {
            return sync4kHandle(src, sink, w, h);
        } else {
            return defaultHandle(src, sink, w, h);
        }
    }

    private static void loadBitmap(Bitmap bitmap) {
        int byteSum = 0;
        byteSum += bitmap.getByteCount();
        // Whole megabytes plus leftover kilobytes, for example 1920x1080 at 4 bytes per pixel
        // gives 8294400 bytes, which is 8100 KB, so the log shows 7MB 932KB.
        int sum = byteSum / 1024 / 1024;
        int remain = (byteSum / 1024) % 1024;

        LogUtils.d("插值通道", "bitmap w = " + bitmap.getWidth() + " h = " + bitmap.getHeight());
        LogUtils.d("插值通道", "bitmap size = " + sum + "MB " + remain + "KB");

        Bitmap.Config config = bitmap.getConfig();
        LogUtils.d("插值通道", config);
        LogUtils.d("插值通道", bitmap);
        LogUtils.d("插值通道", config);
    }

    private static int defaultHandle(byte[] src, String sink, int w, int h) throws IOException {
        boolean flag = true;
        try {
            // src is read as NV21 with default strides, so its layout must match w and h.
            YuvImage yuvImage = new YuvImage(src, ImageFormat.NV21, w, h, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Encodes the full frame at quality 100. The bytes stay in memory and the thread
            // becomes responsible for writing them out.
            yuvImage.compressToJpeg(new Rect(0, 0, w, h), 100, baos);
            ScreenshotThread thread = new ScreenshotThread();
            thread.setFileName(sink);
            thread.setKeepAlive(ConfigureInfo.ORIGINAL_IMAGE);
            thread.setResolution(new ScreenshotThread.Dimensions(w, h));
            thread.setListener(onGetPicturesListener);
            thread.setOutputBuffer(baos);
            Handler handler = new Handler(Looper.getMainLooper());
            // This success is posted before the thread starts, so the photograph listener hears it
            // as soon as the JPEG exists in memory, before any file is written.
            if (null != onPhotographListener) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPhotographListener.onSuccess();
                    }
                });
            }
            // Started last, so every setter above has run before the thread can call back.
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag ? 1 : 0;
    }

    /**
     * sync 4K handle
     */
    private static int sync4kHandle(byte[] src, String sink, int w, int h) {
        // The frame is handed off raw, with no NV21 conversion or JPEG encoding here. Saving and
        // notification go through FrameTransfer and onHandleListener.
        FrameTransfer frameTransfer = new FrameTransfer(src, w, h, sink, onHandleListener);
        frameTransfer.start();
        return 0;
    }


    /**
     * Callbacks from ScreenshotThread. Each one does its decoding, scaling and file I/O on the
     * thread that invokes it and posts only the listener calls to the main looper.
     */
    private static ScreenshotThread.ScreenshotListener onGetPicturesListener = new ScreenshotThread.ScreenshotListener() {
        @Override
        public void onStart(ByteArrayOutputStream byteArrayOutputStream) {
            final Handler handler = new Handler(Looper.getMainLooper());
            if (null != onSavePicturesPListener) {
                // Decoding and the 640x360 scale happen only when a listener is set, because the
                // result is used only for the start animation.
                byte[] bytes = byteArrayOutputStream.toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                final Bitmap smallBit = BitmapScaler.scale(bitmap, 640, 360);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSavePicturesPListener.onStartAnim(smallBit);
                    }
                });
            }
        }

        @Override
        public void onProgress(final int progress) {
            Handler handler = new Handler(Looper.getMainLooper());
            if (null != onSavePicturesPListener) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSavePicturesPListener.onProgress(progress);
                    }
                });
            }
        }

        @Override
        public void onSuccess(final byte[] buf, final String fileName) {
            // buf is written exactly as received, without decoding or rescaling.
            File file = new File(fileName);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(buf);
                } finally {
                    fos.close();
                }
                MediaFileUtils.notifyMediaScanner(BaseApplication.getInstance(), file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Handler handler = new Handler(Looper.getMainLooper());
            if (null != onSavePicturesPListener) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSavePicturesPListener.onComplete();
                    }
                });
            }
        }

        @Override
        public void onScreenshots(final ByteArrayOutputStream byteArrayOutputStream, final String fileName, final ScreenshotThread.Dimensions dimensions) {
            byte[] bytes = byteArrayOutputStream.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // With a pixel mode set, the 720 and 1080 modes scale only when the frame width
            // differs, so a 1280-wide frame in P_720 mode is left as is. Every larger mode always
            // scales to its fixed size, and modes not listed keep the decoded size.
            if (null != savePixel) {
                // 分辨率模式 拍照 录像
                if (MediaPixel.P_720 == savePixel && dimensions.getWidth() != 1280) {
                    // 需要插值720
                    bitmap = BitmapScaler.scale(bitmap, 1280, 720);
                } else if (MediaPixel.P_1080 == savePixel && dimensions.getWidth() != 1920) {
                    // 需要插值1080
                    bitmap = BitmapScaler.scale(bitmap, 1920, 1080);
                } else if (MediaPixel.P_2K == savePixel) {
                    // 需要插值 2K 2592 * 1520
                    bitmap = BitmapScaler.scale(bitmap, 2592, 1520);
                } else if (MediaPixel.P_2K_2048 == savePixel) {
                    // 需要插值 2K 2048 -> 2048 * 1152
                    bitmap = BitmapScaler.scale(bitmap, 2048, 1152);
                } else if (MediaPixel.P_4K == savePixel) {
                    // 需要插值 4K -> 3840 * 2160
                    bitmap = BitmapScaler.scale(bitmap, 3840, 2160);
                } else if (MediaPixel.P_4K_4096 == savePixel) {
                    // 需要插值 4K 4096 -> 4096 * 3072
                    bitmap = BitmapScaler.scale(bitmap, 4096, 3072);
                } else if (MediaPixel.P_4K_4096_2160 == savePixel) {
                    // 需要插值 4K 4096 -> 4096 * 2160
                    bitmap = BitmapScaler.scale(bitmap, 4096, 2160);
                } else if (MediaPixel.P_4K_5184_3040 == savePixel) {
                    // 需要插值 5184 * 3040
                    bitmap = BitmapScaler.scale(bitmap, 5184, 3040);
                }
            } else {
                // With no pixel mode, the size follows the device type. The firmware test is a
                // plain String.compareTo, so it passes when PlayInfo.firmwareVer sorts at or after
                // "V3.1.6" character by character, for example "V3.2.0".
                if ("V3.1.6".compareTo(PlayInfo.firmwareVer) <= 0 &&
                        PlayInfo.deviceType == PlayInfo.DeviceType.UDP_1080) {
                    // 版本 >= V3.1.6
                    // 需要插值1080
                    bitmap = BitmapScaler.scale(bitmap, 1920, 1080);
                } else if (PlayInfo.deviceType == PlayInfo.DeviceType.UDP_4K) {
                    // 4k协议
                    // 需要插值4K
                    bitmap = BitmapScaler.scale(bitmap, 3840, 2160);
                } else if ((PlayInfo.DeviceType.HZ_5G_1080_1 == PlayInfo.deviceType || PlayInfo.DeviceType.UDP_1080 == PlayInfo.deviceType)) {

                    bitmap = BitmapScaler.scale(bitmap, 1920, 1080);
                } else if (PlayInfo.DeviceType.I_1080 == PlayInfo.deviceType) {

                    // Device types not matched above keep the decoded size.
                    bitmap = BitmapScaler.scale(bitmap, 1920, 1080);
                }
            }

            try {
                // Overwrites fileName with a new JPEG at quality 100. The stream is closed before
                // recycle, so encoding is finished before the pixels are released.
                FileOutputStream fos = new FileOutputStream(fileName);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                bitmap.recycle();
            } catch (IOException e) {
                e.printStackTrace();

            }
            Handler handler = new Handler(Looper.getMainLooper());
            if (null != onSavePicturesPListener) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both calls run in one posted task, so listeners see progress 100
                        // immediately before completion.
                        onSavePicturesPListener.onProgress(100);
                        onSavePicturesPListener.onComplete();
                    }
                });
            }
        }
    };


    /**
     * True for null, or for a bitmap whose width or height is zero.
     */
    public static boolean isEmptyBitmap(Bitmap bitmap) {
        if (null == bitmap) {
            return true;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w == 0 || h == 0) {
            return true;
        }
        return false;
    }

    public static void setOnBitmapSaveListener(YUV2JPEG.OnBitmapSaveListener bitmapSaveListener) {
        onBitmapSaveListener = bitmapSaveListener;
    }

    public static void setOnSavePicturesPListener(OnSavePicturesPListener savePicturesPListener) {
        onSavePicturesPListener = savePicturesPListener;
    }

    public static void setOnPhotographListener(OnPhotographListener listener) {
        onPhotographListener = listener;
    }

    /**
     * Converts planar I420 (the Y plane, then the U quarter plane, then the V quarter plane) to
     * NV21 by copying the frame and then rewriting the chroma area as interleaved V,U pairs. data
     * needs at least width*height*3/2 bytes. For a 4x2 frame, framesize is 8 and ret has 12 bytes;
     * the loop runs with j=0 and j=2, giving ret[8]=data[10], ret[9]=data[8], ret[10]=data[11] and
     * ret[11]=data[9].
     */
    public static byte[] toNV21(byte[] data, int width, int height) {
        byte[] ret = new byte[width * height * 3 / 2];
        int framesize = width * height;
        int i = 0, j = 0;
        // Copies the Y plane into place. The chroma bytes copied here are all overwritten by the
        // loop below.
        System.arraycopy(data, 0, ret, 0, width * height * 3 / 2);
        // interleave the V and U planes into the NV21 chroma layout
        for (j = 0; j < framesize / 2; j += 2) {
            ret[framesize + j] = data[framesize * 5 / 4 + i];
            ret[framesize + j + 1] = data[i + width * height];
            i++;
        }
        return ret;
    }

    /**
     * yuv 转 bitmap
     */
    public static Bitmap toBitmap(byte[] src, int w, int h) {
        // Gets a Bitmap by encoding the frame to JPEG and decoding it back. It returns null if any
        // step throws.
        Bitmap bitmap = null;
        try {
            src = toNV21(src, w, h);
            YuvImage yuvImage = new YuvImage(src, ImageFormat.NV21, w, h, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, w, h), 100, baos);
            bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
        } catch (Exception e) {
            e.printStackTrace();

        }
        return bitmap;
    }


    /**
     * yuv 转 小 bitmap
     */
    public static Bitmap toSmallBitmap(byte[] src, int w, int h) {
        Bitmap bitmap = null;
        try {
            src = toNV21(src, w, h);
            YuvImage yuvImage = new YuvImage(src, ImageFormat.NV21, w, h, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Uses quality 80 rather than the 100 used by toBitmap, before the result is shrunk.
            yuvImage.compressToJpeg(new Rect(0, 0, w, h), 80, baos);
            bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
            // temp keeps the full-size bitmap so it can be recycled once the 640x360 copy exists.
            Bitmap temp = bitmap;
            // 新生成结果
            bitmap = BitmapScaler.scale(bitmap, 640, 360);
            // 释放 暂存结果
            temp.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Applies to every later onScreenshots call in the process; passing null switches back to
     * device-type sizing.
     */
    public static void setSavePixel(MediaPixel pixel) {
        savePixel = pixel;
    }

    public interface OnBitmapSaveListener {
        void saveSuccess(Bitmap result);
    }


    /**
     * Every call on this listener is posted to the main looper: onStartAnim receives a 640x360
     * preview, then onProgress, then onComplete.
     */
    public interface OnSavePicturesPListener {
        void onStartAnim(Bitmap scale);

        void onProgress(int progress);

        void onComplete();
    }

    /**
     * Takes effect on the next convert call in the process.
     */
    public static void setHandle(PhotographHandle handle) {
        YUV2JPEG.handle = handle;
    }

    /**
     * Read only when a SYNC_4K frame is converted, so it must be set before that call.
     */
    public static void setOnHandleListener(OnHandleListener onHandleListener) {
        YUV2JPEG.onHandleListener = onHandleListener;
    }
}
