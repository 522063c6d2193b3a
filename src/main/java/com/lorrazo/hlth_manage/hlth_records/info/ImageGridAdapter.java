/*
 * Supplies the thumbnails for the record detail grid. Each cell is a square ImageView whose side
 * is computed once, in the constructor, from the screen width; its image is loaded from a server
 * URL built from the attachment's "ID" with sizeType 1. The adapter reads the caller's list
 * directly, so changes to that list appear once the adapter is notified.
 */
package com.lorrazo.hlth_manage.hlth_records.info;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.hlth_manage.R;

import java.util.List;
import java.util.Map;

public class ImageGridAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, Object>> images = null;
    private int itemSize;

    /**
     * The context is cast to Activity to read display metrics, so passing any other Context type
     * throws ClassCastException.
     */
    public ImageGridAdapter(Context context, List<Map<String, Object>> images) {
        this.context = context;
        this.images = images;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Side length is the screen width minus 50dp, divided by four with integer division, minus
        // 10dp. For example, with a width of 1080 px and dipToPx returning 150 and 30, (1080 -
        // 150) / 4 = 232 and 232 - 30 = 202 px.
        int screenWidth = dm.widthPixels;
        // four thumbnails per row
        itemSize = (screenWidth - StringCodec.dipToPx(context, 50.0F)) / 4 - StringCodec.dipToPx(context, 10.0F);
    }

    @Override
    public int getCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return images != null ? images.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.choose_img_item, null);
        ImageView imgView = (ImageView) itemView.findViewById(R.id.image);
        // Fixed LinearLayout params make every cell itemSize by itemSize pixels, whatever the
        // inflated layout declares.
        imgView.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
        String img = UserApp.getServerUrl()+"ct/utf8cv.nx?cvId=113890&addparam_P_IMGDN=1&itemId="+images.get(position).get("ID")+"&sizeType=1&loadingImgRes=ic_picture_loading";
        CtWebImageLoader.loadImageUrlToView(context, imgView, img);
        return itemView;
    }
}
