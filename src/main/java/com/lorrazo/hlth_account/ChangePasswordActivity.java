/*
 * Overrides the base password-change flow with health-specific checks and a server call.
 * doChangePassword validates the old, new and confirm fields and posts them with the current JRID.
 * handleChangeResult then reads userupdate_res from the reply. On an exact success text, it clears
 * the stored password, resets login, opens the login screen and finishes. Any other non-empty text
 * is shown to the user. getInputToken returns null here, and that token is what the soft-keyboard
 * hide call receives.
 */
package com.lorrazo.hlth_account;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordActivity extends com.lorrazo.account.ChangePasswordActivity {
    /**
     * Used only for loader.init. The request URL below repeats the same number literally, so
     * changing this field does not change the URL.
     */
    private int changePwdCvId = 113580;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CtActEnvHelper.setViewValue(this,"middle_title","修改密码");
    }

    @Override
	protected void doChangePassword() {
        // The loader is created and initialised before validation, so a failed check returns with
        // it unused.
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.init(this, changePwdCvId);
        dataLoader.showProgress = true;
        String oldpasswd = CtActEnvHelper.getCtViewValue(this, "oldpassword");
        String passwd1 = CtActEnvHelper.getCtViewValue(this, "password");
        String passwd2 = CtActEnvHelper.getCtViewValue(this, "password2");
        Map<String,Object> postParams = new HashMap<String,Object>();
        if(TextUtils.isEmpty(oldpasswd)){
            showMessage("请输入原密码");
            return;
        }
        if(TextUtils.isEmpty(passwd1)){
            showMessage("请输入新密码!");
            return;
        }
        // Accepted lengths are 6 to 12 inclusive: 5 characters is rejected, while 6 and 12 pass.
        if(passwd1.length()<6){
            showMessage("密码不能少于6个字符!");
            return;
        }
        if(passwd1.length()>12){
            showMessage("密码不能多于12个字符!");
            return;
        }
        if(TextUtils.isEmpty(passwd2)){
            showMessage("请输入确认密码!");
            return;
        }
        // Confirmation is compared only after the new password has passed the length checks.
        if(!passwd1.equals(passwd2)){
            showMessage("两次输入的新密码不一致!");
            return;
        }
        postParams.put("u_oldpassword",oldpasswd);
        postParams.put("u_password1",passwd1);
        postParams.put("u_password2", passwd2);
        // The current user's JRID from the shared user info identifies whose password changes.
        postParams.put("u_jrId", StringCodec.toIdStr(UserApp.getInstance().getUserInfo().get("JRID")));
        dataLoader.custDataUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?isWM=1&cvId=113580&itemId=0";
        dataLoader.postParams = postParams;
        dataLoader.cacheExpireTm=0;
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctDataLoaded) {
                if (ctDataLoaded.getCurrentDataMap() != null) {
                    handleChangeResult(ctDataLoaded);
                    //关闭软键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getInputToken(), 0);
                }
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String errMsg) {
                // Every data error is reported as a wrong old password, whatever the server
                // message was.
                showMessage("原密码不正确！");
            }

            @Override
            public void onDataCanceled() {
                showMessage("操作中止");
            }
        });

        dataLoader.loadData();

    }
    protected IBinder getInputToken(){
        return null;
    }

    private void handleChangeResult(CtDataLoader ctDataLoaded){
        Map<String,Object> resUpdateUser = ctDataLoaded.getCurrentDataMap();
        // A missing or empty result counts as failure. Only the exact success text starts the
        // logout path, and any other text is shown as returned.
        if(resUpdateUser.get("userupdate_res") == null ||resUpdateUser.get("userupdate_res").toString().length()==0){
            showMessage("密码修改失败！");
            return;
        }else if("密码修改成功！".equals(resUpdateUser.get("userupdate_res").toString())){
            UserApp.showToast("密码修改成功");
            // The stored password is cleared and the login reset before the login screen opens, so
            // the user must sign in again with the new password.
            UserApp.getInstance().getUserInfo().put("PASSWORD", "");
            UserApp.getInstance().resetLogin();
            UserApp.openUrl(this, "app://login/");
            finish();
        }else{
            showMessage((String)resUpdateUser.get("userupdate_res"));
        }
    }
}
