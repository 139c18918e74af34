package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/** Stand-in for the old Google Analytics SDK's tracker under the name LockActivity calls: records nothing. */
public class l {
    private static final l INSTANCE = new l();

    public static l a(Context context) {
        return INSTANCE;
    }

    public void a(Activity activity) {
    }

    public void b(Activity activity) {
    }
}
