package com.lorrazo.app_common.util;

import android.app.Activity;
import android.view.View;

/**
 * Activity helpers.
 */
public class ActivityHelper {

    /**
     * Run right before a form is submitted: hides the soft keyboard and takes the focus off the
     * field being edited.
     */
    public static void prepareSubmit(Activity activity) {
        InputHelper.hideSoftInput(activity);
        View focus = activity.getCurrentFocus();
        if (focus != null)
            focus.clearFocus();
    }
}
