/*
 * Static lookups of device facts: OS release, model and brand straight from Build, and the phone's
 * device id from TelephonyManager.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    /**
     * 获取操作系统版本号
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取手机型号
     */
    public static String getModel() {
        return Build.MODEL;

    }


    /**
     * 获取品牌
     */
    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * 获取手机IMEI
     */
    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getSystemService can return null when the service is unavailable; callers then get null
        // instead of an id.
        if (telephonyManager != null) {
            return telephonyManager.getDeviceId();
        }
        return null;
    }

}
