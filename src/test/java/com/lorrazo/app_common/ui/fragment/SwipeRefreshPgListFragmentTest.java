package com.lorrazo.app_common.ui.fragment;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorrazo.app_common.ui.Screen;
import com.lorrazo.health.main.AppHost;
import com.lorrazo.hlth_manage.infrared_camera.OrderListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import backend.BackendServer;
import cn.netted.health.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The paged list fragment and its RefreshLvLayout, pulled by a finger. */
@RunWith(RobolectricTestRunner.class)
public class SwipeRefreshPgListFragmentTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        AppHost.allowEmbeddedActivities();
        backend = AppHost.startBackend();
        // the refresh spinner reports its end through the view's own animation callback
        ShadowView.setUseRealViewAnimations(true);
    }

    @After
    public void tearDown() {
        ShadowView.setUseRealViewAnimations(false);
        backend.stop();
    }

    /** The hint in the list's footer, or null when the list has no footer. */
    private static String hint(SwipeRefreshPgListFragment list) {
        if (list.getListView().getFooterViewsCount() == 0) return null;
        return ((TextView) list.getView().findViewById(R.id.pull_to_loading_text)).getText().toString();
    }

    /** Pull up for the next page, pull down to refresh. */
    @Test
    public void pullUpLoadsTheNextPageAndPullDownRefreshes() throws Exception {
        AppHost.login("caitu01", "654321");
        // a screen holding the fragment with this tag, started as OrderListActivity starts its own
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
        FrameLayout box = new FrameLayout(host);
        box.setId(View.generateViewId());
        host.setContentView(box);
        SwipeRefreshPgListFragment list = new SwipeRefreshPgListFragment();
        host.getSupportFragmentManager().beginTransaction().add(box.getId(), list,
                "item_layout=act_order_list_item;urlHeader=/ct/cvt.nx?isWM=1&cvtId=115040;pageSize=2;alwaysShowProgress=1;noMoreDataHint=没有更多评估单").commitNow();
        list.refresh(true);
        View screen = list.getView();
        AppHost.runUntil(() -> list.listAdapter.getCount() == 2);
        assertNull(hint(list));
        Dialog progress;
        synchronized (backend) { // the backend answers after the cancel
            Screen.drag(screen, 300, 100);
            assertEquals("正在加载...", hint(list));
            progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }
        AppHost.runUntil(() -> "操作已取消".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(hint(list));
        Screen.drag(screen, 300, 100);
        AppHost.runUntil(() -> list.listAdapter.getCount() == 3);
        assertEquals("没有更多评估单", hint(list));
        assertFalse(progress.isShowing());
        Screen.drag(screen, 100, 300);
        assertTrue(list.refreshLayout.isRefreshing());
        Screen.frames(screen, 500);
        AppHost.runUntil(() -> list.listAdapter.getCount() == 2 && !list.refreshLayout.isRefreshing());
        assertNull(hint(list));
    }

    /** The order list screen: the tag's URL, the server's refusal over the rows kept, then the error when the server is gone. */
    @Test
    public void orderListShowsTheServersRefusalAndTheErrorWhenTheServerIsDown() throws Exception {
        AppHost.login("caitu01", "654321");
        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class).setup().visible().get();
        SwipeRefreshPgListFragment list = orders.listFragment;
        AppHost.runUntil(() -> list.listAdapter.getCount() == 3);
        backend.stop();
        backend = AppHost.startBackend(); // a new server knows no session
        ShadowToast.reset();
        Screen.drag(list.getView(), 100, 300);
        Screen.frames(list.getView(), 500);
        AppHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.listAdapter.getCount());
        assertFalse(list.refreshLayout.isRefreshing());
        backend.stop();
        ShadowToast.reset();
        Screen.drag(list.getView(), 100, 300);
        Screen.frames(list.getView(), 500);
        AppHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
        assertFalse(list.refreshLayout.isRefreshing());
    }
}
