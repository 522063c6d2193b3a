package com.lorrazo.fragment.pglist;

import java.util.List;
import java.util.Map;

/**
 * Callbacks of the paged lists.
 */
public final class PgListCallbacks {
    private PgListCallbacks() {
    }

    /**
     * Decides which rows are kept; rows for which accept returns false are left out of the list.
     */
    public interface ItemFilter {
        boolean accept(Map<String, Object> item);
    }

    /**
     * Receives the rows of each page as it arrives.
     */
    public interface OnPageDataListener {
        void onPageData(List<Map<String, Object>> pageItems);
    }
}
