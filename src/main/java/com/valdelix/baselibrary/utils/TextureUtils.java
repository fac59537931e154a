/*
 * Creates OpenGL ES texture objects. Two loaders upload a bitmap, from a resource or from the
 * caller, into a mipmapped 2D texture, and a third makes an empty external texture for
 * SurfaceTexture. Each call needs a current GL context on the calling thread, and the loaders
 * return 0 when no texture could be made.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.util.Log;

public class TextureUtils {

    private static final String TAG = "TextureUtils";

    /**
     * Loads a texture from resources.
     *
     * @param context   The {@link Context} to retrieve resources from.
     * @param resourceId A Drawable resource id for creating a texture with.
     * @return Returns an int containing the OpenGL ES texture id. Returns 0 if
     * there is an error.
     */
    public static int createTextureFromResource(Context context,
                                                int resourceId) {
        final int[] texId = new int[1];
        GLES30.glGenTextures(1, texId, 0);
        // Id 0 is never a valid texture name, so it signals failure, and the same value is
        // returned to the caller.
        if (texId[0] == 0) {
            Log.e(TAG, "Could not generate a new OpenGL textureId object.");
            return 0;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding without density scaling keeps the resource's pixel size as stored.
        options.inScaled = false;

        final Bitmap bitmap = BitmapFactory.decodeResource(
                context.getResources(), resourceId, options);

        if (bitmap == null) {
            Log.e(TAG, "Resource ID " + resourceId
                    + " could not be decoded.");
            // The generated name is released so a failed decode leaks no texture.
            GLES30.glDeleteTextures(1, texId, 0);
            return 0;
        }

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texId[0]);

        // The mipmap minification filter leaves the texture incomplete until glGenerateMipmap
        // below fills the levels, so the two belong together.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);

        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);

        // The pixels now live in GL memory, so the bitmap is freed, and the 2D target is unbound
        // afterwards.
        bitmap.recycle();

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);

        return texId[0];
    }


    /**
     * Same steps as createTextureFromResource for a supplied bitmap. The bitmap is recycled here,
     * so the caller must not draw or reuse it afterwards. A null bitmap frees the generated name
     * and returns 0.
     */
    public static int createTextureFromBitmap(Context mContext, Bitmap bitmap) {
        final int[] textureHandle = new int[1];

        GLES30.glGenTextures(1, textureHandle, 0);

        if (textureHandle[0] == 0) {
            Log.e(TAG, "Could not generate a new OpenGL textureId object.");
            return 0;
        }

        if (bitmap == null) {
            GLES30.glDeleteTextures(1, textureHandle, 0);
            return 0;
        }

        // Bind to the texture in OpenGL
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureHandle[0]);

        // Set filtering
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);

        // Load the bitmap into the bound texture.
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);

        // Generate mipmaps.
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);

        // Recycle the bitmap, since its data has been loaded into OpenGL.
        bitmap.recycle();

        // Unbind from texture.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);


        return textureHandle[0];
    }


    /**
     * 创建一个新的Texture供SurfaceTexture使用
     */
    public static int createEmptyTexture() {
        // External textures take no mipmaps, so nearest minification, linear magnification and
        // edge clamping are set instead.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int textureId = textures[0];
        int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(textureTarget, 0);
        return textureId;
    }


}
