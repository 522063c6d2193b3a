package com.lorrazo.hlth_account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UrlUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.HashMap;
import java.util.Map;

public class LoginBindWxActivity extends Activity {
    EditText phoneEdit;
    EditText checkCodeEdit;
    Button sendCodeButton;
    /**
     * Raw, untrimmed text of the phone field, kept current by the phone watcher and read by
     * updateRegistButton and the countdown's final tick.
     */
    String phone = "";
    /**
     * Trimmed text of the code field, kept current by its watcher; submitBind reads the field
     * again into a local of the same name instead.
     */
    String checkCode = "";
    private Button registButton;
    private String requestedPhone = ""; // 记录已发送验证码的手机号（用于校验手机号修改）
    /**
     * Decremented once per tick by startCountdown and set back to 60 when it reaches zero.
     */
    private int countdown = 60; // 倒计时秒数
    /**
     * Set when a code is requested and cleared on the countdown's last tick; while it is true the
     * phone watcher leaves the send button alone so the countdown text is not overwritten.
     */
    boolean counting;
    private final Handler countdownHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bindwx);

        // 初始化视图组件
        phoneEdit = findViewById(R.id.et_phonenumber);
        checkCodeEdit = findViewById(R.id.et_checkcode);
        sendCodeButton = findViewById(R.id.bt_checkcode);
        registButton = findViewById(R.id.bt_regist);

        // 添加手机号和验证码输入监听
        addTextWatchers();

        // View tags that carry a URL are routed to handleCtUrl; its boolean reports whether this
        // screen handled the URL.
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity activity, View view, String url) {
                return handleCtUrl(activity, view, url);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A countdown still running must not touch this screen after it is gone.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // 添加手机号和验证码输入监听
    private void addTextWatchers() {
        // 手机号输入监听
        phoneEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Not trimmed, so a leading or trailing space makes isValidPhone fail and keeps
                // the send button disabled.
                phone = phoneEdit.getText().toString();
                updateRegistButton(); // 更新注册按钮状态
                if (!counting) {
                    // 更新验证码按钮状态
                    if (TextUtils.isEmpty(phone) || !isValidPhone(phone)) {
                        sendCodeButton.setEnabled(false);
                        sendCodeButton.setBackgroundResource(R.drawable.btn_bg_gray);
                        sendCodeButton.setTextColor(getResources().getColor(R.color.lr_grayD3));
                        sendCodeButton.setText("获取验证码");
                    } else {
                        sendCodeButton.setEnabled(true);
                        sendCodeButton.setBackgroundResource(R.drawable.btn_bg_red);
                        sendCodeButton.setTextColor(getResources().getColor(R.color.lr_red));
                        sendCodeButton.setText("发送验证码");
                    }
                }
            }
        });

        // 验证码输入监听
        checkCodeEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                checkCode = checkCodeEdit.getText().toString().trim();
                updateRegistButton(); // 更新注册按钮状态
            }
        });
    }

    /**
     * Matches by prefix only, so anything after the final slash is ignored; unknown URLs return
     * false and are left to the caller.
     */
    public boolean handleCtUrl(Activity page, View curViewTag, String ctUrl) {
        boolean bMatch = true;
        if (ctUrl.startsWith("cmd://getCheckCode/")) {
            // The send button is greyed and disabled before the request goes out, and the
            // countdown starts right away without waiting for the server's reply.
            counting = true;
            sendCodeButton.setBackgroundResource(R.drawable.btn_bg_gray);
            sendCodeButton.setTextColor(getResources().getColor(R.color.lr_grayD3));
            sendCodeButton.setEnabled(false);
            requestVerifyCode(); // 发送验证码
            startCountdown();    // 开始倒计时
        } else if (ctUrl.startsWith("cmd://doBindWx/")) {
            submitBind();        // 提交绑定
        } else
            bMatch = false;
        return bMatch;
    }


    /**
     * Null or empty messages are dropped, so callers can pass server error strings without
     * checking them.
     */
    protected void showMessage(String msg) {
        if (msg != null && msg.length() > 0) UserApp.showToast(this, msg);
    }

    //发送验证码
    private void requestVerifyCode() {
        String phoneNo = CtActEnvHelper.getCtViewValue(this, "et_phonenumber");
        if (phoneNo == null || phoneNo.trim().length() == 0) {
            UserApp.showToast("请输入手机号");
            return;
        }
        // Each parameter is URL-encoded and appended with "&", which extends the query string of
        // the base data URL.
        String checkUrl = UserApp.getCvDataUrl()
                + "&cvId=10522&itemId=1&phone=" + UrlUtil.urlEncode(phoneNo)
                + "&appType=" + UrlUtil.urlEncode(UserApp.getAppType())
                + "&devId=" + UrlUtil.urlEncode(UserApp.getInstance().getDeviceIdStr())
                + "&curVer=" + UrlUtil.urlEncode(UserApp.getAppVersionName());

        // Recorded before the server answers. updateRegistButton enables submit only while the
        // typed phone equals this value, so a code sent for 13812345678 cannot be submitted after
        // the field becomes 13812345679.
        requestedPhone = phoneNo; // 记录已发送验证码的手机号
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.init(this, 1);
        dataLoader.showProgress = true;
        dataLoader.custDataUrl = checkUrl;
        dataLoader.needVerifyCode = true;
        dataLoader.cacheExpireTm = 0;
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // A non-empty errorMsg in the reply means the code was not sent; it is shown both
                // as a toast and in the tv_link_tip view.
                if (loader.getCurrentDataMap() != null) {
                    String errorMsg = (String) loader.dataMap.get("errorMsg");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        showMessage(errorMsg);
                        CtActEnvHelper.setViewValue(LoginBindWxActivity.this, "tv_link_tip", errorMsg);
                    } else {
                        showMessage("短信验证码已经发送请查收");
                    }
                }
            }

            @Override
            public void onDataError(String errorMsg) {
                showMessage(errorMsg);
            }

            @Override
            public void onDataCanceled() {
                showMessage("操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        });
        dataLoader.loadData();
    }

    //绑定微信
    private void submitBind() {
        String phoneNo = CtActEnvHelper.getCtViewValue(this, "et_phonenumber");
        if (phoneNo == null || phoneNo.trim().length() == 0) {
            UserApp.showToast("请输入手机号");
            return;
        }
        String checkCode = CtActEnvHelper.getCtViewValue(this, "et_checkcode");
        if (checkCode == null || checkCode.trim().length() == 0) {
            UserApp.showToast("请输入短信验证码");
            return;
        }
        // Swaps the submit button's background to mark the request as sent; neither callback
        // restores it.
        registButton.setBackgroundResource(R.drawable.regist_bt_02);
        // Both values must be present in the launching intent's "accountMap" extra; they are
        // passed to the server alongside the phone and code.
        Map<String, Object> accountMap = StringCodec.toMap(getIntent().getSerializableExtra("accountMap"));
        String openId = StringCodec.toStr(accountMap.get("openid"));
        String accessToken = StringCodec.toStr(accountMap.get("access_token"));
        String checkUrl = UserApp.getCvDataUrl()
                + "&cvId=10521&itemId=1&phone=" + UrlUtil.urlEncode(phoneNo)
                + "&vercode=" + UrlUtil.urlEncode(checkCode)
                + "&wxopenid=" + UrlUtil.urlEncode(openId)
                + "&wxacctoken=" + UrlUtil.urlEncode(accessToken)
                + "&appType=" + UrlUtil.urlEncode(UserApp.getAppType())
                + "&devId=" + UrlUtil.urlEncode(UserApp.getInstance().getDeviceIdStr())
                + "&curVer=" + UrlUtil.urlEncode(UserApp.getAppVersionName());

        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.init(this, 1);
        dataLoader.showProgress = true;
        dataLoader.custDataUrl = checkUrl;
        dataLoader.needVerifyCode = true;
        dataLoader.cacheExpireTm = 0;
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // A resultCode that converts to 0 means success; any other value shows the
                // server's errorMsg, or "未知错误" when that is empty, e.g. "绑定失败：未知错误".
                if (StringCodec.toInt(loader.resultCode) == 0) {
                    LoginBindWxActivity.this.onBindResult(loader.dataMap);
                } else {
                    String errorMsg = StringCodec.toStr(loader.dataMap.get("errorMsg"));
                    errorMsg = "绑定失败：" + (errorMsg == null || errorMsg.length() == 0 ? "未知错误" : errorMsg);
                    showMessage(errorMsg);
                }

            }

            @Override
            public void onDataError(String errorMsg) {
                showMessage(errorMsg);
            }

            @Override
            public void onDataCanceled() {
                showMessage("操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        });
        dataLoader.loadData();
    }

    /**
     * Combines the intent's account data with the server reply and finishes only when the result
     * has a non-empty "account"; otherwise the screen stays open with an error toast.
     */
    protected void onBindResult(Map<String, Object> dataMap) {
        Map<String, Object> accountMap = StringCodec.toMap(getIntent().getSerializableExtra("accountMap"));
        HashMap<String, Object> accountFullMap = new HashMap<String, Object>();
        accountFullMap.putAll(accountMap);
        // Applied second, so server values replace intent values under the same key, including
        // "account".
        accountFullMap.putAll(dataMap);
        String account = StringCodec.toStr(accountFullMap.get("account"));
        if (account == null || account.length() == 0) {
            showMessage("绑定失败：服务端未返回帐号信息");
            return;
        }
        showMessage("绑定成功");
        Intent retIntent = new Intent();
        retIntent.putExtra("bindResult", accountFullMap);
        // The caller receives the merged map under "bindResult"; the RESULT_OK result is set only
        // on this path.
        setResult(RESULT_OK, retIntent);
        finish();
    }

    // 简化的TextWatcher，仅需重写需要的方法
    abstract class SimpleTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

    // 验证手机号格式
    final boolean isValidPhone(String phone) {
        // Exactly 11 digits: a 1, then 3 to 8, then nine more; matches() needs the whole string,
        // so "13912345678" passes while "12912345678" and a 10-digit number fail.
        String reg = "^[1][3-8]\\d{9}";
        return phone.matches(reg);
    }

    // 检查是否所有输入都完成，更新按钮颜色
    final void updateRegistButton() {
        // All three must hold: a phone is typed, a code was requested for that same phone, and a
        // code is entered. Clearing any one disables submit again.
        if (phone.length() > 0 && requestedPhone.equals(phone) && checkCode.length() > 0) {
            registButton.setEnabled(true);
            registButton.setBackgroundResource(R.drawable.regist_bt_03);
        } else {
            registButton.setEnabled(false);
            registButton.setBackgroundResource(R.drawable.regist_bt_01);
        }
    }

    // 开始倒计时
    private void startCountdown() {
        // The Handler was created with the activity, on the UI thread. Each tick posts the next
        // one, so exactly one runnable is pending at a time; onDestroy removes it.
        countdownHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Post-decrement shows the value before lowering it: the first tick shows "60秒后重发"
                // and leaves 59, and the sixtieth shows "1秒后重发" and leaves 0, so resending reopens
                // after about 60 seconds.
                sendCodeButton.setText(countdown-- + "秒后重发");
                if (countdown > 0) {
                    startCountdown(); // 递归倒计时
                } else {
                    // The phone may have been edited during the countdown, so the button is
                    // restored only for a valid one.
                    boolean valid = isValidPhone(phone);
                    sendCodeButton.setBackgroundResource(valid ? R.drawable.btn_bg_red : R.drawable.btn_bg_gray);
                    sendCodeButton.setTextColor(getResources().getColor(valid ? R.color.lr_red : R.color.lr_grayD3));
                    sendCodeButton.setText(valid ? "发送验证码" : "获取验证码");
                    sendCodeButton.setEnabled(valid); // 恢复按钮
                    // Reset here, so the next request counts down from 60 again; clearing counting
                    // hands the send button back to the phone watcher.
                    countdown = 60; // 重置计时
                    counting = false;
                }
            }
        }, 1000); // 每秒执行一次
    }
}
