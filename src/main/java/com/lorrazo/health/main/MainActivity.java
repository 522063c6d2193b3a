/*
 * Hosts the app's tabbed main screen. onCreate lays out act_main and registers three tabs for the
 * home, message and mine activities. It then runs home-login handling and binds the Ct tag UI. The
 * UI's URL callback routes to handleViewUrl, which returns false for every URL. onResume and
 * onPause report the activity to ActivityTracker before calling the base.
 */
package com.lorrazo.health.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.netted.health.R;

import com.lorrazo.ba.ct.UrlParsers;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.ActivityTracker;
import com.lorrazo.fragment.CtTabActivity;
import com.lorrazo.health.home.HlthHomeActivity;
import com.lorrazo.hlth_account.HlthMineActivity;
import com.lorrazo.hlth_message.HlthHomeMsgActivity;

public class MainActivity extends CtTabActivity {
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity ctx, View ctView, String url) {
			return handleViewUrl(ctView, url);
		}
	};
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);
		setupTabs();
        //首页登录处理
        UrlParsers.handleHomeLogin(this, true, false);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
	}
    /**
     * Returning false tells the Ct tag UI that this screen did not handle the URL.
     */
    public boolean handleViewUrl(View v, String url){
        return false;
    }

	private void setupTabs() {
        tabHostTag = "cttabhost";
		// Clearing the inherited list first leaves exactly the three tabs added below before
		// initTabs builds them.
		tabClasses.clear();
        addTab("lv_tab1", HlthHomeActivity.class);
        addTab("lv_tab2", HlthHomeMsgActivity.class);
        addTab("lv_tab4", HlthMineActivity.class);
		initTabs();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    protected void onResume() {
        // The tracker is notified before the base lifecycle method runs, in both onResume and
        // onPause.
        ActivityTracker.onActivityResumed(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        ActivityTracker.onActivityPaused(this);
        super.onPause();
    }
}
