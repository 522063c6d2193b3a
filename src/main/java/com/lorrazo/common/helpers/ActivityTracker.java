package com.lorrazo.common.helpers;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity that is currently resumed. Screens report their onResume/onPause here.
 */
public class ActivityTracker {
    // Weak, so a finished activity is not kept alive by the tracker.
    private static WeakReference<Activity> currentActivity;

    public static synchronized void onActivityResumed(Activity act) {
        currentActivity = new WeakReference<Activity>(act);
    }

    public static synchronized void onActivityPaused(Activity act) {
        // Only the activity that is current is cleared; a late pause of another one is ignored.
        if (currentActivity != null && currentActivity.get() == act)
            currentActivity = null;
    }

    /**
     * The resumed activity, or null when none is resumed.
     */
    public static synchronized Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }
}
