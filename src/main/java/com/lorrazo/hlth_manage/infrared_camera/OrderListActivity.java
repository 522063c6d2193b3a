/*
 * Hosts a swipe-refresh paged list fragment under a titled header and starts its first load when
 * created. URL actions from the tag views go to handleUrlCommand, which handles none of them here.
 * Resume and pause are reported to ActivityTracker.
 */
package com.lorrazo.hlth_manage.infrared_camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.app_common.ui.fragment.SwipeRefreshPgListFragment;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.hlth_manage.R;

public class OrderListActivity extends CtFragmentActivity {
    public SwipeRefreshPgListFragment listFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_order_list);
        // Looked up after setContentView; the fragment at frg_msg must be a
        // SwipeRefreshPgListFragment or the cast throws.
        listFragment = (SwipeRefreshPgListFragment) findFragment(R.id.frg_msg);
        initCtUi();
        listFragment.refresh(true);
    }

    protected void initCtUi() {
        // No data map is passed, so only the layout's own tag views are set up.
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity activity, View clickView, String cmdUrl) {
                return handleUrlCommand(clickView, cmdUrl);
            }
        });
        CtActEnvHelper.setViewValue(this, "middle_title", "预约上门");
    }

    /**
     * Returns false for every command; it is public and non-final, so a subclass can override it.
     */
    public boolean handleUrlCommand(View clickView, String cmd) {
        return false;
    }
    @Override
    protected void onResume() {
        // The tracker is told before super runs, both here and in onPause.
        com.lorrazo.common.helpers.ActivityTracker.onActivityResumed(this);
        super.onResume();
    }
    @Override
    protected void onPause() {
        com.lorrazo.common.helpers.ActivityTracker.onActivityPaused(this);
        super.onPause();
    }
}
