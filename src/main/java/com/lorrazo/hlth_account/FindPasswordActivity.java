/*
 * Password-reset screen built on VerPwdActivity, which supplies the sendVerifyCode,
 * submitNewPassword and returnCredentials hooks overridden here. Typing a phone number enables the
 * send button. A successful send-code reply sets counting and starts a countdown driven by
 * countdownHandler, one tick per second, and the text watcher leaves the button alone while it
 * runs. Both requests go through a CtUrlDataLoader with a callback object. A successful reset
 * hands the phone and password captured before the request back to the caller as the activity
 * result, together with any returnurl extra.
 */
package com.lorrazo.hlth_account;

import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.account.VerPwdActivity;
import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.Map;

/**
 * 找回密码
 */
public class FindPasswordActivity extends VerPwdActivity {

    /**
     * cvIds of the send-code and reset-password requests; initViews copies them into the
     * inherited fields.
     */
    public static int sendCodeCvId = 113060;
    public static int resetPasswordCvId = 113070;

    //手机号
    private EditText phoneEdit;
    private String phoneNumber;

    //密码
    private EditText passwordEdit;
    //切换密码显示
    private ImageView showPassIcon;
    //获取验证码
    private TextView sendCodeButton;
    /**
     * Seconds left in the countdown. Each tick lowers it by one, and it is put back to 60 when it
     * reaches zero.
     */
    private int countdownSeconds = 60;
    /**
     * Set by a successful send-code reply and cleared by the last countdown tick. While it is
     * true, phone edits do not change the button.
     */
    private boolean counting;
    /**
     * Created on the thread that builds the activity, so countdown ticks run there and can update
     * the button.
     */
    private final Handler countdownHandler = new Handler();

