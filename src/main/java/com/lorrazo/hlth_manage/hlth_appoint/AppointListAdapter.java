/*
 * List adapter that lets the base adapter build or recycle each row view, then passes that row's
 * data map and view to a binder if one is set. Activities assign the binder after the fragment has
 * created this adapter.
 */
package com.lorrazo.hlth_manage.hlth_appoint;

import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.fragment.adapter.CtListAdapter;
import com.lorrazo.weixun.msgview.MsgItemBinder;

import java.util.Map;

public class AppointListAdapter extends CtListAdapter {

    /**
     * Null means rows are shown exactly as the base adapter builds them.
     */
    public MsgItemBinder itemBinder = null;


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        if (itemBinder != null) {
            Map<String, Object> itemData = getItemMap(position);
            // Runs on every getView, recycled views included, so the binder replaces button
            // listeners on each call.
            itemBinder.bindView(itemData,v);
        }
        return v;
    }
}
