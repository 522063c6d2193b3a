package com.lorrazo.hlth_message;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.netted.health.R;

import com.lorrazo.app_common.ui.fragment.SwipeRefreshPgListFragment;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.health.home.HomeItemAdapter;

import java.util.Map;

/**
 * The messages tab: the current user's messages (cvId from the app setting
 * APP_SETTINGS.MY_MESSAGES.CVID) in a paged swipe-refresh list, rows drawn like the home list's.
 * A tap opens MsgInfoActivity for that message. The list reloads when the user changes.
 */
public class HlthHomeMsgActivity extends CtFragmentActivity {
    public SwipeRefreshPgListFragment listFragment;
    private String lastLoadKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_home_msg);
        listFragment = (SwipeRefreshPgListFragment) findFragment(R.id.frg_msg);
        // The fragment is already attached and its view created, so the adapter is swapped in
        // here and handed to the list view again.
        HomeItemAdapter adapter = new HomeItemAdapter();
        adapter.setTheAct(this);
        adapter.theCtUIEvt = listFragment.ctViewEvents;
        adapter.setItemLayoutId(R.layout.act_home_item);
        listFragment.listAdapter = adapter;
        listFragment.setListAdapter(adapter);
        listFragment.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0 || position >= listFragment.listAdapter.getItemList().size())
                    return;
                Map<String, Object> item = listFragment.listAdapter.getItemMap(position);
                UserApp.openUrl(HlthHomeMsgActivity.this, "act://com.lorrazo.health.home.MsgInfoActivity/?Id=" + item.get("ID"));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        String nwKey = "UID=" + UserApp.getInstance().getUserIdStr();
        if (lastLoadKey.equals(nwKey))
            return;
        lastLoadKey = nwKey;
        listFragment.dataHolder.urlHeader = "/ct/cv.nx?dataType=json&cvId="
                + UserApp.getInstance().getSettingValue("APP_SETTINGS.MY_MESSAGES.CVID");
        listFragment.loadUrl("type=1");
        listFragment.refresh(true);
    }
}
