/*
 * Runs phone registration: initView applies the layout and form ids from the static fields, then
 * wires the phone watcher and the password toggle. Tag-UI commands reach execCtUrl, which sends
 * the code, moves to step2 or registers. Each request uses its own CtUrlDataLoader. A successful
 * code request sets codeSent and starts a one-second Handler countdown that later restores the
 * button. The phone watcher checks codeSent, so it leaves the button alone while the countdown
 * runs. A successful registration hands the phone number, password and return URL back through
 * setResult and closes the screen.
 */
package com.lorrazo.hlth_account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.account.RegisterActivity;
import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UrlUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.Map;

/**
 * 注册界面
 *
 */
public class HlthRegisterActivity extends RegisterActivity {

    /**
     * These static fields are read in initView, so values assigned before the screen's initView
     * runs take effect there.
     */
    public static Class<?> activityClass = RegisterActivity.class;
    public static int layoutRes = R.layout.act_register;
    public static int registerCvId = 113110;

    public static int loginCvId = 113100;

    private EditText phoneEdit;
    private String phoneNumber;
    private TextView sendCodeButton;
    private boolean codeSent;
    private ImageView showPassIcon;
    private EditText passwordEdit;
    private InputMethodManager inputMethodManager;



    /**
     * Seconds left before the send-code button can be used again; the countdown resets it to 60.
     */
    private int countdown = 60;// 剩余秒数
    /**
     * The no-argument Handler is bound to the thread that creates the activity, so the countdown
     * runs there.
     */
    private final Handler countdownHandler = new Handler();

    @Override
    protected void initView() {
        setContentView(layoutRes);
        regCvId = registerCvId;
        loginCv = loginCvId;

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);//软键盘管理类

        passwordEdit = (EditText) findViewById(R.id.password);
        showPassIcon = (ImageView) findViewById(R.id.showpass);
        sendCodeButton = (TextView) findViewById(R.id.sendyzm);
        // The button starts grey and not clickable until a phone number is typed.
        sendCodeButton.setBackgroundResource(R.drawable.btn_bg_gray);
        sendCodeButton.setTextColor(getResources().getColor(R.color.lr_grayD2));
        sendCodeButton.setClickable(false);
        sendCodeButton.setText("获取验证码");

        phoneEdit = (EditText) findViewById(R.id.phone);
        final TextView titleTextView = (TextView) findViewById(R.id.middle_title);
        titleTextView.setText("注册");

