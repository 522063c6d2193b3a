package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lorrazo.account.LoginActivity;
import com.lorrazo.account.RegisterActivity;
import com.lorrazo.ba.ct.UrlUtil;
import com.lorrazo.ba.ct.UserApp;

import java.util.Map;

/**
 * Runs app URLs: act://, app://, cmd://, http(s)://; resolves res:// URLs to resource ids.
 */
public class AppUrlManager {

    /** Runs url; returns true when it was handled. */
    public static boolean gotoURL(Activity act, View view, String url) {
        if (url == null)
            return false;
        // A URL without "://" has no scheme and is not handled.
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0)
            return false;
        String scheme = url.substring(0, schemeEnd);
        String rest = url.substring(schemeEnd + 3);
        int q = rest.indexOf('?');
        String path = q >= 0 ? rest.substring(0, q) : rest;
        int slash = path.indexOf('/');
        String host = slash >= 0 ? path.substring(0, slash) : path;
        Map<String, Object> params = UrlUtil.parseUrlParams(url);

        // Login gate: when logged out the login screen opens instead.
        if (params.containsKey("checkLogin") && !UserApp.getInstance().isLoggedIn())
            return gotoURL(act, view, "app://login/");

        // Schemes other than the five checked below fall through to false.
        if (scheme.equals("act"))
            return startActUrl(act, host, params);
        if (scheme.equals("app"))
            return runAppUrl(act, host, params);
        if (scheme.equals("cmd"))
            return runCmdUrl(act, host);
        if (scheme.equals("http") || scheme.equals("https")) {
            // The full URL, query included, is handed to whichever activity handles ACTION_VIEW
            // for it.
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        return false;
    }

    private static boolean startActUrl(Activity act, String host, Map<String, Object> params) {
        Intent intent;
        if (host.indexOf('.') >= 0) {
            Class<?> cls;
            try {
                cls = Class.forName(host);
            } catch (ClassNotFoundException e) {
                return false;
            }
            intent = new Intent(act, cls);
        } else {
            // Short names are claimed by manifest intent filters (scheme "act", host = name).
            Intent query = new Intent(Intent.ACTION_VIEW, Uri.parse("act://" + host + "/"));
            // Limiting the query to this package resolves only this app's own activities.
            query.setPackage(act.getPackageName());
            ResolveInfo ri = act.getPackageManager().resolveActivity(query, 0);
            if (ri == null || ri.activityInfo == null)
                return false;
            intent = new Intent();
            intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        }
        startIntent(act, intent, params);
        return true;
    }

    private static void startIntent(Activity act, Intent intent, Map<String, Object> params) {
        // Every query value becomes a String extra. The cast holds because parseUrlParams stores
        // only decoded strings. requestCode is copied as an extra too.
        for (Map.Entry<String, Object> e : params.entrySet())
            intent.putExtra(e.getKey(), (String) e.getValue());
        // "requestCode=5" starts the activity for a result with request code 5. The value is
        // trimmed before it is parsed as an integer.
        String requestCode = (String) params.get("requestCode");
        if (requestCode != null)
            act.startActivityForResult(intent, Integer.parseInt(requestCode.trim()));
        else
            act.startActivity(intent);
    }

    private static boolean runAppUrl(Activity act, String host, Map<String, Object> params) {
        if (host.equals("login")) {
            // Login and register pass the parameters along too, so a requestCode reaches them.
            startIntent(act, new Intent(act, LoginActivity.activityClass), params);
            return true;
        }
        if (host.equals("register")) {
            startIntent(act, new Intent(act, RegisterActivity.activityClass), params);
            return true;
        }
        if (host.equals("logout")) {
            // The user map goes back to the guest values before the caller is told. Only a
            // CommonMoreActivity is notified, with the result "1".
            UserApp.getInstance().resetLogin();
            if (act instanceof com.lorrazo.account.more.CommonMoreActivity)
                ((com.lorrazo.account.more.CommonMoreActivity) act).onCtUrlResult("app://logout/", "1", null, null);
            return true;
        }
        return false;
    }

    private static boolean runCmdUrl(Activity act, String host) {
        if (host.equals("hidekb")) {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            View focus = act.getCurrentFocus();
            // When nothing has focus, the decor view's window token is used to hide the keyboard.
            View v = focus != null ? focus : act.getWindow().getDecorView();
            if (imm != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        }
        if (host.equals("return")) {
            act.finish();
            return true;
        }
        return false;
    }

    /** "res://<type>/<name>" → the app's resource id (0 when absent). */
    public static int getAndroidResourceIdOfURL(String resUrl) {
        if (resUrl == null || !resUrl.startsWith("res://"))
            return 0;
        String rest = resUrl.substring(6);
        int q = rest.indexOf('?');
        if (q >= 0)
            rest = rest.substring(0, q);
        int slash = rest.indexOf('/');
        if (slash < 0)
            return 0;
        String type = rest.substring(0, slash);
        String name = rest.substring(slash + 1);
        if (name.endsWith("/"))
            name = name.substring(0, name.length() - 1);
        Context ctx = UserApp.getInstance();
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    /** The string resource called name, or null when there is none. */
    public static String getAndroidResourceString(Context ctx, String name) {
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        // getIdentifier returns 0 when the package has no string of that name.
        if (id == 0)
            return null;
        return ctx.getString(id);
    }
}
