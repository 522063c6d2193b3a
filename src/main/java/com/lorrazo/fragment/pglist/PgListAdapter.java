package com.lorrazo.fragment.pglist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorrazo.ba.ctact.CtActEnvHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter over a list of row maps. Each row inflates the item layout and binds its tag-driven
 * views (named views, ${KEY} texts, URL tags) to the row's map.
 */
public class PgListAdapter extends BaseAdapter {
    public Activity theAct;
    /**
     * Binds the rows' ct views; without it rows are bound with no URL listener.
     */
    public CtActEnvHelper.CtEnvViewEvents theCtUIEvt;
    public PgListCallbacks.ItemFilter itemFilter;
    protected int itemLayoutId;
    protected List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();

    public void setTheAct(Activity act) {
        theAct = act;
    }

    public void setItemLayoutId(int layoutId) {
        itemLayoutId = layoutId;
    }

    /**
     * Replaces the rows, or appends them when append is true. Rows the itemFilter rejects are
     * left out.
     */
    public void setItemList(List<Map<String, Object>> list, boolean append) {
        if (!append)
            itemList = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> item : list) {
            if (itemFilter == null || itemFilter.accept(item))
                itemList.add(item);
        }
        notifyDataSetChanged();
    }

    public List<Map<String, Object>> getItemList() {
        return itemList;
    }

    public Map<String, Object> getItemMap(int position) {
        return itemList.get(position);
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemMap(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null)
            row = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        // Bound again on every call, so a recycled row shows this item's values.
        if (theCtUIEvt != null)
            theCtUIEvt.bindView(row, getItemMap(position));
        else
            CtActEnvHelper.createCtTagUIEx(theAct, row, getItemMap(position), null);
        return row;
    }
}
