/*
 * Inflates one layout and caches child lookups by id, so repeated findView calls for the same id
 * skip findViewById. The root's tag points back to this holder, so code that has only the root
 * view can get the holder through getTag.
 */
package com.lorrazo.app_common.ui;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 加载布局并缓存其子View的ViewHolder
 */
public class ViewHolder {
    private View rootView;
    private int layoutId;

    private SparseArray<View> viewCache = new SparseArray<View>();

    public ViewHolder(Context context, int layoutId) {
        this.layoutId = layoutId;
        rootView = LayoutInflater.from(context).inflate(layoutId, null);
        rootView.setTag(this);
    }

    public <T extends View> T findView(int id) {
        View view = viewCache.get(id);
        if (view == null) {
            view = rootView.findViewById(id);
            viewCache.put(id, view);
        }
        //noinspection unchecked
        return (T) view;
    }

    public View getRootView() {
        return rootView;
    }
}
