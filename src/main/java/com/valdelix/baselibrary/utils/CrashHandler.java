/*
 * Turns any uncaught exception into one logged text and then ends the app: frames are gathered,
 * logged through LogUtils.e, printed, and BaseApplication is asked to exit.
 */
package com.valdelix.baselibrary.utils;

import com.valdelix.baselibrary.base.BaseApplication;

/*******************************************************************************
 *
 * 自定义异常捕获处理类
 *******************************************************************************/
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        //收集错误信息

        StringBuilder errorMsg = new StringBuilder(ex.toString());

        StackTraceElement[] elements;

        elements = ex.getStackTrace();
        for (StackTraceElement e : elements) {
            errorMsg.append("\nat ").append(e);
        }
        //异常原因的堆栈
        Throwable throwable = ex.getCause();
        // Only the direct cause is walked, and only its frames are added, not its message, so
        // deeper causes are lost.
        if (throwable != null) {
            elements = throwable.getStackTrace();
            for (StackTraceElement e : elements) {
                errorMsg.append("\nat ").append(e);
            }
        }
        LogUtils.e(errorMsg);
        ex.printStackTrace();
        BaseApplication.getInstance().exitApp();
    }
}
