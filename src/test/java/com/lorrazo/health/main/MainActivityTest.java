package com.lorrazo.health.main;

import android.view.View;

import com.lorrazo.health.home.HlthHomeActivity;
import com.lorrazo.hlth_account.HlthMineActivity;
import com.lorrazo.hlth_message.HlthHomeMsgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsThroughHealthAppWithItsThreeTabs() throws Exception {
        AppHost.allowEmbeddedActivities();
        BackendServer backend = AppHost.startBackend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof HealthApp);
        View host = main.getWindow().getDecorView().findViewWithTag("cttabhost");
        assertTrue(main.getLocalActivityManager().getActivity("lv_tab1") instanceof HlthHomeActivity);
        host.findViewWithTag("lv_tab2").performClick();
        assertTrue(main.getLocalActivityManager().getActivity("lv_tab2") instanceof HlthHomeMsgActivity);
        host.findViewWithTag("lv_tab4").performClick();
        assertTrue(main.getLocalActivityManager().getActivity("lv_tab4") instanceof HlthMineActivity);
        assertTrue(host.findViewWithTag("lv_tab4").isSelected());
        backend.stop();
    }
}
