/*
 * Drop-down popup that lists members through MemberAdapter in a ListView inflated from
 * pop_list_layout. The caller registers an OnMemberSelectedListener, and a tap reports the row
 * position to it and then dismisses the popup. Positions are adapter positions, so the caller maps
 * them back onto the same members list it passed in.
 */
package com.lorrazo.hlth_account;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;
import java.util.Map;

public class MemberPopupWindow extends PopupWindow implements AdapterView.OnItemClickListener {
    /**
     * Receives the adapter position of the tapped row; no member data is passed.
     */
    public interface OnMemberSelectedListener {
        void onMemberSelected(int position);
    }

    private Context context;
    private ListView listView;
    private MemberAdapter memberAdapter;
    private boolean showAddItem = true;
    private List<Map<String, Object>> members;
    private OnMemberSelectedListener selectionListener;

    public MemberPopupWindow(Context context, List<Map<String, Object>> members) {
        super(context);
        this.context = context;
        this.members = members;
        initView("");
    }
    public void setSelectionListener(OnMemberSelectedListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * The constructor passes an empty extraInfo, so the adapter's extra text is always empty.
     */
    private void initView(String extraInfo) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_list_layout, null);
        setContentView(contentView);

        // dpToPx converts the fixed 150dp width to pixels; the height wraps the list.
        setWidth(dpToPx(context, 150));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        listView = (ListView) contentView.findViewById(R.id.listview);
        memberAdapter = new MemberAdapter(context, members);
        // showAddItem is always true here, so the adapter is always asked to show the add item.
        memberAdapter.setShowAddItem(showAddItem);
        memberAdapter.setExtraText(extraInfo);
        listView.setAdapter(memberAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener is optional, and the popup dismisses whether or not one is set.
        if (selectionListener != null)
            selectionListener.onMemberSelected(position);
        dismiss();
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to nearest. For example, 150dp at density 2.0
        // gives 300.5, which casts to 300, and at density 1.5 it gives 225.5, which casts to 225.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

}
