/*
 * Each test starts a backend server, then builds MainActivity and takes the embedded activity
 * under tab tag "lv_tab1" as the home screen. Tests click views on that screen and read the
 * activities main started through its shadow's queue of started intents. The tests cover the login
 * gate and dialog factories, labels and article refresh for guests and members, the service
 * entries that require a login and an ID number, the list of downloaded PDF reports, and releasing
 * the CHANGETX receiver on destroy.
 */
package com.lorrazo.health.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.netted.health.R;

import com.lorrazo.alert.CtAlertDialog;
import com.lorrazo.app_common.ui.pullrefresh.RefreshLvLayout;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.book.PDFViewActivity;
import com.lorrazo.health.main.AppHost;
import com.lorrazo.health.main.ShadowPdfRenderer;
import com.lorrazo.health.main.MainActivity;
import com.lorrazo.hlth_account.HlthLoginActivity;
import com.lorrazo.hlth_account.MyInfoActivity;
import com.lorrazo.hlth_manage.hlth_appoint.HlthAppointListActivity;
import com.lorrazo.hlth_manage.hlth_records.HlthRecordsListActivity;
import com.lorrazo.hlth_manage.self_check.SelfCheckActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home tab against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private BackendServer backend;
    private MainActivity main;
    private Activity home;

    @Before
    public void start() throws Exception {
        AppHost.allowEmbeddedActivities();
        backend = AppHost.startBackend();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Embedded activities are allowed before MainActivity is built. The home screen is then
        // fetched from its LocalActivityManager by tab tag.
        home = main.getLocalActivityManager().getActivity("lv_tab1");
    }

    @After
    public void stop() {
        backend.stop();
    }

    private ListView list() {
        return home.findViewById(android.R.id.list);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Each call takes one intent off the shadow's queue and returns null once the queue is empty.
     * Loops can therefore drain stale starts before a click whose start is checked.
     */
    private String next() {
        Intent it = shadowOf(main).getNextStartedActivity();
        return it == null ? null : it.getComponent().getClassName();
    }

    private void tab(String tag) {
        main.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    @Test
    public void appDialogsAndTheLoginPlaceholder() throws Exception {
        // This is the loading dialog that MainActivity shows as it starts up, and it is checked
        // before anything else opens a dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        assertEquals("正在加载数据...", ((TextView) loading.findViewById(R.id.message)).getText().toString());
        assertEquals("游客 ▼", text(R.id.tv_currentUser));
        View portrait = home.getWindow().getDecorView().findViewWithTag("cmd://xxx/?checkLogin=1");
        portrait.performClick();
        assertEquals(HlthLoginActivity.class.getName(), next());
        UserApp app = UserApp.getInstance();
        String url = "cmd://xxx/?checkLogin=1";
        // While the user is logged out, parseViewUrl returns the checkLogin URL unchanged and the
        // click opens the login screen. After login it returns null, and the same click starts
        // nothing.
        assertEquals(url, app.parseViewUrl(home, portrait, url));
        AppHost.login("zhangwei", "123456");
        assertNull(app.parseViewUrl(home, portrait, url));
        portrait.performClick();
        assertNull(next());
        assertTrue(UserApp.createDialogBuilder(home) instanceof CtAlertDialog.Builder);
        // Both factories are given the application, which is not an Activity, so each must throw
        // CtRuntimeException. fail() throws an AssertionError that this catch does not take, so a
        // factory that returns normally fails the test.
        for (Runnable r : new Runnable[]{() -> app.createLoadingDialog(app), () -> app.createProgressDialog(app, "")}) {
            try {
                r.run();
                fail();
            } catch (CtRuntimeException e) {
                assertEquals("创建进度条的context必须是一个Activity", e.getMessage());
            }
        }
    }

    @Test
    public void labelsCategoriesAndArticlesFollowTheUser() throws Exception {
        AppHost.runUntil(() -> list() != null && list().getCount() > 0);
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("疾病预防", tabs.getTabAt(2).getText());
        assertEquals(3, list().getCount());
        // Passing a null convertView makes the adapter build a fresh row for position 0.
        View row = list().getAdapter().getView(0, null, list());
        assertEquals("春季养生要点", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.tv_health_01).getVisibility());
        // the pull gesture ends in the layout's refresh listener
        RefreshLvLayout refresh = (RefreshLvLayout) list().getParent();
        // The refresh listener is read from SwipeRefreshLayout's private field and called
        // directly. This stands in for a finished pull gesture without sending touch events.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(refresh)).onRefresh();
        assertTrue(refresh.isRefreshing());
        AppHost.runUntil(() -> !refresh.isRefreshing());
        assertEquals(3, list().getCount());
        AppHost.login("zhangwei", "123456");   // CHANGETX
        assertEquals("张伟 ▼", text(R.id.tv_currentUser));
        // Switching to another tab and back makes home reload for the logged-in user. That reload
        // fills the label fields and starts a refresh that the next lines wait out.
        tab("lv_tab4");
        tab("lv_tab1");
        assertEquals("高血压颈椎病失眠", text(R.id.tv_health_01) + text(R.id.tv_health_02) + text(R.id.tv_health_03));
        assertEquals(View.GONE, home.findViewById(R.id.tv_health_04).getVisibility());
        assertTrue(refresh.isRefreshing());
        AppHost.runUntil(() -> !refresh.isRefreshing());
        assertEquals(3, list().getCount());
        // 2.11: with no change of member or profile since, a return does not rebuild the names
        UserApp.getInstance().getUserInfo().put("REALNAME", "李四");
        tab("lv_tab4");
        tab("lv_tab1");
        assertEquals("张伟 ▼", text(R.id.tv_currentUser));
    }

    @Test
    public void serviceGates() throws Exception {
        home.findViewById(R.id.selfcheck).performClick();
        assertEquals(HlthLoginActivity.class.getName(), next());
        AppHost.login("zhangwei", "123456");
        while (next() != null) ;
        // An empty ID number makes the health record entry show the dialog asking the user to
        // complete their profile, instead of opening the screen.
        UserApp.getInstance().getUserInfo().put("USERIDCARDNO", "");
        home.findViewById(R.id.hlth_record).performClick();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("完善个人信息", shadowOf(dlg).getTitle());
        assertEquals("您即将使用的功能需要完整的个人信息资料，请您前往个人信息主页完善", shadowOf(dlg).getMessage());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the dialog's button posted, so the start of the info screen is queued
        // before next() reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyInfoActivity.class.getName(), next());
        UserApp.getInstance().getUserInfo().put("USERIDCARDNO", "110101198503150013");
        // With an ID number set, each entry opens its own screen. The two arrays are matched by
        // index.
        int[] gates = {R.id.selfcheck, R.id.hlth_record, R.id.appoint};
        Class<?>[] screens = {SelfCheckActivity.class, HlthRecordsListActivity.class, HlthAppointListActivity.class};
        for (int i = 0; i < 3; i++) {
            home.findViewById(gates[i]).performClick();
            assertEquals(screens[i].getName(), next());
        }
    }

    @Test
    @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
    public void reportEntryListsDownloadedReports() throws Exception {
        File dir = new File(UserApp.getAppStoragePath());
        dir.mkdirs();
        // A seed PDF from the project's stubs folder is copied into app storage, so the report
        // list has exactly one file. The path is resolved against the test's working directory.
        Files.copy(new File("stubs/server/seed/report.pdf").toPath(), new File(dir, "report.pdf").toPath());
        home.findViewById(R.id.xxbg).performClick();
        Intent it = shadowOf(main).getNextStartedActivity();
        // No pdfName extra makes PDFViewActivity show the list of downloaded reports rather than a
        // document.
        assertNull(it.getStringExtra("pdfName"));
        PDFViewActivity reports = Robolectric.buildActivity(PDFViewActivity.class, it).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) reports.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("已下载的报告", ((TextView) root.getChildAt(0)).getText().toString());
        ListView names = (ListView) root.getChildAt(1);
        assertEquals(1, names.getCount());
        assertEquals("report.pdf", names.getItemAtPosition(0));
        names.performItemClick(null, 0, 0);
        PDFViewActivity pdf = Robolectric.buildActivity(PDFViewActivity.class, shadowOf(reports).getNextStartedActivity()).setup().get();
        root = (ViewGroup) ((ViewGroup) pdf.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("report.pdf", ((TextView) root.getChildAt(0)).getText().toString());
        ViewGroup pages = (ViewGroup) ((ScrollView) root.getChildAt(1)).getChildAt(0);
        assertEquals(1, pages.getChildCount());
        Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
        // The rendered page keeps a 595:842 width-to-height ratio, using integer division. For
        // example, a 595 px wide bitmap is 842 px high.
        assertEquals(842 * page.getWidth() / 595, page.getHeight());
    }

    /** A home screen that is destroyed lets go of its CHANGETX receiver. */
    @Test
    public void destroyedHomeUnregistersItsReceiver() {
        Intent changeTx = new Intent("CHANGETX");
        // The receivers for CHANGETX are counted before a second MainActivity is set up and
        // destroyed. An equal count afterward means its home screen unregistered what it had
        // registered.
        int before = shadowOf(main.getApplication()).getReceiversForIntent(changeTx).size();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertEquals(before, shadowOf(main.getApplication()).getReceiversForIntent(changeTx).size());
    }
}
