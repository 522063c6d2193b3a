package com.lorrazo.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

/**
 * ListView with a pull-down-to-refresh header and a pull-up-to-load-more footer.
 * The listener gets onRefresh() when the header is released beyond its full height and
 * onLoadMore() when the footer is released pulled more than 50 px; the owner ends them with
 * stopRefresh() / stopLoadMore().
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * Scroll listener that is also told while the header or footer moves.
     */
    public interface OnXScrollListener extends AbsListView.OnScrollListener {
        void onXScrolling(View view);
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    protected final static int SCROLLBACK_HEADER = 0;
    protected final static int SCROLLBACK_FOOTER = 1;
    protected final static int SCROLL_DURATION = 400;
    // Footer pull (bottom margin in px) that arms load-more.
    protected final static int PULL_LOAD_MORE_DELTA = 50;
    // Drag resistance: the header grows by 1/1.8 of the finger move.
    protected final static float OFFSET_RADIO = 1.8f;

    // The user's scroll listener; the list itself is the ListView's listener.
    protected AbsListView.OnScrollListener scrollListener;
    protected IXListViewListener xListViewListener;

    protected XListViewHeader headerView;
    protected XListViewFooter footerView;
    protected int headerViewHeight;

    protected boolean enablePullRefresh = true;
    protected boolean pullRefreshing = false;
    protected boolean enablePullLoad = false;
    protected boolean pullLoading = false;
    // Set while no more data can be loaded: pulling the footer then loads nothing.
    protected boolean loadMoreBlocked = false;
    private boolean footerAdded = false;

    // Item count (header and footer rows included) from the last onScroll.
    protected int totalItemCount;
    // Which view computeScroll animates: SCROLLBACK_HEADER or SCROLLBACK_FOOTER.
    protected int scrollBack;
    protected Scroller scroller;
    // Raw Y of the last touch event; -1 while no gesture is in progress.
    protected float lastY = -1;

    public XListView(Context context) {
        super(context);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithContext(context);
    }

    private void initWithContext(Context context) {
        scroller = new Scroller(context, new DecelerateInterpolator());
        super.setOnScrollListener(this);

        headerView = new XListViewHeader(context);
        headerViewHeight = headerView.getContentHeight();
        addHeaderView(headerView);

        footerView = new XListViewFooter(context);
        footerView.hide();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes in once, as the last row.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
        headerView.setContentVisible(enable);
    }

    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        if (enable) {
            pullLoading = false;
            footerView.show();
            footerView.setState(XListViewFooter.STATE_NORMAL);
        } else {
            footerView.hide();
        }
    }

    /**
     * Ends a refresh: the header scrolls back out of view.
     */
    public void stopRefresh() {
        if (pullRefreshing) {
            pullRefreshing = false;
            headerView.setState(XListViewHeader.STATE_NORMAL);
            resetHeaderHeight();
        }
    }

    /**
     * Ends a load-more.
     */
    public void stopLoadMore() {
        if (pullLoading) {
            pullLoading = false;
            footerView.setState(XListViewFooter.STATE_NORMAL);
        }
    }

    public void setXListViewListener(IXListViewListener l) {
        xListViewListener = l;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        scrollListener = l;
    }

    protected void invokeOnScrolling() {
        if (scrollListener instanceof OnXScrollListener) {
            ((OnXScrollListener) scrollListener).onXScrolling(this);
        }
    }

    private void updateHeaderHeight(float delta) {
        headerView.setVisiableHeight((int) delta + headerView.getVisiableHeight());
        if (enablePullRefresh && !pullRefreshing) {
            if (headerView.getVisiableHeight() > headerViewHeight)
                headerView.setState(XListViewHeader.STATE_READY);
            else
                headerView.setState(XListViewHeader.STATE_NORMAL);
        }
        setSelection(0);
    }

    private void updateFooterHeight(float delta) {
        int height = footerView.getBottomMargin() + (int) delta;
        if (enablePullLoad && !pullLoading) {
            if (height > PULL_LOAD_MORE_DELTA)
                footerView.setState(XListViewFooter.STATE_READY);
            else
                footerView.setState(XListViewFooter.STATE_NORMAL);
        }
        footerView.setBottomMargin(height);
    }

    /**
     * Scrolls the header back: out of view, or to its full height while refreshing.
     */
    protected void resetHeaderHeight() {
        int height = headerView.getVisiableHeight();
        if (height == 0)
            return;
        if (pullRefreshing && height <= headerViewHeight)
            return;
        int finalHeight = 0;
        if (pullRefreshing && height > headerViewHeight)
            finalHeight = headerViewHeight;
        scrollBack = SCROLLBACK_HEADER;
        scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    protected void resetFooterHeight() {
        int bottomMargin = footerView.getBottomMargin();
        if (bottomMargin > 0) {
            scrollBack = SCROLLBACK_FOOTER;
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
            invalidate();
        }
    }

    protected void startRefresh() {
        pullRefreshing = true;
        headerView.setState(XListViewHeader.STATE_REFRESHING);
        if (xListViewListener != null)
            xListViewListener.onRefresh();
    }

    protected void startLoadMore() {
        pullLoading = true;
        footerView.setState(XListViewFooter.STATE_LOADING);
        if (xListViewListener != null)
            xListViewListener.onLoadMore();
    }

    /**
     * Every touch event passes here first, then to the ListView's own handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = handleTouchEvent(ev);
        return super.onTouchEvent(ev) || handled;
    }

    /**
     * Pull logic: a move at the top stretches the header, a move at the end pulls the footer;
     * release starts a refresh or load-more when pulled far enough, and springs both back.
     */
    protected boolean handleTouchEvent(MotionEvent ev) {
        if (lastY == -1)
            lastY = ev.getRawY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (getFirstVisiblePosition() == 0
                        && (headerView.getVisiableHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                    invokeOnScrolling();
                } else if (enablePullLoad && getLastVisiblePosition() == totalItemCount - 1
                        && (footerView.getBottomMargin() > 0 || deltaY < 0)) {
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            default:
                // up or cancel
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    if (enablePullRefresh && headerView.getVisiableHeight() > headerViewHeight)
                        startRefresh();
                    resetHeaderHeight();
                }
                if (getLastVisiblePosition() == totalItemCount - 1) {
                    if (enablePullLoad && footerView.getBottomMargin() > PULL_LOAD_MORE_DELTA
                            && !loadMoreBlocked)
                        startLoadMore();
                    resetFooterHeight();
                }
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            if (scrollBack == SCROLLBACK_HEADER)
                headerView.setVisiableHeight(scroller.getCurrY());
            else
                footerView.setBottomMargin(scroller.getCurrY());
            postInvalidate();
            invokeOnScrolling();
        }
        super.computeScroll();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null)
            scrollListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.totalItemCount = totalItemCount;
        if (scrollListener != null)
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
