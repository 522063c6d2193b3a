package com.lorrazo.account;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the change-password screen, built from layout account_change_password: named views
 * middle_title, oldpassword, password, password2 and a button tagged cmd://doChangePwd/.
 */
public class ChangePasswordActivity extends Activity {
    /** cvId of the user view that changes the password. */
    protected int changePasswordCvId = 113580;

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

    /**
     * Checks the fields and posts u_oldpassword, u_password1, u_password2 and u_jrId to the
     * user view. On success the login is reset and the login screen opens.
     */
    protected void doChangePassword() {
        String oldPass = CtActEnvHelper.getCtViewValue(this, "oldpassword");
        String pass1 = CtActEnvHelper.getCtViewValue(this, "password");
        String pass2 = CtActEnvHelper.getCtViewValue(this, "password2");
        if (TextUtils.isEmpty(oldPass)) {
            showMessage("请输入原密码");
            return;
        }
        if (TextUtils.isEmpty(pass1)) {
            showMessage("请输入新密码!");
            return;
        }
        if (pass1.length() < 6) {
            showMessage("密码不能少于6个字符!");
            return;
        }
        if (pass1.length() > 12) {
            showMessage("密码不能多于12个字符!");
            return;
        }
        if (TextUtils.isEmpty(pass2)) {
            showMessage("请输入确认密码!");
            return;
        }
        if (!pass1.equals(pass2)) {
            showMessage("两次输入的新密码不一致!");
            return;
        }
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("u_oldpassword", oldPass);
        postParams.put("u_password1", pass1);
        postParams.put("u_password2", pass2);
        postParams.put("u_jrId", StringCodec.toIdStr(UserApp.getInstance().getUserInfo().get("JRID")));
        String url = UserApp.getServerUrl() + "ct/utf8cv.nx?isWM=1&cvId=" + changePasswordCvId + "&itemId=0";
        AccountRequests.load(this, url, postParams, new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                String res = StringCodec.toStr(loader.dataMap.get("userupdate_res"));
                if ("密码修改成功！".equals(res)) {
                    UserApp.showToast("密码修改成功");
                    UserApp.getInstance().getUserInfo().put("PASSWORD", "");
                    UserApp.getInstance().resetLogin();
                    UserApp.openUrl(ChangePasswordActivity.this, "app://login/");
                    finish();
                } else {
                    String err = AccountRequests.failureMessage(loader);
                    if (res.length() == 0)
                        res = err != null ? err : "密码修改失败！";
                    showMessage(res);
                }
            }

            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataError(String errMsg) {
                showMessage(errMsg);
            }

            @Override
            public void onDataCanceled() {
                showMessage("操作中止");
            }
        });
    }
}
