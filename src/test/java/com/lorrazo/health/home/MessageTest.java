/*
 * Each test starts a backend server. MainActivity is built lazily on the first tab() call, so a
 * test can log in before it exists. Detail screens are built from the intent that a tap started,
 * and each wait uses AppHost.runUntil until a network-filled field or tag appears. Favourite state
 * is read from the star button's tag, which switches between the fav and unfav commands. Sharing
 * goes through the platform popup and the system chooser, and the resulting hit count is read
 * straight from the server over HTTP.
 */
package com.lorrazo.health.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.netted.health.R;

import com.lorrazo.app_common.ui.view.bannerview.BannerViewPager;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.health.main.AppHost;
import com.lorrazo.health.main.MainActivity;
import com.lorrazo.hlth_account.HlthCollectionActivity;
import com.lorrazo.hlth_account.HlthLoginActivity;
import com.lorrazo.share.model.SharePlatform;
import com.lorrazo.share.model.SharePlatforms;
import com.lorrazo.share.widget.ShareHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Messages tab, message detail, favourites and share. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    private BackendServer backend;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        AppHost.allowEmbeddedActivities();
        backend = AppHost.startBackend();
    }

    @After
    public void stop() {
        backend.stop();
    }

    private static ListView list(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The tab's activity is fetched after the click. The wait holds until its list exists and has
     * rows, so callers can index rows at once.
     */
    private Activity tab(String tag) throws Exception {
        if (main == null)
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getWindow().getDecorView().findViewWithTag(tag).performClick();
        Activity a = main.getLocalActivityManager().getActivity(tag);
        AppHost.runUntil(() -> list(a) != null && list(a).getCount() > 0);
        return a;
    }

    /** Taps row of the list on screen a and shows the message detail it opens. */
    private ActivityController<MsgInfoActivity> open(Activity a, int row) throws Exception {
        // The row is clicked by position and id with no view. The detail's start is then read from
        // main's queue.
        list(a).performItemClick(null, row, row);
        return show(shadowOf(main).getNextStartedActivity());
    }

    /**
     * A non-empty title shows the detail's content has arrived from the server.
     */
    private static ActivityController<MsgInfoActivity> show(Intent it) throws Exception {
        ActivityController<MsgInfoActivity> c = Robolectric.buildActivity(MsgInfoActivity.class, it).setup();
        AppHost.runUntil(() -> text(c.get(), R.id.lesson_name).length() > 0);
        return c;
    }

    private static void tapUntil(Activity a, String tag, String newTag) throws Exception {
        // The star is looked up before the click, so the wait watches the same view while its tag
        // switches to newTag.
        View star = a.findViewById(R.id.iv_hit);
        a.getWindow().getDecorView().findViewWithTag(tag).performClick();
        AppHost.runUntil(() -> newTag.equals(star.getTag()));
        assertEquals(newTag, star.getTag());
    }

    /** Asks the backend stand-in directly. */
    private static String backend(String query) {
        // The query is appended to the server URL, and the body is read whole and decoded as
        // UTF-8. Any failure is rethrown unchecked, so a runUntil lambda can call this without
        // handling a checked exception.
        try (InputStream in = new URL(UserApp.getServerUrl() + query).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void messagesTabListsTheUsersMessages() throws Exception {
        AppHost.login("zhangwei", "123456");
        Activity msgs = tab("lv_tab2");
        assertEquals(2, list(msgs).getCount());
        View row = list(msgs).getAdapter().getView(0, null, list(msgs));
        assertEquals("红外读图报告已生成", ((TextView) row.findViewById(R.id.title)).getText().toString());
        MsgInfoActivity info = open(msgs, 1).get();
        assertEquals("欢迎使用健康管理", text(info, R.id.lesson_name));
    }

    @Test
    public void articleDetailWithItsPictures() throws Exception {
        MsgInfoActivity info = open(tab("lv_tab1"), 1).get();
        assertEquals("详情", text(info, R.id.middle_title));
        assertEquals("红外热成像检查是什么", text(info, R.id.lesson_name));
        assertEquals("红外热成像通过采集人体表面温度分布，辅助评估身体状态，无辐射、无创伤。", text(info, R.id.lesson_brief));
        BannerViewPager banner = info.findViewById(R.id.layout_guide);
        assertEquals(View.VISIBLE, banner.getVisibility());
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        assertEquals(4, pager.getAdapter().getCount());   // 2 pictures and the copies at both ends
        ImageView shown = (ImageView) pager.getChildAt(0);
        // The wait holds until the downloaded picture replaces the placeholder, which shows as a
        // bitmap 320 px wide.
        AppHost.runUntil(() -> shown.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 320);
        assertEquals(320, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void favouriteNeedsLoginAndIsKept() throws Exception {
        // The controller is kept so the screen can be paused and resumed after login.
        ActivityController<MsgInfoActivity> c = open(tab("lv_tab1"), 0);
        MsgInfoActivity info = c.get();
        Button star = info.findViewById(R.id.iv_hit);
        star.performClick();
        // Before login, tapping the star opens the login screen, and its tag stays on the fav
        // command.
        assertEquals(HlthLoginActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertEquals("cmd://wx_hit_fav/", star.getTag());
        AppHost.login("zhangwei", "123456");
        // Pausing and resuming takes the screen through onResume again, now with the logged-in
        // user.
        c.pause().resume();
        tapUntil(info, "cmd://wx_hit_fav/", "cmd://wx_hit_unfav/");
        assertEquals(info.getResources().getColor(R.color.lr_yellow), star.getCurrentTextColor());
        // A new detail built from the same intent must load the unfav state from the server. This
        // shows the favourite was kept and not only held in the first screen.
        MsgInfoActivity again = show(info.getIntent()).get();
        AppHost.runUntil(() -> "cmd://wx_hit_unfav/".equals(again.findViewById(R.id.iv_hit).getTag()));
        tapUntil(again, "cmd://wx_hit_unfav/", "cmd://wx_hit_fav/");
    }

    @Test
    public void favouritesListFromMine() throws Exception {
        AppHost.login("zhangwei", "123456");
        // Exactly one article is made a favourite first, so the favourites list is expected to
        // hold one row.
        tapUntil(open(tab("lv_tab1"), 1).get(), "cmd://wx_hit_fav/", "cmd://wx_hit_unfav/");
        main.getWindow().getDecorView().findViewWithTag("lv_tab4").performClick();
        main.getLocalActivityManager().getActivity("lv_tab4").getWindow().getDecorView()
                .findViewWithTag("act://com.lorrazo.hlth_account.HlthCollectionActivity/?checkLogin=1").performClick();
        HlthCollectionActivity favs = Robolectric.buildActivity(HlthCollectionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("收藏", text(favs, R.id.middle_title));
        AppHost.runUntil(() -> list(favs).getCount() > 0);
        assertEquals(1, list(favs).getCount());
        View row = list(favs).getAdapter().getView(0, null, list(favs));
        ImageView image = row.findViewById(R.id.image);
        AppHost.runUntil(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 320);
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The title is read by layout position: the first child of the second child of the image's
        // parent.
        assertEquals("红外热成像检查是什么", ((TextView) ((ViewGroup) ((ViewGroup) image.getParent()).getChildAt(1)).getChildAt(0)).getText().toString());
    }

    @Test
    public void shareAMessage() throws Exception {
        MsgInfoActivity info = open(tab("lv_tab1"), 0).get();
        View share = info.getWindow().getDecorView().findViewWithTag("cmd://share/");
        String[] labels = {"微信", "朋友圈", "QQ", "QQ空间"};
        // The share view is clicked again on each pass, because choosing a platform closes the
        // popup. The toast is reset afterward so the next pass waits for a new toast, not the
        // previous one.
        for (int i = 0; i < 4; i++) {
            share.performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            GridView grid = popup.getContentView().findViewById(com.lorrazo.common.R.id.platform_grid);
            assertEquals(4, grid.getCount());
            assertEquals(labels[i], ((SharePlatform) grid.getItemAtPosition(i)).getLabel());
            grid.performItemClick(null, i, i);
            assertFalse(popup.isShowing());
            AppHost.runUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        String hit = "ctweixun.nx?action=getHit&userId=10001&itemId=5001&hitType=3";
        // The count is polled until the server reports it, since the share hits are sent without
        // the test waiting on them.
        AppHost.runUntil(() -> backend(hit).contains("\"hitCount\":\"1\""));
        assertTrue(backend(hit).contains("\"hitCount\":\"1\""));
        // the other way is the system chooser
        ShareHelper helper = new ShareHelper();
        helper.share(info, "春季养生要点", null);
        // The OTHER platform does not use the popup. It starts the system chooser, whose wrapped
        // intent carries the shared text.
        helper.shareTo(SharePlatforms.OTHER);
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("请选择分享方式", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("春季养生要点", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
