/*
 * Runs several filters as one. Each filter but the last draws into its own offscreen framebuffer
 * at input size, and the next filter reads that framebuffer's texture; the last draws into
 * whatever framebuffer was bound when drawFrame began. The framebuffers are made on the first draw
 * and freed when a filter is added or the input size changes, so the next draw makes a matching
 * set.
 */
package com.valdelix.baselibrary.gl.filter.base;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter made of filters drawn in turn: each but the last draws into a framebuffer whose texture
 * the next one reads; the last draws into the bound framebuffer.
 */
public class FilterChain extends FilterProgram {

    private final List<FilterProgram> filters = new ArrayList<>();
    private int[] frameBuffers;
    private int[] textures;

    public void addFilter(FilterProgram filter) {
        filters.add(filter);
        // A filter added later gets the chain's current sizes at once.
        filter.onInputSizeChanged(inputWidth, inputHeight);
        filter.onDisplaySizeChanged(displayWidth, displayHeight);
        releaseFrameBuffers();
    }

    public List<FilterProgram> getFilters() {
        return filters;
    }

    @Override
    public void onInputSizeChanged(int width, int height) {
        super.onInputSizeChanged(width, height);
        for (FilterProgram filter : filters) {
            filter.onInputSizeChanged(width, height);
        }
        releaseFrameBuffers();
    }

    @Override
    public void onDisplaySizeChanged(int width, int height) {
        super.onDisplaySizeChanged(width, height);
        for (FilterProgram filter : filters) {
            filter.onDisplaySizeChanged(width, height);
        }
    }

    @Override
    public void drawFrame(int textureId) {
        if (filters.isEmpty()) {
            super.drawFrame(textureId);
            return;
        }
        // Example: three filters give count 2; filter 0 reads textureId into framebuffer 0, filter
        // 1 reads texture 0 into framebuffer 1, and filter 2 reads texture 1 into the saved
        // framebuffer. One filter gives count 0 and no framebuffers.
        int count = filters.size() - 1;
        int[] bound = new int[1];
        // Read before any framebuffer is created, since createFrameBuffer leaves its new one
        // bound.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        if (frameBuffers == null && count > 0) {
            frameBuffers = new int[count];
            textures = new int[count];
            for (int i = 0; i < count; i++) {
                createFrameBuffer(frameBuffers, textures, i, inputWidth, inputHeight);
            }
        }
        int texture = textureId;
        for (int i = 0; i < count; i++) {
            FilterProgram filter = filters.get(i);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            // Inner draws fill the whole input-sized texture, then the display size is put back
            // for later draws.
            filter.onDisplaySizeChanged(inputWidth, inputHeight);
            filter.drawFrame(texture);
            filter.onDisplaySizeChanged(displayWidth, displayHeight);
            texture = textures[i];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
        filters.get(count).drawFrame(texture);
    }

    private void releaseFrameBuffers() {
        if (frameBuffers != null) {
            GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
            GLES20.glDeleteTextures(textures.length, textures, 0);
            frameBuffers = null;
            textures = null;
        }
    }

    @Override
    public void release() {
        for (FilterProgram filter : filters) {
            filter.release();
        }
        releaseFrameBuffers();
        super.release();
    }
}
