package com.valdelix.baselibrary.model;

/**
 * How YUV2JPEG.convert takes a photo: DEFAULT through the screenshot thread, SYNC_4K through
 * FrameTransfer.
 */
public enum PhotographHandle {
    DEFAULT,
    SYNC_4K
}
