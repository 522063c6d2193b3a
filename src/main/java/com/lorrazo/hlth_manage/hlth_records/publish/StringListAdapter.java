/*
 * Adapts a list of maps into single-text rows, each showing the map's value under displayKey.
 * setItems only swaps the list, so the caller must call notifyDataSetChanged afterwards.
 */
package com.lorrazo.hlth_manage.hlth_records.publish;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.app_common.ui.ViewHolder;
import com.lorrazo.hlth_manage.R;

import java.util.List;
import java.util.Map;

public class StringListAdapter extends BaseAdapter {

    private List<Map<String,Object>> items = null;
    private Context context;

    private String displayKey;



    public StringListAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    public void setDisplayKey(String displayKey) {
        this.displayKey = displayKey;
    }

    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items != null ? items.size(): 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        // A new row gets its own ViewHolder, and a recycled row reuses the one in its tag.
        if(convertView == null ) {
            vh = new ViewHolder(context,R.layout.basestring_item);
            convertView = vh.getRootView();
        }else{
            vh = (ViewHolder)convertView.getTag();
        }

        TextView tv = (TextView)vh.findView(R.id.string);
        // With no displayKey the text is left unchanged, so a recycled row keeps its earlier text.
        if(displayKey!=null){
            tv.setText(items.get(position).get(displayKey)+"");
        }
        return convertView;
    }

}
