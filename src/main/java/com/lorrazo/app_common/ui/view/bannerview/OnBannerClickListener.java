package com.lorrazo.app_common.ui.view.bannerview;

import android.view.View;

/**
 * position is the adapter index. In ADD_CHILD_VIEW mode the first real page is 1, and the copies
 * report 0 and the last index.
 */
public interface OnBannerClickListener
{
    /**
     * Click callback
     * @param view
     * @param position
     */
    void onItemClick(View view, int position);
}
