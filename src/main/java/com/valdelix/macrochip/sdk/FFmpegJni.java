/*
 * Loads FHComponent and then FFmpeg-xs on class initialisation, then exposes native
 * background-music mixing and a version query.
 */
package com.valdelix.macrochip.sdk;

public class FFmpegJni {

    static {
        System.loadLibrary("FHComponent");
        System.loadLibrary("FFmpeg-xs");
    }

    public static native int addBgMusic(String input, String audio, String output);

    public static native String getVersion();

}
