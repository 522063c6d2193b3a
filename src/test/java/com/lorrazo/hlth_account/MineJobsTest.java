package com.lorrazo.hlth_account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.health.main.AppHost;
import com.lorrazo.health.main.DeviceMedia;
import com.lorrazo.health.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Mine tab and what it opens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineJobsTest {
    private static final String PORTRAIT = "ctuser.nx?action=getUserPortrait&userId=2001";
    private BackendServer backend;
    private ActivityController<MainActivity> main;
    private Activity mine;

    @Before
    public void start() throws Exception {
        AppHost.allowEmbeddedActivities();
        backend = AppHost.startBackend();
    }

    @After
    public void stop() {
        backend.stop();
    }

    private void openMine() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        mine = Ui.tab(main.get(), "lv_tab4");
    }

    /** Waits until v shows the portrait that the backend keeps for the member. */
    private static void showsStoredPortrait(ImageView v) throws Exception {
        byte[] jpg = Ui.served(PORTRAIT);
        Bitmap stored = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        AppHost.runUntil(() -> v.getDrawable() instanceof BitmapDrawable && stored.sameAs(((BitmapDrawable) v.getDrawable()).getBitmap()));
        assertTrue(stored.sameAs(((BitmapDrawable) v.getDrawable()).getBitmap()));
    }

    private String opened() {
        return Ui.started().getComponent().getClassName();
    }

    /** Mine shows the user and its entries, the infrared row only to 采图员; logout. */
    @Test
    public void mine() throws Exception {
        AppHost.login("zhangwei", "123456");
        openMine();
        assertEquals("张伟 40岁", Ui.name(mine) + " " + Ui.text(mine, R.id.tv_grade));
        assertEquals(View.GONE, mine.findViewById(R.id.layout_infrared).getVisibility());
        for (String row : new String[]{"com.lorrazo.hlth_account.HlthCollectionActivity", "com.lorrazo.hlth_manage.hlth_appoint.MyAppointListActivity",
                "com.lorrazo.hlth_account.ChangePasswordActivity"}) {
            Ui.tap(mine, "act://" + row + "/?checkLogin=1");
            assertEquals(row, opened());
        }
        Ui.tap(mine, "app://logout/");
        Ui.toast("已退出登录");
        assertFalse(UserApp.getInstance().isLoggedIn());
        Ui.tab(main.get(), "lv_tab1");
        Ui.tab(main.get(), "lv_tab4");
        assertEquals("游客 年龄未知", Ui.name(mine) + " " + Ui.text(mine, R.id.tv_grade));
        Ui.tap(mine, "cmd://doChangePortrait/");
        assertEquals(HlthLoginActivity.class.getName(), opened());
        Ui.tap(mine, "cmd://vipcard/?checkLogin=1");
        assertEquals(HlthLoginActivity.class.getName(), opened());
        AppHost.login("caitu01", "654321");
        main.pause().resume();
        assertEquals("王磊", Ui.name(mine));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.layout_infrared).getVisibility());
        Ui.tap(mine, "act://com.lorrazo.hlth_manage.infrared_camera.OrderListActivity/");
        assertEquals("com.lorrazo.hlth_manage.infrared_camera.OrderListActivity", opened());
    }

    /** The VIP card shows the member's QR picture from the backend. */
    @Test
    public void vipCard() throws Exception {
        AppHost.login("zhangwei", "123456");
        openMine();
        Ui.tap(mine, "cmd://vipcard/?checkLogin=1");
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card instanceof VipCardDialog && card.isShowing());
        assertEquals("张伟", ((TextView) card.getWindow().getDecorView().findViewWithTag("${REALNAME}")).getText().toString());
        ImageView qr = card.findViewById(R.id.ewm);
        byte[] png = Ui.served("ct/cv.nx?dataType=json&itemId=1&cvId=113650&jrId=2001");
        Bitmap served = BitmapFactory.decodeByteArray(png, 0, png.length);
        AppHost.runUntil(() -> served.sameAs(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        assertTrue(served.sameAs(((BitmapDrawable) qr.getDrawable()).getBitmap()));
    }

    /** A new avatar from Mine (camera) and from my info (gallery), cropped and uploaded; both screens show it on the next start. */
    @Test
    public void avatar() throws Exception {
        AppHost.login("zhangwei", "123456");
        DeviceMedia.install();
        openMine();
        Ui.tap(mine, "cmd://doChangePortrait/");
        Ui.alert("选择获取图片方式").clickOnItem(0);
        Intent camera = Ui.started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        String photo = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        Ui.picture(Color.RED, photo);
        shadowOf(mine).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = Ui.started();
        assertEquals(Uri.fromFile(new File(photo)), crop.getData());
        String cropped = UserApp.getTempDir() + "/crop.jpg";
        shadowOf(mine).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Ui.picture(Color.BLUE, cropped)));
        Ui.toast("成功修改了头像");
        assertArrayEquals(Files.readAllBytes(Paths.get(cropped)), Ui.served(PORTRAIT));
        showsStoredPortrait(mine.findViewById(R.id.userPatrat));

        Ui.tap(mine, "cmd://event/");
        MyInfoActivity info = Ui.open(MyInfoActivity.class);
        Ui.tap(info, "cmd://doChangePortrait/");
        Ui.alert("选择获取图片方式").clickOnItem(1);
        Intent pick = Ui.started();
        File picked = new File(UserApp.getTempDir(), "gallery.jpg");
        Ui.picture(Color.GREEN, picked.getPath());
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop = Ui.started();
        assertEquals(Uri.fromFile(picked), crop.getData());
        assertNotEquals(crop.getData(), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Ui.picture(Color.YELLOW, cropped)));
        Ui.toast("成功修改了头像");
        assertArrayEquals(Files.readAllBytes(Paths.get(cropped)), Ui.served(PORTRAIT));
        openMine();
        showsStoredPortrait(mine.findViewById(R.id.userPatrat));
        Ui.tap(mine, "cmd://event/");
        showsStoredPortrait(Ui.open(MyInfoActivity.class).findViewById(R.id.userPatrat));
    }

    /** Settings open from Mine; their rows lead on. */
    @Test
    public void settings() throws Exception {
        openMine();
        Ui.tap(mine, "act://com.lorrazo.hlth_account.SettingsDetailActivity/");
        SettingsDetailActivity settings = Ui.open(SettingsDetailActivity.class);
        assertEquals("设置", Ui.text(settings, R.id.middle_title));
        Ui.tap(settings, "act://switchServerAddr/");
        assertEquals(SwitchServerAddrActivity.class.getName(), opened());
    }

    /** Change password from Mine; its checks in order, a reply without result; then only the new password logs in. */
    @Test
    public void changePassword() throws Exception {
        AppHost.login("zhangwei", "123456");
        openMine();
        Ui.tap(mine, "act://com.lorrazo.hlth_account.ChangePasswordActivity/?checkLogin=1");
        ChangePasswordActivity change = Ui.open(ChangePasswordActivity.class);
        assertEquals("修改密码", Ui.text(change, R.id.middle_title));
        String[][] tries = {{"", "", "", "请输入原密码"}, {"123456", "", "", "请输入新密码!"}, {"123456", "abc12", "", "密码不能少于6个字符!"},
                {"123456", "abcdefghijklm", "", "密码不能多于12个字符!"}, {"123456", "abc123", "", "请输入确认密码!"},
                {"123456", "abc123", "abc124", "两次输入的新密码不一致!"}, {"000000", "abc123", "abc123", "原密码不正确！"}};
        for (String[] t : tries) {
            Ui.type(change, R.id.oldpassword, t[0]);
            Ui.type(change, R.id.password, t[1]);
            Ui.type(change, R.id.password2, t[2]);
            Ui.tap(change, "cmd://doChangePwd/");
            Ui.toast(t[3]);
        }
        Ui.type(change, R.id.oldpassword, "123456");
        backend.stop();
        backend = AppHost.startBackend();
        Ui.tap(change, "cmd://doChangePwd/");
        Ui.toast("密码修改失败！");
        AppHost.login("zhangwei", "123456");
        Ui.tap(change, "cmd://doChangePwd/");
        Ui.toast("密码修改成功");
        assertTrue(change.isFinishing() && !UserApp.getInstance().isLoggedIn());
        HlthLoginActivity login = Ui.open(HlthLoginActivity.class);
        Ui.login(login, "zhangwei", "123456");
        Ui.alert("登录失败");
        Ui.login(login, "zhangwei", "abc123");
        Ui.toast("登录成功");
    }
}
