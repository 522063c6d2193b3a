/*
 * Favorites screen: a title bar plus a list fragment of saved items, re-checked each time the
 * screen resumes. refreshCollection builds a key from the user id and a stored per-user value. It
 * reloads the fragment only when that key differs from the last one, so returning to the screen
 * under the same key keeps the current list.
 */
package com.lorrazo.hlth_account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.ActivityTracker;
import com.lorrazo.fragment.CtFragmentActivity;

public class HlthCollectionActivity extends CtFragmentActivity {
    public HlthCollectionFragment collectionFragment;
    private String lastQueryKey = "";

    /**
     * onViewUrlExec always returns false, so no view URL is handled by this screen itself.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return onViewUrlExec(view, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_hlth_collection);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this, "middle_title", "收藏");
    }

    private boolean onViewUrlExec(View view, String url) {
        return false;
    }

    @Override
    protected void onResume() {
        ActivityTracker.onActivityResumed(this);
        super.onResume();
        refreshCollection();
    }

    @Override
    protected void onPause() {
        ActivityTracker.onActivityPaused(this);
        super.onPause();
    }

    public void refreshCollection() {
        String cFltr = "UID=" + UserApp.getInstance().getUserId();
        cFltr += "&DTID=" + UserApp.getInstance().getStoredValue("PLAZAWXBBS_" + UserApp.getInstance().getUserIdStr());
        // On the first resume lastQueryKey is empty and the key starts with "UID=", so the list
        // always loads once.
        if (lastQueryKey.equals(cFltr))
            return;
        lastQueryKey = cFltr;
        collectionFragment = (HlthCollectionFragment) findFragment(R.id.frg_wxlist);
        // The query sent is fixed at type=1. The built key only decides whether to reload and is
        // not sent itself.
        collectionFragment.setQueryParams("type=1");
        collectionFragment.loadData(true);
        collectionFragment.onUrlExecEvent = urlExecEvent;
    }

}
