package com.valdelix.baselibrary.manager;

/**
 * Holds the display mode shared by the preview views: in MODE_VR the picture is split into two
 * eyes.
 */
public class CameraManager {

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_VR = 1;

    public static final int DISPLAY_SINGLE = 0;
    public static final int DISPLAY_SPLIT = 1;

    private static CameraManager instance;

    private int displayMode = MODE_DEFAULT;

    private CameraManager() {
    }

    public static synchronized CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public int getDisplayType() {
        return displayMode == MODE_VR ? DISPLAY_SPLIT : DISPLAY_SINGLE;
    }
}
