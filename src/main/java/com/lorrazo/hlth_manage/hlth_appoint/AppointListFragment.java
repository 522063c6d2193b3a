/*
 * List fragment whose only change from its base is creating a plain CtListHelper and an
 * AppointListAdapter as its list components. This lets the owning activities cast listAdapter and
 * attach a row binder. The other overrides only call their base versions.
 */
package com.lorrazo.hlth_manage.hlth_appoint;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.fragment.list.CtListFragment;
import com.lorrazo.fragment.list.CtListHelper;

public class AppointListFragment extends CtListFragment {
    @Override
    protected void initListComponents() {
        // HlthAppointListActivity and MyAppointListActivity read these two fields and cast
        // listAdapter after finding the fragment.
        listHelper = new CtListHelper();
        listAdapter = new AppointListAdapter();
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

    @Override
    protected void reset() {
        super.reset();
    }

}
