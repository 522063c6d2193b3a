package com.lorrazo.common.helpers;

import android.app.Activity;

/**
 * Another name of the activity tracker; see ActivityTracker.
 */
public class ActLifecycleHelper {
    public static void onActResume(Activity act) {
        ActivityTracker.onActivityResumed(act);
    }

    public static void onActPause(Activity act) {
        ActivityTracker.onActivityPaused(act);
    }
}
