/*
 * Holds process-wide settings as public static mutable fields with preset defaults; any code may
 * reassign them at runtime, with no synchronization or validation.
 */
package com.valdelix.baselibrary.model;

import java.util.Locale;

public class ConfigureInfo {

    @Deprecated
    public static String version = "1.4.5";

    public static boolean checkTcp = true;

    /**
     * default 0
     */
    public static int EXIT_DELAYED = 0;

    public static boolean mj720p = false;

    /**
     * Read once when the class initializes, so a later change to the default locale leaves this
     * value stale until it is reassigned.
     */
    public static Locale locale = Locale.getDefault();

    public static int LOG_SAVE_TYPE = 0;

    public static boolean LOG_SHOW_DELETE_ALL = true;

    public static boolean LOG_SHOW_PASSWORD = false;

    public static boolean CAUGHT_EXCEPTION = false;

    public static boolean ORIGINAL_IMAGE = true;

    public static boolean ORIGINAL_FILTER = true;

    public static boolean SUB_CAMERA_SCALE = true;

    public static boolean AUTO_EXIT = true;

}
