/*
 * Binds one list row per item map. The row layout is inflated once through a ViewHolder and then
 * reused. Title and content text come straight from the map. The image is either fetched from the
 * server using the first attachment's ID or set to a default drawable.
 */
package com.lorrazo.health.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.netted.health.R;

import com.lorrazo.app_common.ui.ViewHolder;
import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.fragment.adapter.CtListAdapter;

import java.util.List;
import java.util.Map;

public class HomeItemAdapter extends CtListAdapter {

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id, and HomeListFragment's click handler uses that
        // id as an index back into the item list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder(theAct, R.layout.act_home_item);
            convertView = holder.getRootView();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Map<String, Object> item = this.getItemMap(position);
        ImageView image = (ImageView) holder.findView(R.id.image);
        TextView title = (TextView) holder.findView(R.id.title);
        TextView content = (TextView) holder.findView(R.id.content);
        // Concatenating with an empty string turns a missing value into the text "null" rather
        // than throwing.
        title.setText(item.get("标题") + "");
        content.setText(item.get("内容") + "");

        List<Map<String, Object>> attachments = StringCodec.toItemList(item, null, "附件信息", "附件信息");
        if (attachments.size() > 0) {
            // Only the first attachment is shown, and the cacheKey includes the item's own ID.
            String imgUrl = UserApp.getServerUrl() + "ctweixun.nx?action=getPic&picId=" + attachments.get(0).get("ID")
                    + "&sizeType=1&loadingImgRes=otherbg"
                    + "&cacheKey=HOME_ITEM_" + item.get("ID");
            CtWebImageLoader.loadImageUrlToView(theAct, image, imgUrl);
        } else {
            // The default is set explicitly because a recycled row may still hold the previous
            // item's image.
            image.setImageDrawable(theAct.getResources().getDrawable(R.drawable.default_img));
        }
        return convertView;
    }
}
