/*
 * Tracks created activities and how many are currently started. When the count falls to zero and
 * ConfigureInfo.AUTO_EXIT is set, it posts EXIT_APP to the handler after
 * ConfigureInfo.EXIT_DELAYED. Any activity start before then removes that pending message, so the
 * exit is cancelled.
 */
package com.valdelix.baselibrary.listeners;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.valdelix.baselibrary.model.ConfigureInfo;

import java.util.ArrayList;
import java.util.List;

public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    public static final int EXIT_APP = 1700001;
    /**
     * Activities in creation order, each removed when it is destroyed.
     */
    private List<Activity> activities;
    /**
     * Starts minus stops. Switching from A to B keeps it above zero, because Android starts B
     * before stopping A.
     */
    private int activityCount = 0;
    private Handler handler;

    public ActivityLifecycleListener(Handler handler) {
        this.handler = handler;
        activities = new ArrayList<>();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityCount++;
        if (handler != null) {
            // Cancels any exit that is still pending.
            handler.removeMessages(EXIT_APP);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityCount--;
        // Posts the exit only when the last started activity stops.
        if (activityCount == 0 && ConfigureInfo.AUTO_EXIT) {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(EXIT_APP, ConfigureInfo.EXIT_DELAYED);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    public List<Activity> getActivities() {
        // Returns the internal list itself, so changes made by callers affect tracking.
        return activities;
    }

}
