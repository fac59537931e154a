/*
 * Loads detector-lib on class initialisation and declares native hand detection over NV21 frames
 * or JPEG bytes, each returning an int code; handConvert turns such a code into a Chinese display
 * label.
 */
package com.valdelix.macrochip.sdk;

public class JNIManage {

    static {
        System.loadLibrary("detector-lib");
    }

    public static native void initHandFilePath(String path);


    /**
     * @param w    w
     * @param h    h
     * @param data nv21
     */
    public static native int detectorHand(int w, int h, byte[] data, boolean isFrontCamera);


    public static native int detectorHandByJpeg(byte[] data, boolean isFrontCamera);

    /**
     * Only codes 0 to 5 and -1 to -3 match a case; any other value, such as 6 or -4, falls through
     * the switch and keeps the default label.
     */
    public static String handConvert(int evt) {
        String result = "-未知-";
        switch (evt) {
            case 0:
                result = "录像";
                break;
            case 1:
                result = "拍照";
                break;
            case 2:
                result = "向上";
                break;
            case 3:
                result = "向下";
                break;
            case 4:
                result = "向左";
                break;
            case 5:
                result = "向右";
                break;
            case -1:
                result = "找不到手";
                break;
            case -2:
                result = "找不到脸";
                break;
            case -3:
                result = "手势结果错误";
                break;
        }
        return result;
    }
}
