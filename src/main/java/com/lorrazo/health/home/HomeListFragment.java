/*
 * Shows a paged, pull-to-refresh list of home items for one type ID, which newInstance passes in
 * through the fragment arguments. initDataHolders installs a HomeItemAdapter, and applyTagConfig
 * builds the data URL from the type ID. onResume reloads the list only when the signed-in user ID
 * differs from the one used for the last load. Tapping a row opens the message detail screen for
 * that item's ID.
 */
package com.lorrazo.health.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.netted.health.R;

import com.lorrazo.app_common.ui.fragment.SwipeRefreshPgListFragment;
import com.lorrazo.ba.ct.UserApp;

import java.util.Map;

public class HomeListFragment extends SwipeRefreshPgListFragment {

    private String typeId;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public static HomeListFragment newInstance(String typeId) {
        Bundle bundle = new Bundle();
        bundle.putString("typeId", typeId);
        HomeListFragment fragment = new HomeListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The id equals the row position (see HomeItemAdapter.getItemId), so it is range-checked
        // against the list before indexing.
        if (id < 0 || id >= listAdapter.getItemList().size())
            return;
        Map<String, Object> item = listAdapter.getItemMap((int) id);
        UserApp.openUrl(getActivity(), "act://com.lorrazo.health.home.MsgInfoActivity/?Id=" + item.get("ID"));

    }

    @Override
    protected void initDataHolders() {
        super.initDataHolders();
        listAdapter = new HomeItemAdapter();
    }

    @Override
    protected void setupListView() {
        super.setupListView();
        setPullLoadEnabled(false);
    }

    @Override
    public void applyTagConfig() {
        listAdapter.setItemLayoutId(R.layout.act_home_item);
        if (getArguments() != null) {
            // With arguments present but no typeId key, the type falls back to "0"; with no
            // arguments at all it is "81".
            typeId = getArguments().getString("typeId", "0");
        } else {
            typeId = "81";
        }
        urlHeader = "/ct/utf8cv.nx?dataType=json&itemId=1&cvId=113880&addparam_typeId="
                + typeId;
        super.applyTagConfig();
    }

    @Override
    protected void onPageDataLoaded() {
        super.onPageDataLoaded();
    }

    /**
     * Because every new key starts with "UID=", it never equals this empty start value, so the
     * first resume always loads. A later change from UID=5 to UID=7 loads again.
     */
    private String lastLoadKey = "";

    @Override
    public void onResume() {
        super.onResume();
        String nwKey = "UID=" + UserApp.getInstance().getUserIdStr();
        if (lastLoadKey.equals(nwKey))
            return;
        lastLoadKey = nwKey;
        loadUrl("type=1");
        refresh(true);
    }


}
