/*
 * Adds a load-more trigger to the swipe-to-refresh container for the first AbsListView child it
 * finds. That child is found the first time layout or getAbsListView runs, and this class becomes
 * its scroll listener. Every touch is recorded before normal dispatch, so a lift or a scroll can
 * check canLoadMore against the latest down and move Y values. A load fires only when the last
 * adapter row is visible, no load is running, the finger moved up by at least the touch slop, pull
 * loading is enabled and more data is flagged. It then stays blocked until setLoading(false) is
 * called.
 */
package com.lorrazo.app_common.ui.pullrefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * 列表滑动刷新布局
 *
 * @param <T> 列表Widget类型
 */
public abstract class RefreshLayout<T extends AbsListView> extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    protected boolean loading = false;                  //标识是否在加载中
    /**
     * Starts false, so no load-more fires until setHasMoreData(true) is called.
     */
    protected boolean hasMoreData;                      //标识是否有更多数据
    protected boolean hasData = true;                   //标识当前是否有数据，初始状态默认有数据，无数据时给出提示
    protected T absListView;                             //具体子类
    protected int downY;                                 //手指按下时的Y坐标
    protected int currentY;                              //手指移动时的Y坐标
    /**
     * Minimum upward travel in pixels that hasPulledEnough requires, taken from the platform's
     * scaled touch slop.
     */
    private int touchSlop;
    private AbsListView.OnScrollListener scrollListener; //外部监听器
    private OnLoadListener onLoadListener;              //加载监听器
    protected boolean enablePullLoad;                   //标识是否允许滚动加载更多
    protected String  noMoreDataHint = "没有更多数据";
    protected String noDataHint = "没有找到任何数据";

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public RefreshLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Children inflated from XML are attached after construction, so the lookup waits for
        // layout; once a list is cached it is not searched again.
        if (absListView == null) {
            getRefreshView();
        }
    }

    /**
     * Caches the first direct AbsListView child and makes this layout its scroll listener, which
     * replaces any listener set on the list itself; returns false and leaves absListView null when
     * no child qualifies.
     */
    protected boolean getRefreshView() {
        boolean found = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AbsListView) {
                absListView = (T) child;
                absListView.setOnScrollListener(this);
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Coordinates are recorded before super runs, so they are captured even when the base
        // layout intercepts the gesture.
        handleTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 记录触摸坐标，抬起时尝试加载更多
     *
     * @param ev MotionEvent
     */
    protected void handleTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen Y stays comparable while the list content moves under the finger.
                downY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                currentY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Example: down at 800 and last move at 760 is a 40 px upward pull, which passes a
                // touch slop of 24 if the other conditions hold.
                if (canLoadMore()) {
                    triggerLoad();
                }
                break;
        }
    }

    public void setAdapter(ListAdapter adapter) {
        if (absListView != null) {
            absListView.setAdapter(adapter);
        }
    }

    /**
     * 是否可以加载更多
     *
     * @return 条件：滑动到底 && 不在加载 && 拉动足够 && 允许滚动加载更多 && 有更多数据
     */
    private boolean canLoadMore() {
        return isAtBottom() && !loading && hasPulledEnough() && enablePullLoad && hasMoreData;
    }

    /**
     * 列表和adapter已存在，且滑动到底
     *
     * @return true or false
     */
    private boolean isAtBottom() {
        // Example: with 20 rows reported by the list's adapter, position 19 must be the last
        // visible one.
        return absListView != null && absListView.getAdapter() != null &&
                absListView.getLastVisiblePosition() == absListView.getAdapter().getCount() - 1;
    }

    /**
     * 是否已经拉动足够
     *
     * @return down - current >= touchSlop
     */
    private boolean hasPulledEnough() {
        // Upward drags give a positive difference; downward drags are negative and never pass.
        return downY - currentY >= touchSlop;
    }

    private void triggerLoad() {
        if (onLoadListener != null) {
            // loading is set before the callback, so scroll events it causes fail canLoadMore and
            // can't start a second load.
            setLoading(true);
            onLoadListener.onLoad();
        }
    }

    /**
     * 设置状态
     *
     * @param isLoading true or false
     */
    public void setLoading(boolean isLoading) {
        this.loading = isLoading;
    }

    /**
     * 加载监听。在这里做加载数据的工作
     */
    public interface OnLoadListener {
        void onLoad();
    }

    /**
     * 设置加载监听器
     *
     * @param onLoadListener OnLoadListener
     */
    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // A fling that reaches the end can start a load without a lift, judged with the last
        // recorded touch coordinates.
        if (canLoadMore()) {
            triggerLoad();
        }
    }

    public void setEnablePullLoad(boolean enablePullLoad) {
        this.enablePullLoad = enablePullLoad;
    }

    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
        // With no data there can be nothing more to load, so load-more is switched off as well.
        if(!hasData) {
            hasMoreData = false;
        }
    }

    public T getAbsListView() {
        if (absListView == null) {
            getRefreshView();
        }
        return absListView;
    }

    public void setNoMoreDataHint(String noMoreDataHint) {
        this.noMoreDataHint = noMoreDataHint;
    }

    public void setNoDataHint(String noDataHint) {
        this.noDataHint = noDataHint;
    }
}
