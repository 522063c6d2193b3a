package com.lorrazo.account;

import android.app.Activity;
import android.view.View;

import com.lorrazo.ba.auth.LoginService;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;

/**
 * Base of the login screen. The subclass sets the layout; it holds the named fields
 * account_name and account_password and a button tagged cmd://doLogin/.
 */
public class LoginActivity extends Activity {
    /** The app's login screen: app://login/ opens this class (the app points it at its subclass). */
    public static Class<?> activityClass = LoginActivity.class;

    /** True while an external login (WeChat) runs outside the app. */
    protected boolean externalAuthRunning = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to this screen means the external login is no longer running.
        externalAuthRunning = false;
    }

    /**
     * Default URL handling of the login screen's tagged views. Returns false for URLs it does
     * not handle, which AppUrlManager then runs.
     */
    public boolean handleUrlExec(Activity act, View view, String url) {
        if (url.startsWith("cmd://doLogin/")) {
            doLogin();
            return true;
        }
        return false;
    }

    /**
     * Fills the account fields (intent username, else the last user name; intent password) and
     * builds the tag UI with handleUrlExec as its URL handler.
     */
    protected void initAccountFields() {
        String accountName = getIntent().getStringExtra("username");
        if (accountName == null || accountName.length() == 0)
            accountName = UserApp.getInstance().getPrefValue("lastUserName", "");
        String password = getIntent().getStringExtra("password");
        getIntent().putExtra("account_name", accountName);
        if (password != null)
            getIntent().putExtra("account_password", password);
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity activity, View view, String url) {
                return handleUrlExec(activity, view, url);
            }
        });
    }

    /** Checks the two fields and logs in through LoginService. */
    protected void doLogin() {
        String accountName = CtActEnvHelper.getCtViewValue(this, "account_name");
        String password = CtActEnvHelper.getCtViewValue(this, "account_password");
        if (accountName == null || accountName.length() == 0) {
            UserApp.showHint(this, "请输入用户名或手机号");
            return;
        }
        if (password == null || password.length() == 0) {
            UserApp.showHint(this, "请输入密码");
            return;
        }
        AppUrlManager.gotoURL(this, null, "cmd://hidekb/");
        LoginService.login(this, accountName, password, "", true, new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                onLoginSuccess();
            }

            @Override
            public void onDataCanceled() {
                onLoginCanceled();
            }

            @Override
            public void onDataError(String errMsg) {
                onLoginFailed(errMsg);
            }
        });
    }

    protected void onLoginCanceled() {
        UserApp.showToast("操作被中止");
    }

    protected void onLoginFailed(String errMsg) {
        UserApp.showAlert(this, "登录失败", errMsg);
    }

    /** Opens the intent's returnurl, if any, and closes the screen with RESULT_OK. */
    protected void onLoginSuccess() {
        UserApp.showHint(this, "登录成功");
        String returnUrl = getIntent().getStringExtra("returnurl");
        if (returnUrl != null && returnUrl.length() > 0)
            AppUrlManager.gotoURL(this, null, returnUrl);
        setResult(RESULT_OK);
        finish();
    }
}
