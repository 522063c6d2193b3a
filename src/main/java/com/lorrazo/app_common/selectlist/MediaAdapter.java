/*
 * Grid adapter that shows every item of the current MediaDir as a thumbnail with a toggle button.
 * The selectedPaths list belongs to the caller and is changed in place on each toggle, up to 9
 * paths. The listener is told after each click so the caller can refresh its own state. setDir
 * followed by notifyDataSetChanged switches the folder being shown.
 */
package com.lorrazo.app_common.selectlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.app_common.R2;
import com.lorrazo.app_common.ui.ViewHolder;
import com.lorrazo.app_common.util.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class MediaAdapter extends BaseAdapter {

    private Context context;
    /**
     * Membership is tested by path string, and a path is only added when absent, so each path
     * appears at most once.
     */
    private ArrayList<String> selectedPaths;
    private MediaDir dir;
    private OnSelectionChangedListener listener;
    private int mediaType;

    public void setDir(MediaDir dir) {
        this.dir = dir;
    }

    private DisplayImageOptions options;

    public MediaAdapter(Context c, int mediaType, ArrayList<String> selectedPaths, MediaDir dir) {
        this.mediaType = mediaType;
        context = c;
        this.selectedPaths = selectedPaths;
        this.dir = dir;
        // Loading, empty-URI and failure states all show the same placeholder.
        // resetViewBeforeLoading(true) clears a recycled cell so it never shows the previous
        // item's image while the new one loads.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R2.drawable.ic_picture_loading)
                .showImageForEmptyUri(R2.drawable.ic_picture_loading)
                .showImageOnFail(R2.drawable.ic_picture_loading)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();

    }

    @Override
    public int getCount() {
        return dir.items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder(context, R2.layout.act_selete_media_item);
            convertView = vh.getRootView();
            // The holder is stored as the tag so the else branch can get it back when the view is
            // recycled.
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final ImageView pic = (ImageView) vh.findView(R2.id.iv_media_thumb);
        final Button cb = (Button) vh.findView(R2.id.check);

        ImageView ivVideo = (ImageView) vh.findView(R2.id.iv_video_sign);
        // 2: 视频
        if (mediaType == 2) {
            ivVideo.setVisibility(View.VISIBLE);
        } else {
            ivVideo.setVisibility(View.GONE);
        }
        final MediaItem item = dir.items.get(position);

        if (item.isVideo()) {
            pic.setImageResource(R2.drawable.ic_picture_loading);
            VideoThumbnailLoader loader = VideoThumbnailLoader.getInstance(3, VideoThumbnailLoader.Type.LIFO);
            loader.display(item.getPath(), pic);
        } else {
            ImageLoaderHelper.getInstance().display(context, item.getPath(), pic, options);
        }

        // Read once at bind time for the initial button state; the click handler checks the list
        // again because the selection may have changed since.
        final boolean isSelected = selectedPaths.contains(item.getPath());
        // A recycled cell gets a new listener on each bind, which replaces the one bound to its
        // previous position.
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPaths.contains(item.getPath())) {
                    selectedPaths.remove(item.getPath());
                } else {
                    // With 9 paths already chosen, a new one is refused and a toast is shown,
                    // while removal is always allowed. Example: at 9, clicking an unselected cell
                    // leaves the size at 9 and the button unselected.
                    if(selectedPaths.size() == 9){
                        UserApp.showToast("最多只能选9张图片");
                    }else{
                        selectedPaths.add(item.getPath());
                    }
                }
                v.setSelected(selectedPaths.contains(item.getPath()));
                // The listener runs after every click, including a refused add where the list did
                // not change.
                if (listener != null) {
                    listener.onSelectionChanged();
                }
            }
        });
        cb.setSelected(isSelected);
        return convertView;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener l) {
        this.listener = l;
    }

    public interface OnSelectionChangedListener {
        public void onSelectionChanged();
    }

}
