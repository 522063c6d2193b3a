package com.lorrazo.ba.auth;

import android.app.Activity;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.PasswordCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * Account login against UserApp.loginUrl.
 */
public class LoginService {

    /**
     * POSTs username, password and accountKey to the login URL. On resultCode "0" the user is
     * logged in (UserApp.onUserLogin with the reply), the password is kept encoded when
     * savePassword is set, the account name is stored as lastUserName, and evt.onDataLoaded
     * runs; any other reply gives evt.onDataError with the server's errorMsg.
     */
    public static void login(Activity act, final String account, final String password, String accountKey,
                             final boolean savePassword, final CtDataLoader.OnCtDataEvent evt) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", account == null ? "" : account);
        params.put("password", password == null ? "" : password);
        params.put("accountKey", accountKey == null ? "" : accountKey);

        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.init(act, 1);
        loader.custDataUrl = UserApp.getServerUrl() + UserApp.loginUrl;
        loader.postParams = params;
        // The login opens the server session that later verified requests use.
        loader.needVerifyCode = true;
        loader.cacheExpireTm = 0;
        loader.showProgress = true;
        loader.loadingMessage = "正在登录...";
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dl) {
                if (!"0".equals(dl.resultCode)) {
                    String msg = StringCodec.toStr(dl.dataMap.get("errorMsg"));
                    if (msg.length() == 0)
                        msg = "用户名或密码错误";
                    if (evt != null)
                        evt.onDataError(msg);
                    return;
                }
                UserApp app = UserApp.getInstance();
                Map<String, Object> loginMap = new HashMap<String, Object>(dl.dataMap);
                app.onUserLogin(StringCodec.toInt(loginMap.get("USERID")),
                        StringCodec.toStr(loginMap.get("REALNAME")), loginMap);
                if (savePassword) {
                    app.getUserInfo().put("PASSWORD", PasswordCodec.encode(password));
                    app.saveUserInfo();
                }
                app.setStoredValue("lastUserName", account);
                if (evt != null)
                    evt.onDataLoaded(dl);
            }

            @Override
            public void onDataError(String errMsg) {
                if (evt != null)
                    evt.onDataError(errMsg);
            }

            @Override
            public void onDataCanceled() {
                if (evt != null)
                    evt.onDataCanceled();
            }

            @Override
            public void afterFetchData() {
                if (evt != null)
                    evt.afterFetchData();
            }
        });
        loader.loadData();
    }
}
