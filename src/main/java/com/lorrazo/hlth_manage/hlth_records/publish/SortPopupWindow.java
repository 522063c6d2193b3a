/*
 * Pops up a fixed-size list of sort options, each shown by its NAME value, and reports the tapped
 * row's position to a SelectPopup.OnItemSelectListener. Callers load the options through setItems
 * and map the position back to their own list.
 */
package com.lorrazo.hlth_manage.hlth_records.publish;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.hlth_manage.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SortPopupWindow extends PopupWindow implements
        AdapterView.OnItemClickListener {

    private ListView listView;
    private StringListAdapter adapter;
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    private com.lorrazo.weixun.wxpub.SelectPopup.OnItemSelectListener listener;
    private Context context;

    public SortPopupWindow(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public void setOnSortSelectedListener(com.lorrazo.weixun.wxpub.SelectPopup.OnItemSelectListener listener) {
        this.listener = listener;
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.sort_layout, null);
        setContentView(view);

        // The size is converted from dp, so the popup is 100 by 400 dp at any screen density.
        setWidth(StringCodec.dipToPx(context, 100));
        setHeight(StringCodec.dipToPx(context, 400));
        setFocusable(true);

        // The background is fully transparent, so only the inflated layout is visible.
        setBackgroundDrawable(new ColorDrawable(0x00000000));

        listView = (ListView) view.findViewById(R.id.listview);
        adapter = new StringListAdapter(context, items);
        adapter.setDisplayKey("NAME");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * 设置/刷新排序列表
     */
    public void setItems(List<Map<String, Object>> items) {
        // A null list is ignored and the current options stay. Otherwise the adapter keeps the
        // given list itself, not the window's items field.
        if (items != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a listener, a tap does nothing, and the popup is not dismissed here.
        if (listener != null) {
            listener.onItemSelect(position);
        }
    }
}
