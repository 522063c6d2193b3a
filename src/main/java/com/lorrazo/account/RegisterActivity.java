package com.lorrazo.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.ct.UrlUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;

import java.util.Map;

/**
 * Base of the register screen: phone + SMS verify code + password.
 * Named views: phone, yzm (the verify code), password. Commands: cmd://sendCode/,
 * cmd://finishReg/. The SMS code is asked from the cell view regCvId, the account is
 * created in the cell view loginCv.
 */
public abstract class RegisterActivity extends Activity {
    /** The app's register screen: app://register/ opens this class (the app points it at its subclass). */
    public static Class<?> activityClass;

    /** cvId of the register view (sends the SMS code). */
    protected int regCvId;
    /** cvId of the login-account view (creates the account). */
    protected int loginCv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity activity, View view, String url) {
                return execCtUrl(activity, view, url);
            }
        });
    }

    /** Sets the screen's layout; the tag UI is built after it. */
    protected abstract void initView();

    /** Handles the screen's commands; false lets AppUrlManager run the URL. */
    public boolean execCtUrl(Activity activity, View eventView, String ctUrl) {
        if (ctUrl.startsWith("cmd://sendCode/")) {
            AppUrlManager.gotoURL(activity, eventView, "cmd://hidekb/");
            sendVerifyCode();
            return true;
        }
        if (ctUrl.startsWith("cmd://finishReg/")) {
            AppUrlManager.gotoURL(activity, eventView, "cmd://hidekb/");
            doRegister();
            return true;
        }
        return false;
    }

    protected void showMessage(String msg) {
        UserApp.showToast(msg);
    }

    /** True when the verify-code field holds text. */
    protected boolean hasVerifyCode() {
        String code = CtActEnvHelper.getCtViewValue(this, "yzm");
        return code != null && code.trim().length() > 0;
    }

    /**
     * Checks the phone number (present, 11 digits starting with 1) and, once entered, the
     * password length (6 to 12). Shows the first failure.
     */
    protected boolean checkInput() {
        String phone = CtActEnvHelper.getCtViewValue(this, "phone");
        if (phone == null || phone.trim().length() == 0) {
            showMessage("请输入手机号");
            return false;
        }
        if (!phone.matches("1\\d{10}")) {
            showMessage("请输入正确的手机号");
            return false;
        }
        String pass = CtActEnvHelper.getCtViewValue(this, "password");
        if (pass != null && pass.length() > 0) {
            if (pass.length() < 6) {
                showMessage("密码不能少于6个字符!");
                return false;
            }
            if (pass.length() > 12) {
                showMessage("密码不能多于12个字符!");
                return false;
            }
        }
        return true;
    }

    /** SMS request: cell view regCvId with the phone and the app type. */
    protected abstract String getSendCodeUrl();

    /** Register request: cell view loginCv with the phone, the verify code and the password. */
    protected String getRegisterUrl() {
        String phone = CtActEnvHelper.getCtViewValue(this, "phone");
        String code = CtActEnvHelper.getCtViewValue(this, "yzm");
        String pass = CtActEnvHelper.getCtViewValue(this, "password");
        return UserApp.getCvDataUrl()
                + "&cvId=" + loginCv
                + "&itemId=1"
                + "&addparam=P_PHONENUM:" + UrlUtil.urlEncode(phone)
                + "&addparam=P_VERCODE:" + UrlUtil.urlEncode(code == null ? "" : code.trim())
                + "&addparam=P_PASSWORD:" + UrlUtil.urlEncode(pass)
                + "&addparam=P_APPTYPE:" + UrlUtil.urlEncode(UserApp.getAppType())
                + "&addparam_P_LANG=ZHCN";
    }

    protected abstract void sendVerifyCode();

    /** Shows the server's message about the sent code. */
    protected abstract void showCodeResult(Map<String, Object> dataMap);

    protected abstract void doRegister();

    /** Returns the new account to the caller (username, password, returnurl) and closes. */
    protected abstract void onRegisterSuccess(String user, String pass);
}
