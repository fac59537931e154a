/*
 * Lists video resolution presets plus a CUSTOM slot whose width and height are set at runtime;
 * getDefault picks a preset from the current PlayInfo device type.
 */
package com.valdelix.baselibrary.model;

import com.fh.lib.PlayInfo;

public enum MediaPixel {
    P_VGA,
    P_480,
    P_720,
    P_1080,
    P_2K,
    P_2K_2048,
    P_27K,
    P_4K,
    P_4K_4096,
    P_4K_4096_2160,
    P_4K_4800_2700,
    P_4K_5184_3040,
    P_6K,
    P_6K_6144_3456,
    CUSTOM
    ;
    public int customWidth;
    public int customHeight;

    /**
     * VGA devices get P_VGA; the three 720 types and UDP_1080 get P_720; every other type,
     * including a null device type, gets P_1080.
     */
    public static MediaPixel getDefault(){
        MediaPixel temp = MediaPixel.P_1080;
        if(PlayInfo.DeviceType.VGA == PlayInfo.deviceType){
            temp = MediaPixel.P_VGA;
        } else if(PlayInfo.DeviceType.UDP_720 == PlayInfo.deviceType
                ||PlayInfo.DeviceType.HZ_5G_720_1 == PlayInfo.deviceType
                ||PlayInfo.DeviceType.HZ_5G_720_2 == PlayInfo.deviceType
                ||PlayInfo.DeviceType.UDP_1080 == PlayInfo.deviceType){
            temp = MediaPixel.P_720;
        } else {
            temp = MediaPixel.P_1080;
        }
        return temp;
    }
    /**
     * CUSTOM is one shared enum instance, so each call overwrites the size that every holder of
     * CUSTOM sees, and the returned value is that same instance.
     */
    public static MediaPixel setCustom(int customWidth,int customHeight){
        MediaPixel temp = MediaPixel.CUSTOM;
        temp.customWidth = customWidth;
        temp.customHeight = customHeight;
        return temp;
    }

    public int getCustomWidth() {
        return customWidth;
    }

    public int getCustomHeight() {
        return customHeight;
    }
}
