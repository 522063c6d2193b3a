/*
 * Binds a list of member maps to pop_jr_item rows, each showing the map's 真实姓名 value. When
 * setShowAddItem(true) is on, the list's last element is shown as an add entry, with the add icon
 * and the text 添加 in place of a member name.
 */
package com.lorrazo.hlth_account;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.app_common.ui.ViewHolder;

import java.util.List;
import java.util.Map;

public class MemberAdapter extends BaseAdapter {

    /**
     * When true, the row at position items.size()-1 becomes the add entry instead of a member.
     */
    private boolean showAddItem;
    private List<Map<String,Object>> items = null;
    private Context context;
    private String extraText;

    public MemberAdapter(Context context, List<Map<String,Object>> items){
        this.context = context;
        this.items = items;
    }

    public void setShowAddItem(boolean showAddItem){
        this.showAddItem=showAddItem;
    }

    public void setExtraText(String str) {
        extraText = str;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is not reached for it.
        return items != null?items.size():0;
    }

    @Override
    public Object getItem(int position) {
        return items != null?items.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A new row builds a ViewHolder from the layout; a recycled row reuses the holder kept in
        // its tag.
        if (view == null){
            holder = new ViewHolder(context, R.layout.pop_jr_item);
            view = holder.getRootView();
        }else{
            holder = (ViewHolder)view.getTag();
        }

        TextView tvName = (TextView)holder.findView(R.id.tv_name);
        ImageView ivAdd = (ImageView)holder.findView(R.id.iv_add);

        // Both branches set the icon's visibility and the text, so a recycled row never keeps the
        // previous row's state. For example, with 3 items and showAddItem on, position 2 is the
        // add row.
        if(showAddItem && position == items.size()-1){
            ivAdd.setVisibility(View.VISIBLE);
            tvName.setText("添加");
        }else{
            ivAdd.setVisibility(View.GONE);
            // String concatenation shows a missing name as the text "null".
            tvName.setText(""+items.get(position).get("真实姓名"));
        }

        return view;
    }
}
