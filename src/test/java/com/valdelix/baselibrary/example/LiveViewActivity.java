/*
 * Wraps BasePlayActivity for tests. onCreate adds a GLSurfaceView to the base layout and starts
 * playback once the view is bound. The public methods pass straight through to the base class's
 * protected photo, record, VR, mirror, zoom, frame-output and stop calls. Frames the base class
 * hands out are recorded by size only.
 */
package com.valdelix.baselibrary.example;

import android.opengl.GLSurfaceView;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.valdelix.baselibrary.base.BasePlayActivity;
import com.valdelix.baselibrary.listeners.OnPhotographListener;
import com.valdelix.baselibrary.listeners.OnRecordListener;
import com.valdelix.baselibrary.listeners.OnSwitchVRModeListener;
import com.valdelix.baselibrary.model.MediaPixel;
import com.valdelix.baselibrary.model.MediaSave;

import java.util.ArrayList;
import java.util.List;

/**
 * The shortest live view: a GLSurfaceView bound and played as soon as the screen is made, and
 * photo, record, VR, mirror and camera switch through BasePlayActivity's own methods.
 */
public class LiveViewActivity extends BasePlayActivity {

    public GLSurfaceView surfaceView;
    /** Frames handed to onUpdateFrame, as "width x height". */
    public final List<String> outputFrames = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class sets up.
        animateSnapshot = true;
        super.onCreate(savedInstanceState);
        setTouchZoomScale(true);
        surfaceView = new GLSurfaceView(this);
        mLayout.addView(surfaceView);
        // Playback starts only if binding the view succeeds.
        if (bindSurfaceView(surfaceView)) {
            startPlay();
        }
    }

    @Override
    public void onUpdateFrame(byte[] data, int width, int height) {
        // Only the size is kept, as in "1280x720", so tests can count frames without holding their
        // data.
        outputFrames.add(width + "x" + height);
    }

    public void photo(MediaPixel pixel, MediaSave save, String path, OnPhotographListener listener) {
        takePicture(pixel, save, path, listener);
    }

    public void record(MediaSave save, boolean start, boolean sound, String path, OnRecordListener listener) {
        recordVideo(null, save, start, sound, path, listener);
    }

    public void vr(OnSwitchVRModeListener listener) {
        switchVRMode(listener);
    }

    public void mirror() {
        switchRev();
    }

    public void zoom(float value) {
        setZoomScale(value);
    }

    public void outputFrames(boolean enabled) {
        setOutputFrame(enabled);
    }

    public void stop() {
        stopPlay();
    }
}
