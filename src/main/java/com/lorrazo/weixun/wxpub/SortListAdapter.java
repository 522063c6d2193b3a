package com.lorrazo.weixun.wxpub;

/**
 * Holder of the sort list's selection listener, which is SelectPopup's listener under a second
 * name.
 */
public class SortListAdapter {

    public interface OnItemSelectListener extends SelectPopup.OnItemSelectListener {
    }
}
