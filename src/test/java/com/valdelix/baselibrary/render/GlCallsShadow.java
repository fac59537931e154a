package com.valdelix.baselibrary.render;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric's GL does nothing; this one also keeps the bound framebuffer, answers
 * GL_FRAMEBUFFER_BINDING with it, and writes down each draw ("draw into N") and texture upload
 * ("texture WxH" and the first byte).
 */
@Implements(GLES20.class)
public class GlCallsShadow extends ShadowGLES20 {

    public static final List<String> calls = new CopyOnWriteArrayList<>();
    private static int framebuffer;

    public static void reset(int boundFramebuffer) {
        calls.clear();
        framebuffer = boundFramebuffer;
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int id) {
        framebuffer = id;
    }

    @Implementation
    protected static void glGetIntegerv(int name, int[] params, int offset) {
        if (name == GLES20.GL_FRAMEBUFFER_BINDING) {
            params[offset] = framebuffer;
        }
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        calls.add("draw into " + framebuffer);
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
                                       int border, int format, int type, Buffer pixels) {
        calls.add("texture " + width + "x" + height + (pixels instanceof ByteBuffer ? " " + ((ByteBuffer) pixels).get(0) : ""));
    }
}
