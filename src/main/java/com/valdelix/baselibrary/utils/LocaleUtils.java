/*
 * Applies the app's chosen locale to resources. setLocale stores the locale in
 * ConfigureInfo.locale and updates the given context's resources in place. wrapWithLocale later
 * reads that stored locale to build a matching context. A locale must therefore be stored before
 * wrapWithLocale runs, because Locale.setDefault throws NullPointerException on null.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import com.valdelix.baselibrary.model.ConfigureInfo;

import java.util.Locale;

public class LocaleUtils {

    public static Context wrapWithLocale(Context context) {
        return applyLocaleToContext(context, ConfigureInfo.locale);
    }

    private static Context applyLocaleToContext(Context context, Locale locale) {
        Context ctx = context;
        Locale.setDefault(locale);
        Resources resources = ctx.getResources();
        // On API 17 and later, the copied configuration goes into a new context and the original
        // resources are left untouched. Older versions update the shared resources instead and
        // return the same context.
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            ctx = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return ctx;
    }


    public static void setLocale(Context context, Locale locale) {
        ConfigureInfo.locale = locale;

        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
        // This is the live configuration object, not a copy, so it is changed in place before
        // updateConfiguration.
        Configuration configuration = resources.getConfiguration();//获得设置对象

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }

        // From API 24, resources resolve through a locale list, so a one-entry list is set both as
        // the process default and on the configuration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale[] locales = new Locale[1];
            locales[0] = locale;
            LocaleList localeList = new LocaleList(locales);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        }

        Locale.setDefault(locale);
        resources.updateConfiguration(configuration, displayMetrics);
    }
}
