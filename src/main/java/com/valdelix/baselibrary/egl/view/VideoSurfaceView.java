/*
 * Hosts a SurfaceRenderer on an OpenGL ES 2.0 GLSurfaceView that draws only when a render is
 * requested, and hands that renderer out to callers.
 */
package com.valdelix.baselibrary.egl.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.valdelix.baselibrary.render.renderer.SurfaceRenderer;

public class VideoSurfaceView extends GLSurfaceView {
    private Context context;
    private SurfaceRenderer renderer;

    public VideoSurfaceView(Context context) {
        this(context, null);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        this.context = context;
        renderer = new SurfaceRenderer(context);
        // GLSurfaceView accepts the client version only before setRenderer, so this call has to
        // stay ahead of it.
        this.setEGLContextClientVersion(2);
        this.setRenderer(renderer);
        //不自动刷新
        this.setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public SurfaceRenderer getSurfaceRenderer(){
        return renderer;
    }

}
