package com.lorrazo.hlth_account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.health.main.AppHost;
import com.lorrazo.health.main.MainActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

import backend.BackendServer;
import cn.netted.health.wxapi.WXEntryActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The login screen and where it leads, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private BackendServer backend;

    @Before
    public void start() throws Exception {
        AppHost.allowEmbeddedActivities();
        backend = AppHost.startBackend();
    }

    @After
    public void stop() {
        backend.stop();
    }

    private static HlthLoginActivity loginScreen() {
        return Robolectric.buildActivity(HlthLoginActivity.class).setup().get();
    }

    /** Mine (logged out) opens the login screen; its checks, a wrong and the right password. */
    @Test
    public void logIn() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Activity mine = Ui.tab(main.get(), "lv_tab4");
        assertEquals("年龄未知", Ui.text(mine, R.id.tv_grade));
        Ui.tap(mine, "cmd://event/");
        HlthLoginActivity login = Ui.open(HlthLoginActivity.class);
        Ui.login(login, "", "");
        Ui.toast("请输入用户名或手机号");
        Ui.login(login, "zhangwei", "");
        Ui.toast("请输入密码");
        Ui.login(login, "zhangwei", "000000");
        assertEquals("用户名或密码错误", Ui.alert("登录失败").getMessage());
        Ui.login(login, "zhangwei", "123456");
        Ui.toast("登录成功");
        assertTrue(login.isFinishing() && UserApp.getInstance().isLoggedIn());
        main.pause().resume();
        assertEquals("张伟 40岁", Ui.name(mine) + " " + Ui.text(mine, R.id.tv_grade));
        Activity home = Ui.tab(main.get(), "lv_tab1");
        assertEquals("张伟 ▼", Ui.text(home, cn.netted.health.R.id.tv_currentUser));
        assertEquals("高血压", Ui.text(home, cn.netted.health.R.id.tv_health_01));
    }

    /** WeChat's answer to the login request: its SendAuth response intent to the app's entry screen. */
    private static void wechatAnswers(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp", pkg = "com.tencent.mm";
        Intent it = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 1, pkg));
        Robolectric.buildActivity(WXEntryActivity.class, it).setup();
    }

    /** A WeChat login on a new login screen: the request, WeChat's answer, the return. */
    private static HlthLoginActivity wechatLogin(String code) throws Exception {
        ActivityController<HlthLoginActivity> c = Robolectric.buildActivity(HlthLoginActivity.class).setup();
        Ui.tap(c.get(), "cmd://to_wxlogin/");
        Ui.toast("正在调用微信，请稍候...");
        assertEquals("com.tencent.mm", Ui.started().getComponent().getPackageName());
        c.pause();
        wechatAnswers(code);
        c.resume();
        return c.get();
    }

    /** No WeChat; with WeChat, an unbound openid binds by SMS code, a bound one logs straight in. */
    @Test
    public void weChatLogin() throws Exception {
        Ui.tap(loginScreen(), "cmd://to_wxlogin/");
        Ui.toast("没有安装微信");
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
        ByteArrayOutputStream sms = Ui.sms();
        HlthLoginActivity login = wechatLogin("wx-code-1");
        LoginBindWxActivity bind = Ui.open(LoginBindWxActivity.class);
        Ui.type(bind, R.id.et_phonenumber, "138000000011");
        assertFalse(bind.findViewById(R.id.bt_checkcode).isEnabled());
        Ui.type(bind, R.id.et_phonenumber, "13800000001");
        Ui.tap(bind, "cmd://getCheckCode/");
        Ui.toast("短信验证码已经发送请查收");
        assertFalse(bind.findViewById(R.id.bt_regist).isEnabled());
        Ui.type(bind, R.id.et_checkcode, Ui.code(sms.toString("UTF-8")));
        Ui.tap(bind, "cmd://doBindWx/");
        Ui.toast("绑定成功");
        Ui.back(bind, login);
        Ui.toast("登录成功");
        assertEquals("张伟", UserApp.getInstance().getUserInfo().get("REALNAME"));
        UserApp.getInstance().resetLogin();
        login = wechatLogin("wx-code-1");
        Ui.toast("登录成功");
        assertTrue(login.isFinishing() && UserApp.getInstance().isLoggedIn());
        assertNull(Ui.started());
    }

    /** Sends the SMS code from screen a and returns the code the screen shows. */
    private static String sendCode(Activity a) throws Exception {
        Ui.tap(a, "cmd://sendCode/");
        AppHost.runUntil(() -> Ui.text(a, R.id.yzm_msg).length() > 0);
        return Ui.code(Ui.text(a, R.id.yzm_msg));
    }

    private static String wrong(String code) {
        return code.equals("000000") ? "111111" : "000000";
    }

    /** Register from the login screen; the resend lock, a wrong code refused, the new account logs in. */
    @Test
    public void register() throws Exception {
        HlthLoginActivity login = loginScreen();
        Ui.tap(login, "app://register/");
        HlthRegisterActivity reg = Ui.open(HlthRegisterActivity.class);
        Ui.type(reg, R.id.phone, "13900000009");
        assertEquals("发送验证码", Ui.text(reg, R.id.sendyzm));
        String code = sendCode(reg);
        Ui.type(reg, R.id.phone, "1390000000");
        Ui.type(reg, R.id.phone, "13900000009");
        assertFalse(reg.findViewById(R.id.sendyzm).isClickable());
        Ui.tap(reg, "cmd://next/");
        Ui.toast("请输入验证码");
        Ui.type(reg, R.id.yzm, wrong(code));
        Ui.tap(reg, "cmd://next/");
        assertEquals(View.VISIBLE, reg.findViewById(R.id.step2).getVisibility());
        Ui.type(reg, R.id.password, "abc123");
        Ui.tap(reg, "cmd://finishReg/");
        Ui.toast("验证码不正确");
        Ui.type(reg, R.id.yzm, code);
        Ui.tap(reg, "cmd://finishReg/");
        Ui.toast("操作执行成功，请重新登录");
        Ui.back(reg, login);
        assertEquals("13900000009 abc123", Ui.text(login, R.id.account_name) + " " + Ui.text(login, R.id.account_password));
        Ui.tap(login, "cmd://doLogin/");
        Ui.toast("登录成功");
        assertEquals("用户0009", UserApp.getInstance().getUserInfo().get("REALNAME"));
    }

    /** Find password from the login screen; resend lock, a wrong code refused; then only the new password logs in. */
    @Test
    public void findPassword() throws Exception {
        HlthLoginActivity login = loginScreen();
        Ui.tap(login, "act://com.lorrazo.hlth_account.FindPasswordActivity/?requestCode=10001");
        FindPasswordActivity find = Ui.open(FindPasswordActivity.class);
        Ui.type(find, R.id.phone, "13800000001");
        String code = sendCode(find);
        Ui.type(find, R.id.phone, "1380000000");
        Ui.type(find, R.id.phone, "13800000001");
        assertFalse(find.findViewById(R.id.sendyzm).isClickable());
        Ui.type(find, R.id.password, "newpw1");
        Ui.type(find, R.id.yzm, wrong(code));
        Ui.tap(find, "cmd://resetPwd/");
        Ui.toast("验证码不正确");
        Ui.type(find, R.id.yzm, code);
        Ui.tap(find, "cmd://resetPwd/");
        Ui.toast("操作执行成功，请重新登录");
        assertTrue(find.isFinishing());
        Ui.back(find, login);
        assertEquals("13800000001 newpw1", Ui.text(login, R.id.account_name) + " " + Ui.text(login, R.id.account_password));
        Ui.login(login, "13800000001", "123456");
        Ui.alert("登录失败");
        Ui.login(login, "13800000001", "newpw1");
        Ui.toast("登录成功");
    }

    /** A long press on the login header; choose from the list or type; the app then talks to that address. */
    @Test
    public void switchServerAddress() throws Exception {
        loginScreen().findViewById(R.id.header).performLongClick();
        SwitchServerAddrActivity sw = Ui.open(SwitchServerAddrActivity.class);
        Ui.tap(sw, "cmd://chooseSvrAddr/");
        ShadowAlertDialog list = Ui.alert("选择服务地址");
        assertEquals("当前服务(" + UserApp.getServerUrl() + ")", list.getItems()[4].toString());
        list.clickOnItem(4);
        assertEquals(UserApp.getServerUrl(), Ui.text(sw, R.id.switch_ed));
        Ui.type(sw, R.id.switch_ed, " ");
        Ui.tap(sw, "cmd://doSaveAddr/");
        Ui.toast("请输入服务地址");
        BackendServer other = BackendServer.start(0);
        String addr = "127.0.0.1:" + other.getPort() + "/ba_hjjk";
        Ui.type(sw, R.id.switch_ed, addr);
        Ui.tap(sw, "cmd://doSaveAddr/");
        Ui.toast("服务地址切换为：" + addr);
        backend.stop();
        backend = other;
        AppHost.login("zhangwei", "123456");
        assertTrue(UserApp.getInstance().isLoggedIn());
    }
}
