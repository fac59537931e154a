/*
 * Loads the OpenGL-lib native library when the class is first initialised and declares static
 * native entry points, so that library must load before any method here can run.
 */
package com.valdelix.macrochip;

public class OpenglJni {
    static {
        System.loadLibrary("OpenGL-lib");
    }

    public native static void init(Object surface, int width, int height);

    public native static void destroyed();

    public static native void play(byte[] nv21, int angle,int isVr);


    public static native int addCameraParam(String jsonStr,String brand, String model, String serial,String windowManager);

    /**
     * @param nv21
     *nv21
     * @param angle
     * 图片旋转角度
     */
    public static native void playAngleInit(byte[] nv21, int angle, float eyeDistance, float viewScale, float scaleX, float scaleY);

    public static native void VrPlay(byte[] nv21, int isVr, int angleXxy);

    public static native String getVersion();
}
