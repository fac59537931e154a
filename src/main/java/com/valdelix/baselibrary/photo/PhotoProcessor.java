/*
 * Turns a captured GL frame into a saved JPEG, either right away on the calling thread or by
 * handing the bitmap to an ImageFetchThread whose listener, frameCallback, finishes the work. The
 * static setters must be called before captureFrame, because captureFrame and the listener read
 * saveMode, scaleEnabled, watermark, sourceType and both listeners at the moment they run. On
 * either path the bitmap can be filtered (listener path only), scaled to Resolution.width by
 * Resolution.height, given a text watermark, written at JPEG quality 100 and passed to the media
 * scanner. Results reach the UI through handlers posted to the main looper.
 */
package com.valdelix.baselibrary.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.gl.egl.FilterContext;
import com.valdelix.baselibrary.gl.egl.FilterTarget;
import com.valdelix.baselibrary.gl.filter.base.FilterProgram;
import com.valdelix.baselibrary.gl.source.BitmapInputFilter;
import com.valdelix.baselibrary.gl.filter.type.SourceType;
import com.valdelix.baselibrary.render.FilterFactory;
import com.valdelix.baselibrary.listeners.OnPhotographListener;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.model.MediaSave;
import com.valdelix.baselibrary.model.Watermark;
import com.valdelix.baselibrary.network.ImageFetchThread;
import com.valdelix.baselibrary.resolution.Resolution;
import com.valdelix.baselibrary.utils.BitmapScaler;
import com.valdelix.baselibrary.utils.MediaFileUtils;
import com.valdelix.baselibrary.utils.ScreenUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PhotoProcessor {

    /**
     * A null watermark, or one whose text is empty, leaves images unmarked. drawText also reads
     * direction and margin from this field, so it must be set whenever drawText runs.
     */
    private static Watermark watermark;

    /**
     * When true, captureFrame's LOCAL branch and frameCallback.onSuccess resize the bitmap to
     * Resolution.width by Resolution.height. frameCallback.onFailure scales whatever this holds.
     */
    private static boolean scaleEnabled = false;

    /**
     * Chooses the branch in captureFrame. Any value other than LOCAL_REMOTE or LOCAL, including
     * null, makes captureFrame do nothing.
     */
    private static MediaSave saveMode;

    private static OnPhotographListener photographListener;

    private static PhotoCallback photoCallback;

    //数据回调。
    private static ImageFetchThread.ImageListener frameCallback = new ImageFetchThread.ImageListener() {

        // Every photoCallback call is posted to the main looper, so it runs there whichever thread
        // raises the callback.
        @Override
        public void onBitmapReady(final Bitmap bitmap) {
            Handler handler = new Handler(Looper.getMainLooper());
            if (photoCallback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        photoCallback.onStartAnim(bitmap);
                    }
                });
            }
        }

        @Override
        public void onProgress(final int progress) {
            Handler handler = new Handler(Looper.getMainLooper());
            if (photoCallback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        photoCallback.onProgress(progress);
                    }
                });
            }
        }

        //回调数据，转换为Bitmap，保存下来
        @Override
        public void onSuccess(byte[] data, String fileName) {
            // data must be non-null, since its length is read here.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            //是否应用滤镜
            if (ConfigureInfo.ORIGINAL_FILTER) {
                // Filtering happens only on this listener path, in a fresh GL context of its own,
                // so it does not depend on the GL state of the thread that raises the callback.
                bitmap = applyFilter(bitmap, fileName);
            }

            if (scaleEnabled) {
                bitmap = BitmapScaler.scale(bitmap, Resolution.width, Resolution.height);
            }
            try {
                // addWatermark recycles the bitmap it is given when it draws a mark, so the result
                // has to replace the local reference.
                bitmap = addWatermark(bitmap);
                FileOutputStream fs = new FileOutputStream(fileName);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fs);
                fs.close();
                bitmap.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The media scan and onComplete below still run after an IOException, because the
            // catch only logs it.
            MediaFileUtils.scanMediaFile(fileName);

            Handler handler = new Handler(Looper.getMainLooper());
            if (photoCallback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        photoCallback.onComplete();
                    }
                });
            }
        }

        //进行缩放处理后，保存图片
        @Override
        public void onFailure(Bitmap origin, String path, ImageFetchThread.Resolution resolution) {
            // Scaling here does not depend on scaleEnabled: every bitmap that reaches onFailure is
            // resized to Resolution.width by Resolution.height.
            origin = BitmapScaler.scale(origin, Resolution.width, Resolution.height);
            try {
                origin = addWatermark(origin);
                FileOutputStream fs = new FileOutputStream(path);
                origin.compress(Bitmap.CompressFormat.JPEG, 100, fs);
                fs.close();
                origin.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            }

            MediaFileUtils.scanMediaFile(path);

            Handler handler = new Handler(Looper.getMainLooper());
            if (photoCallback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is forced to 100 just before completion, so a progress display
                        // reaches its end even when no earlier progress arrived.
                        photoCallback.onProgress(100);
                        photoCallback.onComplete();
                    }
                });
            }

        }
    };

    /**
     * 从当前帧缓冲读取像素并保存为图片
     *
     * @param path
     */
    public static void captureFrame(File path, int width, int height) throws IOException {
        // Both branches read width times height RGBA pixels from the framebuffer that is current
        // on the calling GL thread. glReadPixels starts at the bottom row, and the 180 degree
        // rotation followed by a left-right mirror adds up to a vertical flip that puts the image
        // upright. A 1280 by 720 read needs 1280*720*4 = 3,686,400 bytes.
        if (saveMode == MediaSave.LOCAL_REMOTE) {
            String fullPath = path.getPath();

            ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            GLES30.glReadPixels(0, 0, width,
                    height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buffer);
            GlUtil.checkGlError("glReadPixels");
            // copyPixelsFromBuffer reads from the buffer's position, so it has to be rewound after
            // glReadPixels fills it.
            buffer.rewind();

            Bitmap bitmap = Bitmap.createBitmap(width,
                    height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);

            bitmap = rotateBitmap(bitmap, 180);//旋转180度
            bitmap = mirrorBitmap(bitmap);//左右镜像

            // The photograph listener fires inside startSaveTask before the thread starts, so it
            // signals hand-off, not a written file. The finished file is reported through
            // photoCallback.onComplete.
            startSaveTask(bitmap, fullPath, width, height);
        } else if (saveMode == MediaSave.LOCAL) {
            String fullPath = path.getPath();

            ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            GLES30.glReadPixels(0, 0, width,
                    height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buffer);
            GlUtil.checkGlError("glReadPixels");
            buffer.rewind();

            Bitmap bitmap = Bitmap.createBitmap(width,
                    height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);

            bitmap = rotateBitmap(bitmap, 180);//旋转180度
            bitmap = mirrorBitmap(bitmap);//左右镜像

            if (scaleEnabled) {
                bitmap = BitmapScaler.scale(bitmap, Resolution.width, Resolution.height);
            }

            try {
                bitmap = addWatermark(bitmap);
                FileOutputStream fs = new FileOutputStream(fullPath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fs);
                fs.close();
                bitmap.recycle();
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing was saved: the caller gets the error, and no scan or success follows.
                throw e;
            }

            MediaFileUtils.scanMediaFile(fullPath);

            Handler handler = new Handler(Looper.getMainLooper());
            if (photographListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        photographListener.onSuccess();
                    }
                });
            }
        }

    }

    /**
     * Returns 1 once the thread has started and 0 if setting it up or starting it threw. The saved
     * file's dimensions come from the thread's own work, which receives the capture size through
     * setResolution.
     */
    private static int startSaveTask(Bitmap bitmap, String path,int width, int height) {
        int res = 0;
        try {
            ImageFetchThread thread = new ImageFetchThread();
            thread.setFileName(path);
            thread.setReading(ConfigureInfo.ORIGINAL_IMAGE);
            thread.setResolution(new ImageFetchThread.Resolution(width, height));
            thread.setListener(frameCallback);
            thread.setBitmap(bitmap);

            Handler handler = new Handler(Looper.getMainLooper());
            if (photographListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        photographListener.onSuccess();
                    }
                });
            }

            // onSuccess has already been posted at this point, so the listener can run before or
            // after the thread starts working.
            thread.start();
            res = 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * SOURCE is the filter used until setSourceType changes it. Only applyFilter reads it.
     */
    private static SourceType sourceType = SourceType.SOURCE;

    /**
     * Returns null for a null input. Otherwise it builds a private EGL context and an offscreen
     * target the size of the bitmap, uploads the bitmap as a texture, draws it through the input
     * filter's framebuffer, then through the chosen filter into the target, and reads the result
     * back. The source bitmap is not recycled here.
     */
    private static Bitmap applyFilter(Bitmap origin, String path) {
        if (origin == null)
            return null;

        int w = origin.getWidth();
        int h = origin.getHeight();

        FilterContext ctx = new FilterContext();
        FilterTarget out = new FilterTarget(ctx, w, h);
        // The target is made current before any GL call, so texture creation and framebuffer setup
        // happen in this context.
        out.makeCurrent();

        BitmapInputFilter inputFilter = new BitmapInputFilter();
        inputFilter.setBitmap(origin, w, h);

        FilterProgram filter = FilterFactory.createFilter(sourceType);

        int texId = GlUtil.createTexture(inputFilter.getBitmap());
        inputFilter.onInputSizeChanged(w, h);
        inputFilter.initFrameBuffer(w, h);
        inputFilter.onDisplaySizeChanged(w, h);

        filter.onInputSizeChanged(w, h);
        filter.onDisplaySizeChanged(w, h);

        // The target is made current again right before the final draw so that the filter output
        // lands in the surface that readBitmap reads.
        out.makeCurrent();
        filter.drawFrame(inputFilter.drawFrameBuffer(texId));
        Bitmap bitmap = out.readBitmap();
        // The filters and the target are released before the context that owns them.
        inputFilter.release();
        filter.release();
        out.release();
        ctx.release();

        return bitmap;
    }

    public static void setSourceType(SourceType sourceType) {
        PhotoProcessor.sourceType = sourceType;
    }

    public static void setWatermark(Watermark watermark) {
        PhotoProcessor.watermark = watermark;
    }

    public static void setScaleEnabled(boolean enabled) {
        PhotoProcessor.scaleEnabled = enabled;
    }

    public static void setSaveMode(MediaSave saveMode) {
        PhotoProcessor.saveMode = saveMode;
    }

    /**
     * Returns a new bitmap and leaves the source as it is. With a 180 degree turn the width and
     * height stay the same.
     */
    private static Bitmap rotateBitmap(Bitmap origin, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, false);
    }

    private static Bitmap mirrorBitmap(Bitmap origin) {
        Matrix matrix = new Matrix();
        // Scaling x by -1 puts the pixels at negative x. Translating by the width moves them back
        // into the range 0 to width.
        matrix.setScale(-1f, 1f);// 使图像左右镜像
        matrix.postTranslate(origin.getWidth(), 0);
        return Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, false);
    }


    /* 判断图片是否无效 */
    private static boolean isInvalid(Bitmap origin) {
        return origin == null || origin.getWidth() == 0 || origin.getHeight() == 0;
    }


    //图片是否加上水印
    private static Bitmap addWatermark(Bitmap origin) {
        if (watermark == null)
            return origin;

        if (TextUtils.isEmpty(watermark.getText()))
            return origin;

        return drawText(origin, watermark.getText(), watermark.getSize(), watermark.getColor(), true);
    }

    //在原图上添加水印
    private static Bitmap drawText(Bitmap origin, String text, int size, int color, boolean needRecycle) {
        if (isInvalid(origin) || text == null)
            return null;
        int margin = ScreenUtils.dpToPx(BaseApplication.getInstance(), watermark.getMargin());
        size = ScreenUtils.dpToPx(BaseApplication.getInstance(), size);//转成px

        Bitmap bitmap = origin.copy(origin.getConfig(), true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(color);
        paint.setTextSize(size);

        Rect bound = new Rect();
        paint.getTextBounds(text, 0, text.length(), bound);

        float x, y;

        // y is the text baseline. In the top corners the glyphs' top is put at margin (bound.top is
        // negative), and in the bottom corners descenders fall below height minus margin. The final
        // else covers RIGHT_BOTTOM and a null direction.
        if (Watermark.Direction.LEFT_TOP == watermark.getDirection()) {
            x = margin;
            y = margin - bound.top;
        } else if (Watermark.Direction.LEFT_BOTTOM == watermark.getDirection()) {
            x = margin;
            y = origin.getHeight() - margin;
        } else if (Watermark.Direction.RIGHT_TOP == watermark.getDirection()) {
            // x is set so that the text ends margin pixels from the right edge. For example, a
            // width of 1000, a text width of 200 and a margin of 20 give x = 780. For a top
            // corner, a margin of 16 and bound.top of -30 give y = 46.
            x = origin.getWidth() - bound.width() - margin;
            y = margin - bound.top;
        } else {
            x = origin.getWidth() - bound.width() - margin;
            y = origin.getHeight() - margin;
        }

        canvas.drawText(text, x, y, paint); // 绘制水印

        if (needRecycle && !origin.isRecycled())
            origin.recycle();

        return bitmap;
    }

    public static void setCallback(PhotoCallback callback) {
        photoCallback = callback;
    }

    /* 拍照处理进度回调 */
    public interface PhotoCallback {

        void onStartAnim(Bitmap bitmap);

        void onProgress(int progress);

        void onComplete();
    }

    public static void setPhotographListener(OnPhotographListener photographListener) {
        PhotoProcessor.photographListener = photographListener;
    }
}
