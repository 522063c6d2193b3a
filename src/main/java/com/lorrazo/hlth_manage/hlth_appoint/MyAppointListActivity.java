/*
 * Lists the current user's appointments using AppointListFragment with an AppointStatusBinder.
 * Loading happens in onResume through refreshList. refreshList builds a key from the user id and a
 * stored value, and reloads only when the key differs from the last one. Returning to the screen
 * with the same key therefore keeps the current list.
 */
package com.lorrazo.hlth_manage.hlth_appoint;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.ActivityTracker;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.hlth_manage.R;

public class MyAppointListActivity extends CtFragmentActivity{
    public AppointListFragment listFragment;

    /**
     * Starting empty makes the first refresh always load, because curParam always begins with
     * "UID=".
     */
    private String lastParams = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_appointlist);
        CtActEnvHelper.createCtTagUI(this,null,urlExecListener);
        CtActEnvHelper.setViewValue(this,"middle_title","我的预约");
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity fromActivity, View fromView, String actUrl) {
            return MyAppointListActivity.this.handleUrlExec(fromView, actUrl);
        }
    };
    public boolean handleUrlExec(View cmdView, String actUrl){
        return false;
    }

    @Override
    protected void onResume() {
        ActivityTracker.onActivityResumed(this);
        super.onResume();
        // Runs after super.onResume, so the fragment from the layout is already available.
        refreshList();
    }

    @Override
    protected void onPause() {
        ActivityTracker.onActivityPaused(this);
        super.onPause();
    }

    public void refreshList(){
        // The key is built from "PLAZAWXBBS_" plus the user id string. curParam only decides
        // whether to reload; the fragment itself is always queried with "type=1".
        String curParam = "UID="+ UserApp.getInstance().getUserId()+"&DTID="+UserApp.getInstance().getStoredValue("PLAZAWXBBS_"+UserApp.getInstance().getUserIdStr());
        if(!lastParams.equals(curParam)){
            lastParams = curParam;
            // The fragment is found here, not in onCreate, so listFragment stays null until the
            // first refresh.
            listFragment = (AppointListFragment) findFragment(R.id.frg_wxlist);
            ((AppointListAdapter) listFragment.listAdapter).itemBinder = new AppointStatusBinder();
            ((AppointListAdapter) listFragment.listAdapter).itemBinder.init(this,listFragment.listHelper);
            listFragment.setQueryParams("type=1");
            listFragment.loadData(true);
            // The URL listener is set after loadData starts, so it is in place for any later URL
            // events from the list.
            listFragment.urlExecEvent = urlExecListener;
        }
    }
}
