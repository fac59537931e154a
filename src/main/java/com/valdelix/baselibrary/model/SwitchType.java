/*
 * Collects integer codes as public constants in three groups: CB_DATA values 0 to 6, flight-info
 * notification types 0xD0 to 0xDC, and NOTIFY values 2004 to 2030. No two constants share a value,
 * so codes from different groups can be told apart in a single switch.
 */
package com.valdelix.baselibrary.model;

public class SwitchType {

    /**
     * These run consecutively from 0 to 6, so the next free value in this run is 7.
     */
    public static final int CB_DATA_SAVE_PHOTO = 0;
    public static final int CB_DATA_SAVE_PHOTO_FAIL = 1;
    public static final int CB_DATA_STREAM_INFO = 2;
    public static final int CB_DATA_PTS = 3;
    public static final int CB_DATA_REQUEST_I = 4;
    public static final int CB_DATA_HIDE_BACKGROUND = 5;
    public static final int CB_DATA_UPDATE_FLY_INFO = 6;

    /**
     * Hex values counting down from 0xDC (220) to 0xD0 (208), declared out of numeric order; in
     * decimal they fall between the CB_DATA and NOTIFY ranges, and 0xDD (221) is the next unused
     * value above them.
     */
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_VERTICAL_SPEED = 0xD9;//垂直速度
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_LEVEL_SPEED = 0xDA;//水平速度
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_HEAD_ANGLE = 0xDB;//头部角度
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_HDOP = 0xDC;//定位质量
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_CONTROL_V = 0xD8;//遥控器电量
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_PLANE_V = 0xD7;//飞机电量
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_LOCATION = 0xD6;//定位信息
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_HEIGHT = 0xD5;//高度信息
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_GPS = 0xD4;//GPS搜星
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_STAUS = 0xD3;//飞行状态
    public static final int NOTIFY_TYPE_UPDATE_FLY_SEARCH_STAUS = 0xD2;//搜星状态
    public static final int NOTIFY_TYPE_UPDATE_FLY_SEARCH_PHOTO = 0xD1;//查询照片
    public static final int NOTIFY_TYPE_UPDATE_FLY_SEARCH_VIDEO = 0xD0;//查询视频

    /**
     * Declared out of numeric order: NOTIFY_TO_WUTOU and NOTIFY_TO_REVESER take 2029 and 2030,
     * while the constants after them resume at 2008.
     */
    public static final int NOTIFY_HIDE_BG = 2004;
    public static final int NOTIFY_TO_FLY = 2005;
    public static final int NOTIFY_TO_LAND = 2006;
    public static final int NOTIFY_TO_STOP = 2007;
    public static final int NOTIFY_TO_WUTOU = 2029;
    public static final int NOTIFY_TO_REVESER = 2030;
    public static final int NOTIFY_REMOTE_PHOTO = 2008;
    public static final int NOTIFY_REMOTE_RECORD = 2009;
    public static final int NOTIFY_REMOTE_RECORD_START = 2010;
    public static final int NOTIFY_REMOTE_RECORD_STOP = 2011;
    public static final int NOTIFY_HIDE_CONTENT_VIEW = 2012;
    public static final int NOTIFY_CALIBRATION = 2013;
    public static final int NOTIFY_UNLOCK = 2014;
    public static final int NOTIFY_WIFI_CONNECTED = 2015;
    public static final int NOTIFY_WIFI_DISCONNECTED = 2016;
    public static final int NOTIFY_GO_HOME = 2017;

    /**
     * TF card codes fill 2018 to 2024 without gaps.
     */
    public static final int NOTIFY_TF_EXIST_CARD = 2018;
    public static final int NOTIFY_TF_NO_CARD = 2019;
    public static final int NOTIFY_TF_FORMAT_BEGIN = 2020;
    public static final int NOTIFY_TF_FORMAT_FINISHED = 2021;
    public static final int NOTIFY_TF_FORMAT_FAIL = 2022;
    public static final int NOTIFY_TF_NEED_PLUG = 2023;
    public static final int NOTIFY_TF_FORMAT = 2024;

    /**
     * This block ends at 2028; NOTIFY_TO_WUTOU and NOTIFY_TO_REVESER follow it with 2029 and 2030,
     * so a code above 2030 avoids every value in this class.
     */
    public static final int NOTIFY_DEVICE_CONNECTED = 2025;
    public static final int NOTIFY_WIFI_SIGNAL = 2026;
    public static final int NOTIFY_WIFI_INFO = 2027;
    public static final int NOTIFY_WIFI_UPDATE_NAME_SUCCESS = 2028;

}
