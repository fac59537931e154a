/*
 * Holds one static Context, which PlayerManager.init sets from its GLSurfaceView.
 */
package com.valdelix.baselibrary.render;

import android.content.Context;

/**
 * Activity上下文保持类;
 */
public class ActivityHolder {
    private ActivityHolder() {
    }

    /**
     * 当前Activity上下文;
     */
    public static Context context;
}
