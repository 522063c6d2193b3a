package com.lorrazo.ba.ct;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * URL-driven start-up handling.
 */
public class UrlParsers {

    /**
     * Login handling of the home screen: when checkIntent is set and the launch intent carries
     * checkLogin (an extra, or a query parameter of its data URI, other than "0"), or when
     * loginRequired is set, a user who is not logged in gets app://login/.
     */
    public static void handleHomeLogin(Activity act, boolean checkIntent, boolean loginRequired) {
        boolean needLogin = loginRequired;
        if (checkIntent) {
            String check = getCheckLogin(act.getIntent());
            if (check.length() > 0 && !check.equals("0"))
                needLogin = true;
        }
        if (needLogin && !UserApp.getInstance().isLoggedIn())
            UserApp.openUrl(act, "app://login/");
    }

    private static String getCheckLogin(Intent intent) {
        if (intent == null)
            return "";
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("checkLogin"))
            return StringCodec.toTrimmedStr(extras.get("checkLogin"));
        Uri data = intent.getData();
        if (data != null && data.isHierarchical())
            return StringCodec.toTrimmedStr(data.getQueryParameter("checkLogin"));
        return "";
    }
}
