package com.valdelix.baselibrary.render;

import android.opengl.EGLContext;

import com.valdelix.baselibrary.gl.recorder.Recorder;
import com.valdelix.baselibrary.resolution.MediaController;
import com.valdelix.baselibrary.utils.LogUtils;

/**
 * The one recording of the live view: its settings, its Recorder, and the rendered frames going
 * to it (unless paused).
 */
public class RecorderManager {

    private static RecorderManager instance;

    private Recorder recorder;
    private String outputPath;
    private boolean audioEnabled;
    private boolean paused;

    public static synchronized RecorderManager getInstance() {
        if (instance == null) {
            instance = new RecorderManager();
        }
        return instance;
    }

    /** Forgets the last recording's settings. */
    public void reset() {
        recorder = null;
        outputPath = null;
        audioEnabled = false;
        paused = false;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    /** Prepares a recording of width x height; a failure goes to MediaController.reportError. */
    public void initRecorder(int width, int height, Recorder.RecorderListener listener) {
        recorder = new Recorder(outputPath, width, height, audioEnabled, listener);
        try {
            recorder.prepare();
        } catch (Exception e) {
            LogUtils.e(e);
            recorder = null;
            MediaController.reportError(e);
        }
    }

    /** Starts the prepared recording; call it on the renderer's GL thread with its context. */
    public void startRecording(EGLContext sharedContext) {
        if (recorder != null) {
            recorder.start(sharedContext);
        }
    }

    public void frameAvailable(int texture, int width, int height) {
        if (recorder != null && !paused) {
            recorder.frameAvailable(texture, width, height);
        }
    }

    public void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }
    }
}
