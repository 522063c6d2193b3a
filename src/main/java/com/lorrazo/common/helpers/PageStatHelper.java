package com.lorrazo.common.helpers;

import android.app.Activity;

/**
 * Another name of the activity tracker; see ActivityTracker.
 */
public class PageStatHelper {
    public static void onResume(Activity act) {
        ActivityTracker.onActivityResumed(act);
    }

    public static void onPause(Activity act) {
        ActivityTracker.onActivityPaused(act);
    }
}
