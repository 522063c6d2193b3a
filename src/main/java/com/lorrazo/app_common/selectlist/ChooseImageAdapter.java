/*
 * Grid adapter that shows one image per map entry by loading the entry's "path" value through
 * ImageLoaderHelper with memory-only caching. It can also turn the last cell into an add button
 * instead of an image.
 */
package com.lorrazo.app_common.selectlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorrazo.app_common.R2;
import com.lorrazo.app_common.util.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;
import java.util.Map;

public class ChooseImageAdapter extends BaseAdapter {

    private List<Map<String, Object>> items = null;
    private Context context;
    /**
     * When true, the last position shows the add drawable whatever its map holds, so the caller
     * must append a placeholder entry for that cell.
     */
    private boolean showAddButton = false;

    DisplayImageOptions options;

    public ChooseImageAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;

        // Same chain as ImageLoaderHelper's defaults except cacheOnDisk(false).
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(false).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).build();
    }

    public void setShowAddButton(boolean showAddButton) {
        this.showAddButton = showAddButton;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is ignored, so cells are never
        // recycled.
        View layout = LayoutInflater.from(context).inflate(R2.layout.choose_img_item, null);
        ImageView img = (ImageView) layout.findViewById(R2.id.image);
        if (showAddButton && position == items.size() - 1) {
            img.setImageResource(R2.drawable.add_img);
        } else {
            ImageLoaderHelper.getInstance().display(context, ""+items.get(position).get("path"), img, options);
        }
        return layout;
    }

}
