package com.lorrazo.hlth_account;

import android.view.View;
import android.widget.TextView;

import com.lorrazo.health.main.AppHost;
import com.lorrazo.health.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BackendLoginTest {
    private BackendServer backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void seededUserLogsInAndMineShowsTheName() throws Exception {
        AppHost.allowEmbeddedActivities();
        backend = AppHost.startBackend();
        AppHost.login("zhangwei", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tabs = main.getWindow().getDecorView().findViewWithTag("cttabhost");
        tabs.findViewWithTag("lv_tab4").performClick();
        View mine = main.getLocalActivityManager().getActivity("lv_tab4").getWindow().getDecorView();
        assertEquals("张伟", ((TextView) mine.findViewWithTag("${REALNAME}")).getText().toString());
    }
}
