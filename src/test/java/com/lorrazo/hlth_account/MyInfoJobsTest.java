/*
 * Robolectric tests that drive the My-info screen and the family-member lists against a local
 * backend started for each test. They cover viewing and editing the holder's details, switching
 * the current member, adding members and deleting one. start() permits embedded tab activities,
 * starts the backend, logs in and builds MainActivity, in that order, and stop() shuts the backend
 * down. Screens are reached by tapping tagged views through Ui, then building the activity that
 * was started. AppHost.runUntil waits for toasts, popups and text that only arrive after backend
 * round trips.
 */
package com.lorrazo.hlth_account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.health.main.AppHost;
import com.lorrazo.health.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;

import backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** My info and the family members, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyInfoJobsTest {
    /**
     * Id of the current-member label on the home tab, taken from another package's R class. The
     * label shows the member's name followed by " ▼".
     */
    private static final int CURRENT_USER = cn.netted.health.R.id.tv_currentUser;
    private BackendServer backend;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // The backend and the login are set up before MainActivity is built, so the tab screens
        // start with a server and a logged-in session.
        AppHost.allowEmbeddedActivities();
        backend = AppHost.startBackend();
        AppHost.login("zhangwei", "123456");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        // Runs after every test, failed ones included, so no backend is left running into the next
        // test.
        backend.stop();
    }

    /** My info, opened from Mine's row. */
    private MyInfoActivity openInfo() throws Exception {
        Ui.tap(Ui.tab(main, "lv_tab4"), "cmd://event/");
        return Ui.open(MyInfoActivity.class);
    }

    /** Name, ID number, sex and age as my info shows them. */
    private static String shown(Activity a) {
        // The four fields are joined by single spaces, so one assertEquals checks the whole line.
        // An empty field shows up as two spaces in a row.
        return Ui.text(a, R.id.et_name) + " " + Ui.text(a, R.id.et_idnumber) + " " + Ui.text(a, R.id.et_sex) + " " + Ui.text(a, R.id.et_age);
    }

    /** View and edit my info; the name and ID checks; the saved values come back from the backend; logout closes it. */
    @Test
    public void myInfo() throws Exception {
        MyInfoActivity info = openInfo();
        assertEquals("张伟 110101198503150013 男 40", shown(info));
        // No log line written while the screen loads may contain the holder's full ID number.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) assertFalse(log.msg, log.msg.contains("110101198503150013"));
        // The delete row is hidden for the account holder and shown only for other members, as
        // switchMember checks.
        assertEquals(View.GONE, info.findViewById(R.id.ll_delete).getVisibility());
        info.findViewById(R.id.ll_modify).performClick();
        // Each pair is a name to type and the toast expected on save: an empty name first, then a
        // name containing a digit.
        for (String[] t : new String[][]{{"", "姓名不能为空"}, {"张伟3", "姓名不允许包含特殊字符或者数字"}}) {
            Ui.type(info, R.id.et_name, t[0]);
            info.findViewById(R.id.ll_save).performClick();
            Ui.toast(t[1]);
        }
        // A valid name is set here, so the next failure can only come from the ID number, which
        // contains letters.
        Ui.type(info, R.id.et_name, "张伟民");
        Ui.type(info, R.id.et_idnumber, "11010119900101ab23");
        info.findViewById(R.id.ll_save).performClick();
        Ui.toast("请输入正确的身份证号！");
        Ui.type(info, R.id.et_idnumber, "110101199001010023");
        // Sex and age are filled from the ID as soon as it is typed, before saving. The birth year
        // 1990 sits in digits 7 to 10 and the birthday is 0101, so age is the current year minus
        // 1990 on every day of the year.
        String age = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1990);
        assertEquals("女 " + age, Ui.text(info, R.id.et_sex) + " " + Ui.text(info, R.id.et_age));
        info.findViewById(R.id.ll_save).performClick();
        Ui.toast("信息修改成功！");
        assertEquals(View.VISIBLE, info.findViewById(R.id.ll_01).getVisibility());
        // Logging in again and reopening the screen makes it show what the backend stored, not
        // what the edited fields kept.
        AppHost.login("zhangwei", "123456");
        assertEquals("张伟民 110101199001010023 女 " + age, shown(info = openInfo()));
        // The tagged logout view shows its toast and finishes the screen.
        Ui.tap(info, "app://logout/");
        Ui.toast("已退出登录");
        assertTrue(info.isFinishing());
    }

    /** Switch the member from the home name, then from my info; home and my info follow. */
    @Test
    public void switchMember() throws Exception {
        Activity home = Ui.tab(main, "lv_tab1");
        // Tapping the label opens the member popup: three members, then 添加 as the last row.
        home.findViewById(CURRENT_USER).performClick();
        ListView list = Ui.popup();
        assertEquals("张伟 李芳 张小明 添加", Ui.rows(list));
        Ui.pick(list, 1);
        // The switch completes asynchronously, so the test waits for the label to show the second
        // member.
        AppHost.runUntil(() -> "李芳 ▼".equals(Ui.text(home, CURRENT_USER)));
        assertEquals(View.GONE, home.findViewById(cn.netted.health.R.id.tv_health_01).getVisibility());
        MyInfoActivity info = openInfo();
        // The member's own ID, sex and age now fill My info.
        assertEquals("李芳 110101198706220026 女 38", shown(info));
        assertEquals(View.VISIBLE, info.findViewById(R.id.ll_delete).getVisibility());
        // My info has its own member list, and index 2 picks the third member. The assertions
        // below show that the home label follows a switch made here.
        Ui.tap(info, "cmd://show_jrlist/");
        Ui.pick(Ui.popup(), 2);
        AppHost.runUntil(() -> "张小明".equals(Ui.text(info, R.id.et_name)));
        assertEquals("张小明 张小明 110101201209010030 男 13", Ui.text(info, R.id.tv_jrlist) + " " + shown(info));
        assertEquals("张小明 ▼", Ui.text(Ui.tab(main, "lv_tab1"), CURRENT_USER));
    }

    /** Add a member from my info's list; the checks in order; without and with a portrait. */
    @Test
    public void addMember() throws Exception {
        MyInfoActivity info = openInfo();
        Ui.tap(info, "cmd://show_jrlist/");
        // With three members, index 3 is the 添加 row.
        Ui.pick(Ui.popup(), 3);
        AddJrInfoActivity add = Ui.open(AddJrInfoActivity.class);
        assertEquals("添加成员", Ui.text(add, R.id.middle_title));
        // Each row holds name, ID, phone and relation to type, then the expected toast. Each row
        // fixes one more field, so the rows trace the order of the checks. The row with ID "1101"
        // and an empty phone gets the phone toast, not the ID toast, so the phone checks run
        // before the ID format check.
        String[][] tries = {{"", "", "", "", "姓名不能为空"}, {"王5", "", "", "", "姓名不允许包含特殊字符或者数字"},
                {"王五", "", "", "", "身份证号不能为空"}, {"王五", "1101", "", "", "手机号不能为空"},
                {"王五", "1101", "12345678901", "", "请输入正确的手机号"}, {"王五", "1101", "13812345678", "", "请输入正确的身份证号"},
                {"王五", "110101199001010031", "13812345678", "", "成员关系不能为空"}, {"王五", "110101199001010031", "13812345678", "兄弟", "添加新成员成功！"}};
        for (String[] t : tries) {
            Ui.type(add, R.id.et_name, t[0]);
            Ui.type(add, R.id.et_idnumber, t[1]);
            Ui.type(add, R.id.et_phone, t[2]);
            Ui.type(add, R.id.et_relation, t[3]);
            Ui.tap(add, "cmd://addjr/");
            Ui.toast(t[4]);
        }
        // A successful add closes the add screen.
        assertTrue(add.isFinishing());

        Ui.tap(info, "cmd://show_jrlist/");
        // With four members, 添加 has moved to index 4.
        Ui.pick(Ui.popup(), 4);
        AddJrInfoActivity add2 = Ui.open(AddJrInfoActivity.class);
        Ui.tap(add2, "cmd://doChangePortrait/");
        // Item 1 of the chooser starts a gallery pick, and Ui.started returns that intent.
        Ui.alert("选择获取图片方式").clickOnItem(1);
        Intent pick = Ui.started();
        File picked = new File(UserApp.getTempDir(), "gallery.jpg");
        Ui.picture(Color.GREEN, picked.getPath());
        // The gallery result points at a green JPEG at picked. The next started activity then
        // returns a red Bitmap under data, and Ui.picture also writes that red JPEG over picked.
        // The portrait served for the new member must match those red bytes exactly.
        shadowOf(add2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(add2).receiveResult(Ui.started(), Activity.RESULT_OK, new Intent().putExtra("data", Ui.picture(Color.RED, picked.getPath())));
        Ui.type(add2, R.id.et_name, "王芳");
        Ui.type(add2, R.id.et_idnumber, "110101199001010023");
        Ui.type(add2, R.id.et_phone, "13812345679");
        Ui.type(add2, R.id.et_relation, "姐妹");
        Ui.tap(add2, "cmd://addjr/");
        // With a portrait the success toast reads 添加成员成功！, not the text seen in the first add.
        Ui.toast("添加成员成功！");
        assertTrue(add2.isFinishing());
        Ui.tap(info, "cmd://show_jrlist/");
        ListView list = Ui.popup();
        assertEquals("张伟 李芳 张小明 王五 王芳 添加", Ui.rows(list));
        // Adapter items are maps. 家人编号 of row 4, the second added member, is the userId used to
        // fetch the portrait.
        String jrId = String.valueOf(((Map<?, ?>) list.getAdapter().getItem(4)).get("家人编号"));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Ui.served("ctuser.nx?action=getUserPortrait&userId=" + jrId));
    }

    /** Delete a member chosen on the home name; a tap before the member list is in asks to retry. */
    @Test
    public void deleteMember() throws Exception {
        Activity home = Ui.tab(main, "lv_tab1");
        home.findViewById(CURRENT_USER).performClick();
        // Index 2 makes the third member current from the home tab before My info opens.
        Ui.pick(Ui.popup(), 2);
        AppHost.runUntil(() -> "张小明 ▼".equals(Ui.text(home, CURRENT_USER)));
        MyInfoActivity info = openInfo();
        // The first confirm arrives while My info is still loading its member list, so it only
        // gets the retry toast. The second round deletes the member. Each round waits for the
        // dialog to close before tapping again.
        for (String toast : new String[]{"正在获取成员信息，请稍后重试", "删除成功！"}) {
            info.findViewById(R.id.ll_delete).performClick();
            assertEquals("确定要删除该成员？", Ui.alert("删除").getMessage());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Ui.toast(toast);
            AppHost.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
        // After the delete, My info falls back to the account holder, whose delete row is hidden.
        // The list keeps the first two members and 添加.
        AppHost.runUntil(() -> "张伟".equals(Ui.text(info, R.id.et_name)));
        assertEquals(View.GONE, info.findViewById(R.id.ll_delete).getVisibility());
        Ui.tap(info, "cmd://show_jrlist/");
        assertEquals("张伟 李芳 添加", Ui.rows(Ui.popup()));
    }
}
