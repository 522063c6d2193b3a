package com.lorrazo.common.helpers;

import android.app.Activity;

/**
 * Another name of the activity tracker; see ActivityTracker.
 */
public class LifecycleHelper {
    public static void onActivityResumed(Activity act) {
        ActivityTracker.onActivityResumed(act);
    }

    public static void onActivityPaused(Activity act) {
        ActivityTracker.onActivityPaused(act);
    }
}