    @Override
    protected void initViews() {
        setContentView(R.layout.act_find_password);
        sendRequestCode = sendCodeCvId;
        verifyRequestCode = resetPasswordCvId;
        passwordEdit = (EditText) findViewById(R.id.password);
        showPassIcon = (ImageView) findViewById(R.id.showpass);
        sendCodeButton = (TextView) findViewById(R.id.sendyzm);
        // The button starts gray and unclickable because the phone field starts empty. The text
        // watcher below turns it on.
        sendCodeButton.setBackgroundResource(R.drawable.btn_bg_gray);
        sendCodeButton.setTextColor(getResources().getColor(R.color.lr_grayD2));
        sendCodeButton.setClickable(false);
        sendCodeButton.setText("获取验证码");
        phoneEdit = (EditText) findViewById(R.id.phone);
        CtActEnvHelper.setViewValue(this, "middle_title", "找回密码");
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Outside the countdown every edit re-checks the field, so clearing it disables
                // the button again.
                phoneNumber = phoneEdit.getText().toString();
                // During a countdown the button belongs to startCountdown, so only phoneNumber is
                // updated here.
                if (counting) return;
                if (!TextUtils.isEmpty(phoneNumber)) {
                    sendCodeButton.setBackgroundResource(R.drawable.btn_bg_solid_green);
                    sendCodeButton.setTextColor(getResources().getColor(R.color.white));
                    sendCodeButton.setText("发送验证码");
                    sendCodeButton.setClickable(true);
                } else {
                    sendCodeButton.setBackgroundResource(R.drawable.btn_bg_gray);
                    sendCodeButton.setTextColor(getResources().getColor(R.color.lr_grayD2));
                    sendCodeButton.setClickable(false);
                    sendCodeButton.setText("获取验证码");
                }
            }
        });
        showPassIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon's selected state records whether the password is currently shown as
                // plain text.
                if (v.isSelected()) {
                    v.setSelected(false);
                    //隐藏密码
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    v.setSelected(true);
                    //显示密码
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                passwordEdit.invalidate();
                // Keeps the cursor at the end of the text after the transformation is swapped.
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });
    }

    //发送验证码
    @Override
    protected void sendVerifyCode() {
        CtUrlDataLoader urlDataLoader = new CtUrlDataLoader();
        urlDataLoader.init(this, 1);
        urlDataLoader.showProgress = true;
        // The phone is read through the view-value helper under the key "phone", not from
        // phoneNumber. Null, empty or spaces-only input stops here before any request is sent.
        String phone = CtActEnvHelper.getCtViewValue(this, "phone");
        if (phone == null || phone.trim().length() == 0) {
            showMessage("请输入手机号");
            return;
        }
        urlDataLoader.custDataUrl = getSendCodeUrl();
        urlDataLoader.needVerifyCode = true;
        urlDataLoader.cacheExpireTm = 0;
        urlDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader dLoader) {
                // Only a non-null data map counts as sent. Otherwise the button keeps its state
                // and stays clickable.
                if (dLoader.getCurrentDataMap() != null) {
                    sendCodeButton.setBackgroundResource(R.drawable.yanzhengma2);
                    sendCodeButton.setClickable(false);
                    // counting must be true before the first tick so that phone edits cannot
                    // re-enable the button during the countdown.
                    counting = true;
                    startCountdown();
                    //弹窗显示提示性内容
                    handlePopupMessage(dLoader.getCurrentDataMap());
                }
            }

            @Override
            public void onDataCanceled() {
                showMessage("操作中止");
            }

            @Override
            public void onDataError(String errMsg) {
                showMessage(errMsg);
            }
        });
        urlDataLoader.loadData();
    }


    //处理提示信息弹窗
    @Override
    protected void handlePopupMessage(Map<String,Object> m) {
        // Only a non-empty CTMESSAGE_POPUP value is used. It is shown as a message and also
        // written into the yzm_msg view, and a missing key does nothing.
        String msg = (String) m.get("CTMESSAGE_POPUP");
        if(msg!=null && msg.length()>0){
            showMessage(msg);
            CtActEnvHelper.setViewValue(FindPasswordActivity.this,"yzm_msg",msg);
        }
    }

    @Override
    protected void onDestroy() {
        // A countdown still running must not touch this screen after it is gone.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //按钮计时
    private void startCountdown() {
        // Each call schedules a single tick one second later, and that tick calls startCountdown
        // again while countdownSeconds stays above zero. The post-decrement shows the value before
        // subtracting, so starting from 60 the button reads 60, 59 and so on. The tick that shows
        // 1 leaves countdownSeconds at 0, so that same tick replaces the label with the plain
        // resend text, restores 60, clears counting and makes the button clickable, about 60
        // seconds after the reply.
        countdownHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCodeButton.setText("重新发送(" + countdownSeconds-- + ")");
                if (countdownSeconds > 0) {
                    startCountdown();
                } else {
                    sendCodeButton.setBackgroundResource(R.drawable.yanzhengma1);
                    sendCodeButton.setText("重新发送");
                    countdownSeconds = 60;
                    counting = false;
                    sendCodeButton.setClickable(true);
                }
            }
        }, 1000);
    }


    @Override
    protected void submitNewPassword() {
        final CtUrlDataLoader urlDataLoader = new CtUrlDataLoader();
        urlDataLoader.init(this, 1);
        urlDataLoader.showProgress = true;
        // The inherited password and code checks run first, and either one returning false stops
        // the submit.
        if (!checkPasswordInput()) return;
        if (!checkVerifyCodeInput()) return;
        // Final so the callback below can capture them. These are the values handed back on
        // success.
        final String phone = CtActEnvHelper.getCtViewValue(this, "phone");
        final String pwd = CtActEnvHelper.getCtViewValue(this, "password");
        if (pwd == null || pwd.length() == 0) {
            showMessage("请输入密码");
            return;
        }
        urlDataLoader.custDataUrl = getResetPasswordUrl();
        urlDataLoader.needVerifyCode = true;
        urlDataLoader.cacheExpireTm = 0;
        urlDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader dLoader) {
                // A refused reply goes to onDataError. Hands back the phone and password captured
                // before the request, not values re-read after it completes.
                if (dLoader.resultCode.length() > 0 && !"0".equals(dLoader.resultCode)) {
                    // Any non-empty resultCode other than "0" is a refusal. An empty resultCode is
                    // treated as success.
                    onDataError(StringCodec.toStr(dLoader.dataMap.get("errorMsg")));
                    return;
                }
                returnCredentials(phone, pwd);
            }

            @Override
            public void onDataCanceled() {
                showMessage("操作中止");
            }

            @Override
            public void onDataError(String errMsg) {
                showMessage(errMsg);
            }
        });
        urlDataLoader.loadData();
    }

    @Override
    protected void returnCredentials(String phone, String pwd) {
        showMessage("操作执行成功，请重新登录");
        // A missing returnurl is passed on as an empty string, so the caller always receives that
        // extra.
        String returnUrl = getIntent().getStringExtra("returnurl");
        if (returnUrl == null) returnUrl = "";
        Intent intent = new Intent();
        // These extra names match the ones HlthLoginActivity.onActivityResult reads for its 10001
        // request.
        intent.putExtra("username", phone);
        intent.putExtra("password", pwd);
        intent.putExtra("returnurl", returnUrl);
        setResult(RESULT_OK, intent);
        finish();

    }
}
