package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/** Stand-in for the old Google Analytics SDK: records nothing. */
public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
