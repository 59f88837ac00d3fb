package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the game's current activity and the application context for SDK code that has neither
 * (services, Unity bridges).
 */
public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();

    private Activity activity;
    private Context applicationContext;

    public static ActivityManager getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        if (activity != null) {
            setApplicationContext(activity.getApplicationContext());
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }
}
