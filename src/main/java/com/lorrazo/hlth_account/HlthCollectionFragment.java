/*
 * List fragment for the favorites screen that installs a CtListHelper and an
 * AttachmentListAdapter. Its other overrides only call the parent implementation.
 */
package com.lorrazo.hlth_account;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.fragment.list.CtListFragment;
import com.lorrazo.fragment.list.CtListHelper;

public class HlthCollectionFragment extends CtListFragment {

    @Override
    protected void initListComponents() {
        listHelper = new CtListHelper();
        listAdapter = new AttachmentListAdapter();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void refresh() {
        super.refresh();
    }
}
