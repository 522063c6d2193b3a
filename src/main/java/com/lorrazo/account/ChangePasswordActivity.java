package com.lorrazo.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;


/**
 * Base of the change-password screen, built from layout account_change_password: named views
 * middle_title, oldpassword, password, password2 and a button tagged cmd://doChangePwd/.
 */
public abstract class ChangePasswordActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppUrlManager.getAndroidResourceIdOfURL("res://layout/account_change_password"));
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity activity, View view, String url) {
                if (url.startsWith("cmd://doChangePwd/")) {
                    AppUrlManager.gotoURL(activity, view, "cmd://hidekb/");
                    doChangePassword();
                    return true;
                }
                return false;
            }
        });
    }

    protected void showMessage(String msg) {
        UserApp.showToast(msg);
    }

    /** Checks the fields and posts the change; the subclass holds the request. */
    protected abstract void doChangePassword();
}
