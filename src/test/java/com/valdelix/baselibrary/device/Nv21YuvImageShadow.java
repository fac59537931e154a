/*
 * Supplies a Robolectric implementation of YuvImage.compressToJpeg so that tests turning NV21
 * frames into JPEG files get real pictures. The shadowed image's data, width and height drive a
 * per-pixel conversion over the crop rectangle. The resulting ARGB array becomes a Bitmap, and
 * that bitmap's compress call writes the stream and gives the return value.
 */
package com.valdelix.baselibrary.device;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Robolectric 4.18.1 leaves YuvImage.compressToJpeg empty; this shadow does it for NV21 frames:
 * YUV to RGB (BT.601), cropped to the rectangle, then Bitmap's own JPEG encoder.
 */
@Implements(YuvImage.class)
public class Nv21YuvImageShadow {

    /**
     * Robolectric injects the YuvImage being shadowed; its data and size are read on each call.
     */
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        // Only NV21 is converted; any other format writes nothing and reports failure.
        if (real.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] yuv = real.getYuvData();
        int width = real.getWidth();
        int height = real.getHeight();
        // The rectangle must lie inside the frame, because coordinates outside it index past the
        // luma or chroma plane.
        int[] colors = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int luma = yuv[y * width + x] & 0xFF;
                // NV21 holds the full luma plane, then one interleaved V,U pair per 2x2 block, in
                // rows of width bytes. In a 64x48 frame, pixel (5, 3) reads its pair at 3072 + 1 *
                // 64 + 2 * 2 = 3140.
                int uv = width * height + (y / 2) * width + (x / 2) * 2;
                int v = (yuv[uv] & 0xFF) - 128;
                int u = (yuv[uv + 1] & 0xFF) - 128;
                // With u and v at 0, as for chroma bytes of 128, all three channels equal the
                // luma, so luma 120 gives gray (120, 120, 120).
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                colors[(y - rect.top) * rect.width() + (x - rect.left)] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * Rounds first, then limits to 0..255, so 300.4 becomes 255 and -3.2 becomes 0.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
