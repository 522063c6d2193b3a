package com.lorrazo.common.helpers;

import android.app.Activity;
import android.content.Intent;

/**
 * Work done once a login has succeeded.
 */
public class LoginHelper {
    /**
     * Sends the "CHANGETX" broadcast, so the open tab screens (home, mine) rebuild their views
     * for the user who just logged in.
     */
    public static void afterLogin(Activity act) {
        act.sendBroadcast(new Intent("CHANGETX"));
    }
}
