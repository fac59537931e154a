/*
 * Each level joins its values with spaces under one tag. For errors, e also picks out a Throwable
 * so that Log prints its stack trace after the message.
 */
package com.valdelix.baselibrary.utils;

import android.util.Log;

/**
 * Logs any values joined by spaces; a Throwable among them is logged with its stack.
 */
public class LogUtils {

    private static final String TAG = "baselibrary";

    public static void print(Object... values) {
        Log.v(TAG, join(values));
    }

    public static void d(Object... values) {
        Log.d(TAG, join(values));
    }

    public static void i(Object... values) {
        Log.i(TAG, join(values));
    }

    public static void e(Object... values) {
        Throwable throwable = null;
        // If several Throwables are passed, the last one is logged with its stack; every value,
        // Throwables included, still appears in the message text.
        for (Object value : values) {
            if (value instanceof Throwable) {
                throwable = (Throwable) value;
            }
        }
        Log.e(TAG, join(values), throwable);
    }

    private static String join(Object... values) {
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            // A separator goes only between values, so ("a", 1) gives "a 1"; a null value is
            // appended as "null".
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(value);
        }
        return builder.toString();
    }
}
