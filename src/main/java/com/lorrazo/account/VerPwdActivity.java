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
 * Base of the password recovery screen ("找回密码"): phone + SMS verify code + new password.
 * Named views: phone, yzm (the verify code), password, optionally password2 (confirmation).
 * Commands: cmd://sendCode/, cmd://resetPwd/. The SMS code is asked from the cell view
 * sendRequestCode, the new password is set through the cell view verifyRequestCode.
 */
public abstract class VerPwdActivity extends Activity {
    /** cvId of the view that sends the SMS code. */
    protected int sendRequestCode;
    /** cvId of the view that checks the code and sets the new password. */
    protected int verifyRequestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity activity, View view, String url) {
                return execCtUrl(activity, view, url);
            }
        });
    }

    /** Sets the screen's layout; the tag UI is built after it. */
    protected abstract void initViews();

    /** Handles the screen's commands; false lets AppUrlManager run the URL. */
    public boolean execCtUrl(Activity activity, View eventView, String ctUrl) {
        if (ctUrl.startsWith("cmd://sendCode/")) {
            AppUrlManager.gotoURL(activity, eventView, "cmd://hidekb/");
            sendVerifyCode();
            return true;
        }
        if (ctUrl.startsWith("cmd://resetPwd/")) {
            AppUrlManager.gotoURL(activity, eventView, "cmd://hidekb/");
            submitNewPassword();
            return true;
        }
        return false;
    }

    protected void showMessage(String msg) {
        UserApp.showToast(msg);
    }

    /** Checks the phone number: present, 11 digits starting with 1. */
    private boolean checkPhoneInput() {
        String phone = CtActEnvHelper.getCtViewValue(this, "phone");
        if (phone == null || phone.trim().length() == 0) {
            showMessage("请输入手机号");
            return false;
        }
        if (!phone.matches("1\\d{10}")) {
            showMessage("请输入正确的手机号");
            return false;
        }
        return true;
    }

    /**
     * Checks the new password: present, 6 to 12 characters, equal to the confirmation when the
     * screen has one.
     */
    protected boolean checkPasswordInput() {
        String pass = CtActEnvHelper.getCtViewValue(this, "password");
        if (pass == null || pass.length() == 0) {
            showMessage("请输入密码");
            return false;
        }
        if (pass.length() < 6) {
            showMessage("密码不能少于6个字符!");
            return false;
        }
        if (pass.length() > 12) {
            showMessage("密码不能多于12个字符!");
            return false;
        }
        String pass2 = CtActEnvHelper.getCtViewValue(this, "password2");
        if (pass2 != null && !pass.equals(pass2)) {
            showMessage("两次输入的新密码不一致!");
            return false;
        }
        return true;
    }

    /** Checks the phone number and that a verify code was entered. */
    protected boolean checkVerifyCodeInput() {
        if (!checkPhoneInput())
            return false;
        String code = CtActEnvHelper.getCtViewValue(this, "yzm");
        if (code == null || code.trim().length() == 0) {
            showMessage("请输入验证码");
            return false;
        }
        return true;
    }

    /** SMS request: cell view sendRequestCode with the phone and the app type. */
    protected String getSendCodeUrl() {
        String phone = CtActEnvHelper.getCtViewValue(this, "phone");
        return UserApp.getCvDataUrl()
                + "&cvId=" + sendRequestCode
                + "&itemId=1"
                + "&addparam=P_PHONENUM:" + UrlUtil.urlEncode(phone)
                + "&addparam=P_APPTYPE:" + UrlUtil.urlEncode(UserApp.getAppType())
                + "&addparam_P_LANG=ZHCN";
    }

    /** Reset request: cell view verifyRequestCode with the phone, the verify code and the new password. */
    protected String getResetPasswordUrl() {
        String phone = CtActEnvHelper.getCtViewValue(this, "phone");
        String code = CtActEnvHelper.getCtViewValue(this, "yzm");
        String pass = CtActEnvHelper.getCtViewValue(this, "password");
        return UserApp.getCvDataUrl()
                + "&cvId=" + verifyRequestCode
                + "&itemId=1"
                + "&addparam=P_PHONENUM:" + UrlUtil.urlEncode(phone)
                + "&addparam=P_VERCODE:" + UrlUtil.urlEncode(code == null ? "" : code.trim())
                + "&addparam=P_PASSWORD:" + UrlUtil.urlEncode(pass)
                + "&addparam=P_APPTYPE:" + UrlUtil.urlEncode(UserApp.getAppType())
                + "&addparam_P_LANG=ZHCN";
    }

    protected abstract void sendVerifyCode();

    /** Shows the server's message about the sent code. */
    protected abstract void handlePopupMessage(Map<String, Object> m);

    protected abstract void submitNewPassword();

    /** Returns the account and its new password to the caller (username, password, returnurl) and closes. */
    protected abstract void returnCredentials(String phone, String pwd);
}
