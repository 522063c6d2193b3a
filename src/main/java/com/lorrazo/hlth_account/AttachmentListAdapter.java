/*
 * Adapter for list rows that sets the picture in each row's "image" view. An item with at least
 * one entry in its "附件信息" list gets that entry's picture loaded from the server, and any other
 * item gets the default image. Rows without an image view keep what the base adapter built.
 */
package com.lorrazo.hlth_account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.fragment.adapter.CtListAdapter;

import java.util.List;
import java.util.Map;

public class AttachmentListAdapter  extends CtListAdapter {

    @Override
    public View getView(int itemIndex, View convertView, ViewGroup parent) {
        View ret = super.getView(itemIndex, convertView, parent);
        Map<String,Object> itemMap = getItemMap(itemIndex);
        ImageView image = (ImageView) CtActEnvHelper.findSubviewOfCtName(ret,"image");
        if (image!=null) {
            List<Map<String,Object>> attachments = StringCodec.toItemList(itemMap, null, "附件信息", "附件信息");
            if (attachments.size()>0) {
                // Only the first attachment's ID goes into the picture URL; the other query
                // parameters are fixed.
                String imgUrl = UserApp.getServerUrl() +"ctweixun.nx?action=getPic&picId="+attachments.get(0).get("ID")+"&sizeType=3&loadingImgRes=otherbg";
                CtWebImageLoader.loadImageUrlToView(theAct, image, imgUrl);
            } else {
                image.setImageDrawable(theAct.getResources().getDrawable(R.drawable.default_img));
            }
        }
        return ret;
    }

}
