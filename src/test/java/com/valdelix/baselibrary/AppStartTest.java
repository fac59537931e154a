/*
 * Robolectric tests of application start-up. They check that the manifest's application is wired
 * into the helper classes and that the save directory exists, that the crash handler kills the
 * process on an uncaught exception, and that stopping the last activity finishes it and kills the
 * process. tearDown resets the static ConfigureInfo flags, since they persist between tests in the
 * same JVM.
 */
package com.valdelix.baselibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Process;



import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.utils.AppInfoUtils;
import com.valdelix.baselibrary.utils.CrashHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

@RunWith(JniFriendlyRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        ConfigureInfo.CAUGHT_EXCEPTION = false;
        ConfigureInfo.AUTO_EXIT = true;
    }

    @Test
    public void manifestCreatesBaseApplicationAndJoinsItsParts() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        assertSame(app, BaseApplication.getInstance());
        assertSame(app, AppInfoUtils.getContext());
        assertTrue(new File(BaseApplication.SAVE_PATH).isDirectory());
        assertEquals("BaseLibrary", AppInfoUtils.getAppName());
        assertEquals("", AppInfoUtils.getVersionName());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, AppInfoUtils.screenWidth);
    }

    @Test
    public void crashHandlerCatchesUncaughtExceptionsAndEndsTheApp() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The flag must be set before onCreate runs again so that this run installs the crash
        // handler.
        ConfigureInfo.CAUGHT_EXCEPTION = true;
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        app.onCreate();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is restored at once so the CrashHandler cannot catch
        // failures in later tests or in the runner.
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertTrue(handler instanceof CrashHandler);

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom", new RuntimeException("cause")));
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void lastActivityStoppedEndsTheApp() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // setup runs the activity through create, start and resume; pausing and stopping it leaves
        // no started activity.
        controller.pause().stop();
        // Idling the main looper runs any work posted by the stop callbacks before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
