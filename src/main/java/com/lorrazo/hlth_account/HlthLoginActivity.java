/*
 * Login screen for account-and-password and WeChat sign-in. initAccountFields fills the fields
 * from intent extras, the stored last user name, or the logged-in user's stored password, then
 * routes view URLs to handleUrlExec for login, WeChat and register commands. A WeChat login sends
 * an auth request and sets waitingWxLogin. The next onResume reads the code from app data and
 * exchanges it on the server, then either logs in with a ctwx_ key built from the openid or opens
 * a bind screen whose result does the same. doLogin passes the fields and that key to
 * LoginService, and success runs the after-login helper and opens any returnurl.
 */
package com.lorrazo.hlth_account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorrazo.account.LoginActivity;
import com.lorrazo.account.RegisterActivity;
import com.lorrazo.ba.auth.LoginService;
import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.LoginHelper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class HlthLoginActivity extends LoginActivity {
    public static Class<?> loginActivityClass = HlthLoginActivity.class;

    /**
     * Sent to LoginService in place of a password check. It is set to "ctwx_" plus the openid for
     * WeChat logins and emptied after each login call.
     */
    private String pendingAccountKey;

    //账户名称
    private EditText accountNameEdit;
    //清除按钮
    private ImageView accountClearIcon;
    private ImageView passwordClearIcon;

    //密码
    private EditText passwordEdit;
    //切换密码显示
    private ImageView showPassIcon;

    private IWXAPI wxApi;
    /**
     * Set when the WeChat request goes out. The next onResume clears it and looks for the returned
     * code.
     */
    private boolean waitingWxLogin = false;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.act_login);
        findViews();
        bindListeners();
        initAccountFields();
        // A long press on the header opens the switchServerAddr URL.
        findViewById(R.id.header).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                UserApp.openUrl(HlthLoginActivity.this, "act://switchServerAddr/");
                return true;
            }
        });
    }

    //绑定事件
    private void bindListeners() {
        //密码显示、隐藏
        showPassIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon's selected state records whether the password is currently shown in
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
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });

        accountNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is visible only while the field has text.
                String accountName = accountNameEdit.getText().toString();
                if (!TextUtils.isEmpty(accountName)) {
                    accountClearIcon.setVisibility(View.VISIBLE);
                } else {
                    accountClearIcon.setVisibility(View.GONE);
                }
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String password = passwordEdit.getText().toString();
                if (!TextUtils.isEmpty(password)) {
                    passwordClearIcon.setVisibility(View.VISIBLE);
                } else {
                    passwordClearIcon.setVisibility(View.GONE);
                }
            }
        });

        //清除账号
        accountClearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText fires the text watcher, which hides the icon as well, so both steps
                // leave it hidden.
                accountNameEdit.setText("");
                accountClearIcon.setVisibility(View.GONE);
            }
        });

        //清除密码
        passwordClearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordEdit.setText("");
                passwordClearIcon.setVisibility(View.GONE);
            }
        });
    }

    //查找控件
    private void findViews() {
        accountNameEdit = (EditText) findViewById(R.id.account_name);
        passwordEdit = (EditText) findViewById(R.id.account_password);
        showPassIcon = (ImageView) findViewById(R.id.showpass);

        accountClearIcon = (ImageView) findViewById(R.id.iv_name_clear);
        passwordClearIcon = (ImageView) findViewById(R.id.iv_pass_clear);
    }


    @Override
    public boolean handleUrlExec(Activity act, View view, String url) {
        boolean handled = false;
        // Matching is by prefix, so anything after the prefix is allowed. A URL that matches none
        // of the three returns false.
        if (url.startsWith("cmd://doLogin/")) {
            handled = true;
            doLogin();
        } else if (url.startsWith("cmd://to_wxlogin/")) {
            handled = true;
            startWxLogin();
        } else if (url.startsWith("app://register/")) {
            handled = true;
            Intent intent = new Intent();
            Bundle data = new Bundle();
            // Each URL parameter becomes a string extra for the register screen, and a null value
            // becomes an empty string.
            Map<String, Object> m = com.lorrazo.ba.ct.UrlUtil.parseUrlParams(url);
            for (Map.Entry<String, Object> e : m.entrySet())
                data.putString(e.getKey(), e.getValue() == null ? "" : e.getValue().toString());
            intent.putExtras(data);
            intent.setClass(this, RegisterActivity.activityClass);
            // onActivityResult uses 10001 to fill the fields with the returned credentials.
            startActivityForResult(intent, 10001);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen clears the external-auth flag that startWxLogin sets.
        externalAuthRunning = false;
        if (waitingWxLogin) {
            waitingWxLogin = false;
            // Only a non-empty code triggers the exchange. startWxLogin empties this value before
            // sending, so a code from an earlier attempt is not reused.
            String code = UserApp.getInstance().getDataValue("APP_DATA.WX_LOGIN_CODE");
            if (code != null && code.length() != 0)
                loadWxAccessToken(code);
        }
    }

    private void loadWxAccessToken(String code) {
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.init(this, 1);
        // The code is URL-encoded into the query string of the access_token request.
        dl.custDataUrl = "/ctwx_access.nx?action=access_token&code=" + com.lorrazo.ba.ct.UrlUtil.urlEncode(code);
        dl.needVerifyCode = true;
        dl.cacheExpireTm = 0;
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            public void afterFetchData() {
            }

            public void onDataCanceled() {
                UserApp.showToast("操作中止");
            }

            public void onDataError(String errMsg) {
                UserApp.showToast("出现错误：" + errMsg);
            }

            public void onDataLoaded(CtDataLoader dLoader) {
                onWxLoginResult(dLoader.dataMap);
            }
        });
        dl.loadingMessage = "正在检查登录信息...";
        dl.loadData();
    }

    protected void onWxLoginResult(Map<String, Object> loginInfo) {
        String openId = StringCodec.toStr(loginInfo.get("openid"));
        String account = StringCodec.toStr(loginInfo.get("account"));
        // A non-empty account means the openid is already bound, so it logs in with the ctwx_ key
        // and an empty password. Otherwise the whole reply goes to the bind screen under
        // accountMap, and its result comes back as request code 2534.
        if (account.length() > 0) {
            accountNameEdit.setText(account);
            passwordEdit.setText("");
            pendingAccountKey = "ctwx_" + openId;
            doLogin();
        } else {
            Intent i = new Intent(this, LoginBindWxActivity.class);
            Map<String, Object> loginParam = new HashMap<String, Object>();
            loginParam.putAll(loginInfo);
            // Copied into a HashMap so it can be put in the intent as a Serializable extra.
            i.putExtra("accountMap", new HashMap<String, Object>(loginParam));
            this.startActivityForResult(i, 2534);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled returns from the bind and register screens are ignored.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == 2534) {
            // The bind screen returns its reply in the bindResult extra. The same account and
            // openid handling as onWxLoginResult follows.
            Map<String, Object> loginInfo = StringCodec.toMap(data.getSerializableExtra("bindResult"));
            String openId = StringCodec.toStr(loginInfo.get("openid"));
            String account = StringCodec.toStr(loginInfo.get("account"));

            accountNameEdit.setText(account);
            passwordEdit.setText("");
            pendingAccountKey = "ctwx_" + openId;
            doLogin();
            // doLogin clears the key itself only after calling LoginService. This second clear
            // also covers an early return, such as an empty account name.
            pendingAccountKey = "";
        }

        // 10001 is the register or find-password screen. The new credentials go into the fields and
        // into the intent extras that initAccountFields reads.
        if (requestCode == 10001) {
            String accountName = data.getStringExtra("username");
            String password = data.getStringExtra("password");
            CtActEnvHelper.setViewValue(this, "account_name", accountName);
            CtActEnvHelper.setViewValue(this, "account_password", password);
            getIntent().putExtra("username", accountName);
            getIntent().putExtra("password", password);
            getIntent().putExtra("account_name", accountName);
            getIntent().putExtra("account_password", password);
        }

    }

    @Override
    protected void initAccountFields() {
        // Account order: the username extra, else the stored lastUserName, and a logged-in user's
        // name overrides both. The password comes from the extra, or only when logged in from the
        // stored PASSWORD value decoded by PasswordCodec. An exception there is only printed.
        String accountName = getIntent().getStringExtra("username");
        if (accountName == null || accountName.length() == 0) {
            accountName = UserApp.getInstance().getStoredValue("lastUserName", "");
        }
        String password = getIntent().getStringExtra("password");
        if (UserApp.getInstance().isLoggedIn()) {
            accountName = UserApp.getInstance().getUserName();
            if (password == null || password.length() == 0) {
                try {
                    password = UserApp.getInstance().getUserValue("PASSWORD");
                    password = com.lorrazo.ba.util.PasswordCodec.decode(password);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The values go into the intent extras under the view keys before createCtTagUI builds the
        // views.
        getIntent().putExtra("account_name", accountName);
        getIntent().putExtra("account_password", password);
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity activity, View view, String url) {
                return handleUrlExec(activity, view, url);
            }
        });
    }

    @Override
    protected void doLogin() {
        // Read from the views by key, so pre-filled and user-edited values are treated alike.
        String accountName = CtActEnvHelper.getCtViewValue(this, "account_name");
        String password = CtActEnvHelper.getCtViewValue(this, "account_password");
        if (accountName == null || accountName.length() == 0) {
            UserApp.showToast(this, "请输入用户名或手机号");
            return;
        }
        // An empty password is accepted only when pendingAccountKey is set, as in the WeChat
        // paths.
        if ((password == null || password.length() == 0) && (pendingAccountKey == null || pendingAccountKey.length() == 0)) {
            UserApp.showToast(this, "请输入密码");
            return;
        }
        // Hides the soft keyboard before the request starts.
        AppUrlManager.gotoURL(this, null, "cmd://hidekb/");
        CtDataLoader.OnCtDataEvent dEvt = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader dLoader) {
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
        };
        // LoginService gets an empty string rather than null. Clearing the key afterwards stops a
        // WeChat key from being reused by the next manual login.
        if (pendingAccountKey == null) pendingAccountKey = "";
        LoginService.login(this, accountName, password, pendingAccountKey, true, dEvt);
        pendingAccountKey = "";
    }


    @Override
    protected void onLoginCanceled() {
        UserApp.showToast("操作被中止");
    }

    @Override
    protected void onLoginFailed(String errMsg) {
        UserApp.showMessageDialog(this, "登录失败", errMsg);
    }

    @Override
    protected void onLoginSuccess() {
        LoginHelper.afterLogin(this);
        UserApp.getInstance().setDataValue("lastLoginStatMayChanged", "1");
        UserApp.showToast(this, "登录成功");
        // A non-empty returnurl extra is opened before the screen finishes. Otherwise the screen
        // just closes.
        String returnUrl = getIntent().getStringExtra("returnurl");
        if (returnUrl != null && returnUrl.length() > 0) {
            AppUrlManager.gotoURL(this, null, returnUrl);
        }
        finish();
    }


    private void startWxLogin() {
        if (wxApi == null) {
            // The API object is created on the first tap and reused afterwards.
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        }
        if (!wxApi.isWXAppInstalled()) {
            UserApp.showToast("没有安装微信");
        } else {
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // Each request gets its own state value through a fresh id.
            req.state = "qmld_wx_login_" + StringCodec.newId();
            waitingWxLogin = true;
            externalAuthRunning = true;
            // The code slot is emptied before sending, so onResume does not pick up a code left
            // from an earlier attempt.
            UserApp.getInstance().setDataValue("APP_DATA.WX_LOGIN_CODE", "");
            wxApi.sendReq(req);

            // A second authorization is also started through UMShareAPI. Its listener methods are
            // empty, so its result is ignored here.
            UMShareAPI.get(this).doOauthVerify(this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                @Override
                public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {

                }

                @Override
                public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

                }

                @Override
                public void onCancel(SHARE_MEDIA share_media, int i) {

                }
            });
            UserApp.showLongHint(this, "正在调用微信，请稍候...");
        }
    }


}
