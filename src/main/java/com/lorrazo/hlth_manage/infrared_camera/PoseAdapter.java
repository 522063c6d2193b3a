/*
 * Supplies a fixed list of eight pose images to a list view, labelling each row with its 1-based
 * number and drawing a 2dp border around the one selected pose.
 */
package com.lorrazo.hlth_manage.infrared_camera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.app_common.ui.ViewHolder;
import com.lorrazo.app_common.ui.view.CircleImageView;
import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.hlth_manage.R;

public class PoseAdapter extends BaseAdapter
{
    /**
     * Row order follows this array; getCount and getItem read it directly, and getItem returns the
     * drawable resource id boxed as an Integer.
     */
    int[] poseImages ={
            R.drawable.pose_1,
            R.drawable.pose_2,
            R.drawable.pose_3,
            R.drawable.pose_4,
            R.drawable.pose_5,
            R.drawable.pose_6,
            R.drawable.pose_7,
            R.drawable.pose_8
    };
    private Context context;
    public PoseAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return poseImages != null ? poseImages.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return poseImages != null ? poseImages[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * -1 means no pose is selected, so no row gets a border.
     */
    private int selectedIndex = -1;

    /**
     * Only stores the index; rows show the change when the adapter redraws them, for example after
     * notifyDataSetChanged.
     */
    public void setSelectedIndex(int i) {
        selectedIndex = i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder(context, R.layout.pose_list_item);
            convertView = holder.getRootView();
        } else {
            // Recycled rows carry their holder in the view tag, so convertView must be a row
            // created by the branch above.
            holder = (ViewHolder) convertView.getTag();
        }
        CircleImageView circleImageView = (CircleImageView) holder.findView(R.id.circleview);
        TextView tvPoseName = (TextView) holder.findView(R.id.posename);
        tvPoseName.setText("姿势"+(position+1));
        circleImageView.setImageResource(poseImages[position]);
        // 选中的姿势显示边框
        if(selectedIndex == position) {
            // Every other row is reset to width 0 because a recycled view keeps the border from
            // the position it showed before.
            circleImageView.setBorderWidth(StringCodec.dipToPx(context, 2.0F));
        } else {
            circleImageView.setBorderWidth(0);
        }
        return convertView;
    }

}