        phoneEdit.addTextChangedListener(new TextWatcher() {


            @Override
            public void afterTextChanged(Editable s) {
                phoneNumber = phoneEdit.getText().toString();

                // While a code is pending, the countdown owns the button's text and style, so the
                // watcher must not overwrite them.
                if (!codeSent) {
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
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {


            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {


            }
        });

        showPassIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon's selected state records whether the password is currently shown.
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

                //获取edittext的文字长度
                Editable passwordText = passwordEdit.getText();
                //将光标设置到输入框文字末端
                passwordEdit.setSelection(passwordText.length());
            }
        });

    }

    @Override
    public boolean execCtUrl(Activity activity, View eventView, String ctUrl) {
        boolean retv = true;
        if (ctUrl.startsWith("cmd://finishReg/")) {
            doRegister();
        } else if(ctUrl.startsWith("cmd://sendCode/")){
            // The keyboard is hidden before the request starts.
            inputMethodManager.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);
            sendVerifyCode();
        }else if (ctUrl.startsWith("cmd://next/")) {
            // The form moves on to step2 only after a code has been entered.
            if (!hasVerifyCode()) {
                showMessage("请输入验证码");
            } else {
                CtActEnvHelper.ShowOrHideViewById(this, null, "step1", 0);
                CtActEnvHelper.ShowOrHideViewById(this, null, "step2", 1);
            }
        } else {
            // Any other command goes to the superclass, and its return value is passed back
            // unchanged.
            retv = super.execCtUrl(activity, eventView, ctUrl);
        }
        return retv;
    }

    @Override
    protected String getSendCodeUrl() {
        //手机号
        String phone = CtActEnvHelper.getCtViewValue(this, "phone");
        // With regCvId 113110 the query gains "&cvId=113110&itemId=1&addparam=P_PHONENUM:"
        // followed by the URL-encoded phone, then the encoded app type.
        return UserApp.getCvDataUrl()
                + "&cvId=" + Integer.toString(regCvId)
                + "&itemId=1"
                + "&addparam=P_PHONENUM:" + UrlUtil.urlEncode(phone)
                + "&addparam=P_APPTYPE:" + UrlUtil.urlEncode(UserApp.getAppType())
                + "&addparam_P_LANG=ZHCN";
    }

    @Override
    protected void onDestroy() {
        // A countdown still running must not touch this screen after it is gone.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startCountdown() {
        countdownHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The postfix decrement shows the value before lowering it. The first tick, about
                // one second in, shows "(60)" and leaves 59. The tick that shows "(1)" drops
                // countdown to 0 and falls into the else branch in the same run, so "重新发送" appears
                // after about 60 seconds.
                sendCodeButton.setText("重新发送(" + countdown-- + ")");
                if (countdown > 0) {
                    startCountdown();
                } else {
                    sendCodeButton.setBackgroundResource(R.drawable.yanzhengma1);
                    sendCodeButton.setText("重新发送");
                    // Resetting to 60 and clearing codeSent lets the next request count down in
                    // full and lets the watcher restyle the button again.
                    countdown = 60;
                    codeSent = false;
                    sendCodeButton.setClickable(true);
                }
            }
        }, 1000);
    }

    @Override
    protected void doRegister() {
        final CtUrlDataLoader ctDataLoader = new CtUrlDataLoader();
        ctDataLoader.init(this, 1);
        ctDataLoader.showProgress = true;
        // A request is sent only when both checks pass; otherwise the method does nothing further.
        if (checkInput() && hasVerifyCode()) {
            final String user = CtActEnvHelper.getCtViewValue(this, "phone");
            final String pass = CtActEnvHelper.getCtViewValue(this, "password"); //注册密码
            // An empty password is rejected before any request is made.
            if (pass==null || pass.length()==0) {
                showMessage("请输入密码");
                return;
            }
            ctDataLoader.custDataUrl = getRegisterUrl();
            ctDataLoader.needVerifyCode = true;
            ctDataLoader.cacheExpireTm = 0;
            ctDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
                @Override
                public void onDataLoaded(CtDataLoader loader) {
                    // A refused reply goes to onDataError. The phone and password captured above
                    // are passed on to onRegisterSuccess.
                    if (loader.resultCode.length() > 0 && !"0".equals(loader.resultCode)) {
                        onDataError(StringCodec.toStr(loader.dataMap.get("errorMsg")));
                        return;
                    }
                    onRegisterSuccess(user, pass);
                }

                @Override
                public void onDataError(String errorMessage) {
                    showMessage(errorMessage);
                }

                @Override
                public void afterFetchData() {
                }

                @Override
                public void onDataCanceled() {
                    // A cancelled request only shows a message, and the form stays as it was.
                    showMessage("操作中止");
                }
            });
            ctDataLoader.loadData();
        }
    }

    @Override
    protected void sendVerifyCode() {
        final CtUrlDataLoader ctDataLoader = new CtUrlDataLoader();
        ctDataLoader.init(this, 1);
        ctDataLoader.showProgress = true;
        if (checkInput()) {
            String phoneNo = CtActEnvHelper.getCtViewValue(this, "phone");
            if (phoneNo == null || phoneNo.trim().length() == 0) {
                showMessage("请输入手机号");
                return;
            }
            ctDataLoader.custDataUrl = getSendCodeUrl();
            ctDataLoader.needVerifyCode = true;
            ctDataLoader.cacheExpireTm = 0;
            ctDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
                @Override
                public void onDataLoaded(CtDataLoader loader) { //请求发送成功
                    // A reply without a current data map changes nothing, so the button stays
                    // usable.
                    if (loader.getCurrentDataMap() != null) {
                        sendCodeButton.setBackgroundResource(R.drawable.yanzhengma2);
                        sendCodeButton.setClickable(false);
                        // codeSent is set before the countdown starts, so typing during the
                        // countdown no longer resets the button.
                        codeSent = true;
                        startCountdown();

                        showCodeResult(loader.getCurrentDataMap());
                    }
                }

                @Override
                public void onDataError(String errorMessage) {
                    showMessage(errorMessage);
                }

                @Override
                public void afterFetchData() {
                }

                @Override
                public void onDataCanceled() {
                    showMessage("操作中止");
                }
            });
            ctDataLoader.loadData();
        }
    }

    @Override
    protected void showCodeResult(Map<String, Object> dataMap) {
        // A non-empty popup message is both toasted and written into the yzm_msg view; an absent
        // or empty one is ignored.
        String msg = (String) dataMap.get("CTMESSAGE_POPUP");
        if (msg != null && msg.length() > 0) {
            showMessage(msg);
            CtActEnvHelper.setViewValue(this, "yzm_msg", msg);
        }
    }

    @Override
    protected void onRegisterSuccess(String user, String pass) {
        // 注册成功，进行登录
        showMessage("操作执行成功，请重新登录");

        String returnUrl = getIntent().getStringExtra("returnurl");
        // A missing return URL is passed on as an empty string, so the caller always receives the
        // extra.
        if (returnUrl == null) returnUrl = "";

        Intent data = new Intent();
        data.putExtra("username", user);
        data.putExtra("password", pass);
        data.putExtra("returnurl", returnUrl);
        // The caller gets the registered phone and password in the result intent, and this screen
        // closes.
        setResult(RESULT_OK, data);
        finish();
    }
}
