package com.lorrazo.weixun.wxpub;

/**
 * Holder of the selection listener of the pick-one popups.
 */
public class SelectPopup {

    public interface OnItemSelectListener {
        /** position: index of the tapped entry in the list the popup shows. */
        void onItemSelect(int position);
    }
}
