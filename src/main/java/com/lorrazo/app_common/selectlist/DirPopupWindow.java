/*
 * Shows a list of media directories in a popup and reports the one tapped. Rows exist only once
 * setDirs has run: it builds or refreshes the DirAdapter over the caller's list. The click handler
 * set up in initView reads that same list by position, marks the choice in the adapter, closes the
 * popup and then calls the registered listener.
 */
package com.lorrazo.app_common.selectlist;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lorrazo.app_common.R2;

import java.util.ArrayList;

/**
 * 包含目录数据的popwindow
 */
public class DirPopupWindow extends PopupWindow {

    /**
     * 目录选择监听
     */
    public interface OnDirSelectListener {
        public void onDirSelect(MediaDir mediaDir, int position);
    }


    /**
     * Null until the first setDirs call, and reset there whenever a different list instance
     * arrives.
     */
    private DirAdapter dirAdapter;
    private OnDirSelectListener dirSelectListener;

    private Context context;
    private ListView dirListView;
    private int mediaType;

    private ArrayList<MediaDir> dirs;
    private MediaDir selectedDir;

    /**
     * mediaType (2 = video) is handed to DirAdapter when setDirs builds it.
     */
    public DirPopupWindow(Context ctx, int mediaType) {
        super(ctx);
        this.context = ctx;
        this.mediaType = mediaType;
        initView(ctx);
    }

    /**
     * The adapter is built on the first call and again for a different list, so its rows and the
     * clicks read the same list; other calls only pass the new selection to it and redraw.
     */
    public void setDirs(ArrayList<MediaDir> dirs, MediaDir selectedDir) {
        // Compared by reference: passing the same list object with changed contents keeps the
        // current adapter and only redraws it.
        if (dirs != this.dirs) dirAdapter = null;
        this.dirs = dirs;
        this.selectedDir = selectedDir;
        if (dirAdapter == null) {
            dirAdapter = new DirAdapter(context, mediaType, dirs, selectedDir);
            dirListView.setAdapter(dirAdapter);
        } else {
            dirAdapter.setSelectedDir(selectedDir);
            dirAdapter.notifyDataSetChanged();
        }
    }

    private void initView(Context ctx) {
        View root = LayoutInflater.from(ctx).inflate(R2.layout.act_select_media_dir, null);
        dirListView = (ListView) root.findViewById(R2.id.lv_dir);

        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setTouchable(true);
        dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // No rows exist before setDirs sets the adapter, so dirs and dirAdapter are set
                // whenever this runs. The list has no header, so i indexes dirs directly.
                selectedDir = dirs.get(i);
                dirAdapter.setSelectedDir(selectedDir);
                dirAdapter.notifyDataSetChanged();
                // Dismissed before the listener runs, so a listener that shows the popup again is
                // not closed by this call.
                DirPopupWindow.this.dismiss();
                if (dirSelectListener != null) {
                    dirSelectListener.onDirSelect(dirs.get(i), i);
                }
            }
        });
    }


    public void setOnDirSelectListener(OnDirSelectListener dirSelectListener) {
        this.dirSelectListener = dirSelectListener;
    }

}
