package com.lorrazo.account;

import android.app.Activity;
import android.view.View;

/**
 * Base of the login screen. The app points activityClass at its subclass, which builds the
 * screen and implements the login steps below.
 */
public abstract class LoginActivity extends Activity {
    /** The app's login screen: app://login/ opens this class. */
    public static Class<?> activityClass;

    /** True while an external login (WeChat) runs outside the app. */
    protected boolean externalAuthRunning = false;

    /** URL handling of the screen's tagged views; false lets AppUrlManager run the URL. */
    public abstract boolean handleUrlExec(Activity act, View view, String url);

    /** Fills the account fields and builds the tag UI. */
    protected abstract void initAccountFields();

    /** Checks the fields and logs in. */
    protected abstract void doLogin();

    protected abstract void onLoginCanceled();

    protected abstract void onLoginFailed(String errMsg);

    protected abstract void onLoginSuccess();
}
