/*
 * Makes a ListView act as a nested-scrolling child by passing every NestedScrollingChild call to a
 * support-library NestedScrollingChildHelper. The helper keeps the enabled flag and the ancestor
 * that accepted the current nested scroll. Each constructor builds the helper right after super
 * and switches nested scrolling on.
 */
package com.lorrazo.app_common.ui.view;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 嵌套滑动的ListView
 */
public class NestedScrollingListView extends ListView implements NestedScrollingChild {

    /**
     * Created in initHelper; the overrides below read it with no null check.
     */
    private NestedScrollingChildHelper childHelper;

    /**
     * Each call creates a fresh helper, dropping any parent the previous one tracked, and then
     * enables nested scrolling.
     */
    public void initHelper() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }
    public NestedScrollingListView(Context context, AttributeSet attrs, int defStyleAttrs ) {
        super(context,attrs,defStyleAttrs);
        this.initHelper();
    }
    public NestedScrollingListView(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.initHelper();
    }
    public NestedScrollingListView(Context context) {
        super(context);
        this.initHelper();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // True when an ancestor accepted a nested scroll on the given axes; the helper then routes
        // the dispatch calls below to that ancestor.
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        // The parent writes the distance it used into consumed, and the return value tells whether
        // it used any.
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        // consumed tells the parent whether this list itself handled the fling.
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
