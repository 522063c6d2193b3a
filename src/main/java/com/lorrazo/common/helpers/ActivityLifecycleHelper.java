package com.lorrazo.common.helpers;

import android.app.Activity;

/**
 * Another name of the activity tracker; see ActivityTracker.
 */
public class ActivityLifecycleHelper {
    public static void onActivityResume(Activity act) {
        ActivityTracker.onActivityResumed(act);
    }

    public static void onActivityPause(Activity act) {
        ActivityTracker.onActivityPaused(act);
    }
}
