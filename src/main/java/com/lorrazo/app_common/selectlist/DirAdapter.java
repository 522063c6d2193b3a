/*
 * Lists media folders for the folder picker. Each row shows the folder's first item as its cover,
 * the folder name, its item count and a check mark on the currently selected folder. Video covers
 * go through VideoThumbnailLoader and image covers through ImageLoaderHelper.
 */
package com.lorrazo.app_common.selectlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.app_common.R2;
import com.lorrazo.app_common.ui.ViewHolder;
import com.lorrazo.app_common.util.ImageLoaderHelper;

import java.util.ArrayList;

public class DirAdapter extends BaseAdapter {
    private Context context;
    private int mediaType;
    private ArrayList<MediaDir> dirs;
    /**
     * Compared by reference in getView, so it must be the same MediaDir instance that is held in
     * dirs for the check mark to appear.
     */
    private MediaDir selectedDir;

    public void setSelectedDir(MediaDir selectedDir) {
        this.selectedDir = selectedDir;
    }

    public DirAdapter(Context c, int mediaType, ArrayList<MediaDir> dirs, MediaDir selectedDir) {
        context = c;
        this.mediaType = mediaType;
        this.dirs = dirs;
        this.selectedDir = selectedDir;
    }

    @Override
    public int getCount() {
        return dirs.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder(context, R2.layout.act_select_media_dir_item);
            convertView = holder.getRootView();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageView ivCover = (ImageView) holder.findView(R2.id.iv_dir_cover);
        TextView tvName = (TextView) holder.findView(R2.id.tv_dir_name);
        TextView tvCount = (TextView) holder.findView(R2.id.tv_dir_count);
        ImageView ivChoose = (ImageView) holder.findView(R2.id.iv_choose);
        ImageView ivVideo = (ImageView) holder.findView(R2.id.iv_dir_video_sign);
        // 2: 视频
        if (mediaType == 2) {
            ivVideo.setVisibility(View.VISIBLE);
        } else {
            ivVideo.setVisibility(View.GONE);
        }
        MediaDir dir = dirs.get(position);
        // An empty folder makes get(0) throw; the catch swallows it and the cover keeps whatever
        // image the view already had.
        try {
            MediaItem item = dir.items.get(0);
            if (item.isVideo()) {
                ivCover.setImageResource(R2.drawable.ic_picture_loading);
                // The loader is a singleton, so the arguments 3 and LIFO only take effect if this
                // is the first call anywhere; the most recently requested cover is loaded first.
                VideoThumbnailLoader loader = VideoThumbnailLoader.getInstance(3, VideoThumbnailLoader.Type.LIFO);
                loader.display(item.getPath(), ivCover);
            } else {
                ImageLoaderHelper.getInstance().display(context, item.getPath(), ivCover);
            }
        } catch (Exception e) {
        }
        // The label is the item count followed by the character 张, e.g. 12 items show "12张".
        tvCount.setText(dir.items.size() + "张");
        tvName.setText(dir.getName());
        ivChoose.setVisibility((selectedDir == dir) ? View.VISIBLE : View.GONE);
        return convertView;
    }

}
