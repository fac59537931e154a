package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    /**
     * 获取操作系统版本号
     */
    public static String getOsVersion() {
        String osVersion = Build.VERSION.RELEASE;
        return osVersion;
    }

    /**
     * 获取手机型号
     */
    public static String getModel() {
        String model = Build.MODEL;
        return model;

    }


    /**
     * 获取品牌
     */
    public static String getBrand() {
        String brand = Build.BRAND;
        return brand;
    }

    /**
     * 获取手机IMEI
     */
    public static String getDeviceId(Context context) {
        // Returns null when no telephony service exists. getDeviceId also needs the phone-state
        // permission.
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {

            String deviceId = telephonyManager.getDeviceId();
            return deviceId;
        }
        return null;
    }

}
