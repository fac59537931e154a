/*
 * Keeps the Application passed to init in a static field and answers app-level queries from it:
 * screen size, locale, debuggability, version name and label. init must run first, because every
 * method except isChineseLocale dereferences the stored Application and throws
 * NullPointerException before then.
 */
package com.valdelix.baselibrary.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * @TODN: 手机信息
 */
public class AppInfoUtils {

    private static Application application;

    public static int screenWidth;
    public static int screenHeight;

    /**
     * Screen size is read only here, so later rotation or display changes do not update
     * screenWidth and screenHeight.
     */
    public static void init(Application app){
        application = app;
        DisplayMetrics dm = application.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * Reads the current default locale on each call; contains rather than equals matches any
     * language code that includes "zh".
     */
    public static boolean isChineseLocale() {
        String lang = Locale.getDefault().getLanguage();
        return lang.contains("zh");
    }

    public static boolean isDebuggable() {
        return ((application.getApplicationInfo() != null) && (((application.getApplicationInfo().flags) & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
    }

    public static Context getContext() {
        return application.getApplicationContext();
    }

    /**
     * 得到版本名名称 versionName
     *
     * @return 版本名称
     */
    public static String getVersionName() {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = application.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(application.getPackageName(), 0);
            versionName = pi.versionName;
            // A null or empty versionName yields an empty string; when the package lookup fails,
            // the initial empty string is returned.
            if (TextUtils.isEmpty(versionName)) {
                return "";
            } else {
                return versionName.length() <= 0 ? "" : versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 得到app名称 applicationName
     *
     * @return 应用名称
     */
    public static String getAppName() {
        try {
            PackageManager packageManager = application.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            // labelRes is 0 when the label is a literal string rather than a resource; the lookup
            // then throws, and the catch falls through to return an empty string.
            int labelRes = packageInfo.applicationInfo.labelRes;
            return application.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
