/*
 * A pull-to-refresh list that takes part in nested scrolling as a child and turns scroll movement
 * into the refresh header and the load-more footer. The inner NestedScrollingHelper finds the
 * parent that accepts the scroll and forwards pre-scroll, scroll and fling events to it. After
 * each forwarded scroll it grows the header or footer. handleTouchEvent tracks only down and up:
 * on up it starts a refresh or load-more once a threshold is passed, and animates both back with
 * the inherited scroller. By default onMeasure lets the list measure its whole content so an outer
 * scrolling parent can host it.
 */
package com.lorrazo.hlth_common.ui.view;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewParentCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.lorrazo.common.ui.XListView;
import com.lorrazo.common.ui.XListViewFooter;
import com.lorrazo.common.ui.XListViewHeader;

public class NestedScrollingXListView extends XListView implements NestedScrollingChild {
    /**
     * Created in init, which every constructor calls; all the NestedScrollingChild overrides below
     * delegate to it.
     */
    private NestedScrollingHelper nestedHelper;

    /**
     * When true, the height spec becomes AT_MOST a very large size, so the list measures all of
     * its rows instead of fitting the parent.
     */
    public boolean fullHeight = true;


    public NestedScrollingXListView(Context context) {
        super(context);
        init();
    }

    public NestedScrollingXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollingXListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init(){
        nestedHelper = new NestedScrollingHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fullHeight) {
            // Integer.MAX_VALUE >> 2 is the largest size that fits the 30 bits a MeasureSpec keeps
            // for size, because the top two bits hold the mode.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void notifyScrollListener()
    {
        // Only listeners that implement OnXScrollListener are notified; scrollListener is
        // inherited from XListView.
        if(scrollListener instanceof XListView.OnXScrollListener){
            ((XListView.OnXScrollListener)scrollListener).onXScrolling(this);
        }
    }

    /**
     * 更新headerview的可见高度，下拉过程中更新箭头状态。
     *
     * @param delta
     */
    private void updateHeaderHeight(float delta)
    {
        // delta is added to the current visible height; for example, 40 plus 15 gives 55. Going
        // past headerViewHeight sets the ready state, which handleTouchEvent treats as a refresh
        // on release.
        headerView.setVisiableHeight((int) delta
                + headerView.getVisiableHeight());

        if (enablePullRefresh && !pullRefreshing)// 未处于刷新状态，更新箭头
        {
            if (headerView.getVisiableHeight() > headerViewHeight)
            {
                headerView.setState(XListViewHeader.STATE_READY);
            }
            else
            {
                headerView.setState(XListViewHeader.STATE_NORMAL);
            }
        }
        setSelection(0); // scroll to top each time
    }

    /**
     * 更新footerview的bottom margin，上拉过程中更新箭头状态。
     *
     * @param delta
     */
    private void updateFooterMargin(float delta)
    {
        // The margin grows by delta; for example, 30 plus 25 gives 55, which counts as ready only
        // if it is above PULL_LOAD_MORE_DELTA.
        int height = footerView.getBottomMargin()
                + (int) delta;
        if (enablePullLoad && !pullLoading)// 未处于load more状态，更新箭头
        {
            if (height > PULL_LOAD_MORE_DELTA)
            {
                footerView.setState(XListViewFooter.STATE_READY);
            }
            else
            {
                footerView.setState(XListViewFooter.STATE_NORMAL);
            }
        }
        footerView.setBottomMargin(height);
    }

    /**
     * 按嵌套滚动的偏移量下拉header，并通知滚动监听器。
     */
    private void pullHeader(int delta)
    {
        // Header and footer move by the scroll divided by OFFSET_RADIO, so the pull lags the
        // finger; a ratio of 2 would turn 40 px of scroll into 20 px of header.
        updateHeaderHeight(delta / OFFSET_RADIO);
        notifyScrollListener();
    }

    /**
     * 按嵌套滚动的偏移量上拉footer。
     */
    private void pullFooter(int delta)
    {
        // Negating the caller's -dyConsumed gives back dyConsumed, so upward scrolling (positive
        // dy) enlarges the bottom margin.
        updateFooterMargin(-delta / OFFSET_RADIO);
    }

    /**
     * footer的bottom margin大于0时，滚动使footer回到原位置
     */
    private void resetFooterPosition()
    {
        int bottomMargin = footerView
                .getBottomMargin();
        // Only a positive margin is animated back to zero; scrollBack records that the scroller's
        // values belong to the footer.
        if (bottomMargin > 0)
        {
            scrollBack = SCROLLBACK_FOOTER;
            scroller.startScroll(0, bottomMargin, 0,
                    -bottomMargin, SCROLL_DURATION);
            invalidate();
        }
    }

    /**
     * 进入加载更多状态并通知监听器
     */
    private void triggerLoadMore()
    {
        // pullLoading is set before the listener runs, so updateFooterMargin stops changing the
        // footer state while loading is in progress.
        pullLoading = true;
        footerView.setState(XListViewFooter.STATE_LOADING);
        if (xListViewListener != null)
        {
            // 触发加载更多事件
            xListViewListener.onLoadMore();
        }
    }

    /**
     * 处理按下和抬起事件：抬起时触发刷新或加载更多，并使header和footer回弹
     */
    @Override
    protected boolean handleTouchEvent(MotionEvent ev)
    {
        // forbid the first moveevent to scrolling
        if (lastY == -1)
        {
            // lastY is reset to -1 on up, so the first event after that seeds it.
            lastY = ev.getRawY();
        }

        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                lastY = -1;
                // A refresh starts only when the first row is visible and the header was pulled
                // beyond its full height; the header springs back in either case.
                if (getFirstVisiblePosition() == 0)
                {
                    if (enablePullRefresh && headerView.getVisiableHeight() > headerViewHeight)
                    {
                        pullRefreshing = true;
                        headerView.setState(XListViewHeader.STATE_REFRESHING);
                        if (xListViewListener != null)
                        {
                            xListViewListener.onRefresh();
                        }
                    }
                    // 弹回
                    resetHeaderHeight();
                }
                // Load-more needs the last row visible, the footer pulled past
                // PULL_LOAD_MORE_DELTA and loadMoreBlocked false; the footer springs back whenever
                // the last row is visible.
                if (getLastVisiblePosition() == totalItemCount - 1)
                {

                    if (enablePullLoad && footerView.getBottomMargin() > PULL_LOAD_MORE_DELTA && !loadMoreBlocked) {
                        triggerLoadMore();
                    }
                    resetFooterPosition();
                }
                break;
            default:
                break;
        }
        // Every event is reported as handled.
        return true;
    }

    /**
     * 弹回到正常显示位置
     */
    @Override
    protected void resetHeaderHeight()
    {
        int visiableHeight = headerView.getVisiableHeight();

        if (visiableHeight == 0) // not visible.
            return;
        // refreshing and header isn't shown fully. do nothing.
        if (pullRefreshing && visiableHeight <= headerViewHeight)
        {
            return;
        }
        int finalHeight = 0; // default: scroll back to dismiss header.
        // is refreshing, just scroll back to show all the header.
        if (pullRefreshing && visiableHeight > headerViewHeight)
        {
            finalHeight = headerViewHeight;
        }

        scrollBack = SCROLLBACK_HEADER;
        // Animates from the current height to finalHeight. For example, a height of 200 while
        // refreshing with headerViewHeight 120 scrolls by -80 and leaves the header fully open.
        scroller.startScroll(0, visiableHeight, 0, finalHeight - visiableHeight,
                SCROLL_DURATION);
        invalidate();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled2(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled2();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll2(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll2();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent2();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
                                        int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll2(dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed,
                                           int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll2(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY,
                                       boolean consumed) {
        return nestedHelper.dispatchNestedFling2(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling2(velocityX, velocityY);
    }

    /**
     * Keeps the enabled flag and the parent that accepted the current nested scroll. As an inner
     * class it also reads the list's header, footer and visible positions to drive the pulls.
     */
    class NestedScrollingHelper {
        private final View view;
        private boolean nestedScrollEnabled;
        private ViewParent nestedScrollParent;
        private int[] tempConsumed;
        public NestedScrollingHelper(View v){
            this.view = v;
        }

        public void setNestedScrollingEnabled2(boolean enabled) {
            // Changing the flag while it is enabled first stops any nested scroll in progress.
            if (nestedScrollEnabled) {
                ViewCompat.stopNestedScroll(view);
            }
            nestedScrollEnabled = enabled;
        }

        public boolean isNestedScrollingEnabled2() {
            return nestedScrollEnabled;
        }

        public boolean hasNestedScrollingParent2() {
            return nestedScrollParent != null;
        }

        /**
         * An existing parent means a scroll is already under way, so this returns true without
         * searching again. Otherwise it walks up the ancestors, and the first one that accepts is
         * stored and notified. It returns false when nesting is disabled or no ancestor accepts.
         */
        public boolean startNestedScroll2(int axes) {
            if (hasNestedScrollingParent2()) {
                return true;
            }
            if (isNestedScrollingEnabled2()) {
                ViewParent parent = view.getParent();
                View child = view;
                while (parent != null) {
                    if (ViewParentCompat.onStartNestedScroll(parent, child, view,
                            axes)) {
                        nestedScrollParent = parent;
                        ViewParentCompat.onNestedScrollAccepted(parent, child, view,
                                axes);
                        return true;
                    }
                    if (parent instanceof View) {
                        // child tracks the ancestor just below parent whenever that ancestor is a
                        // View.
                        child = (View) parent;
                    }
                    parent = parent.getParent();
                }
            }
            return false;
        }

        public void stopNestedScroll2() {
            // Notifying the parent and then clearing it makes the next startNestedScroll2 search
            // the ancestors again.
            if (nestedScrollParent != null) {
                ViewParentCompat.onStopNestedScroll(nestedScrollParent, view);
                nestedScrollParent = null;
            }
        }

        public boolean dispatchNestedScroll2(int dxConsumed, int dyConsumed,
                                             int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {

            // Events are forwarded only while a parent is attached and some distance is non-zero;
            // an all-zero event zeroes offsetInWindow and returns false.
            if (isNestedScrollingEnabled2() && nestedScrollParent != null) {
                if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0
                        || dyUnconsumed != 0) {
                    int startX = 0;
                    int startY = 0;
                    if (offsetInWindow != null) {
                        // The window location is read before and after the parent scrolls, and the
                        // difference, the distance the parent moved this view, is written back to
                        // offsetInWindow.
                        view.getLocationInWindow(offsetInWindow);
                        startX = offsetInWindow[0];
                        startY = offsetInWindow[1];
                    }
                    ViewParentCompat.onNestedScroll(nestedScrollParent, view,
                            dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                    if (offsetInWindow != null) {
                        view.getLocationInWindow(offsetInWindow);
                        offsetInWindow[0] -= startX;
                        offsetInWindow[1] -= startY;
                    }
                    // At the top, with no shift in the window, the header is pulled if it is
                    // already showing or the drag was downward; for example, dyConsumed -30
                    // becomes pullHeader(30). At the last row, the footer is pulled if load-more
                    // is enabled and the footer is showing or the drag was upward.
                    if (getFirstVisiblePosition() == 0 && offsetInWindow[1]==0
                            && (headerView.getVisiableHeight()>0 || dyUnconsumed<0))
                    {
                        pullHeader(-dyConsumed);
                    }else if(getLastVisiblePosition() == totalItemCount - 1 && enablePullLoad
                            && (footerView.getBottomMargin() > 0
                                    || dyUnconsumed > 0)){
                        pullFooter(-dyConsumed);
                    }

                    // Returns true whenever the event was forwarded, whether or not a pull
                    // happened.
                    return true;
                } else if (offsetInWindow != null) {
                    offsetInWindow[0] = 0;
                    offsetInWindow[1] = 0;
                }
            }
            return false;
        }

        public boolean dispatchNestedPreScroll2(int dx, int dy, int[] consumed,
                                                int[] offsetInWindow) {
            if (isNestedScrollingEnabled2() && nestedScrollParent != null) {
                if (dx != 0 || dy != 0) {
                    int startX = 0;
                    int startY = 0;
                    if (offsetInWindow != null) {
                        view.getLocationInWindow(offsetInWindow);
                        startX = offsetInWindow[0];
                        startY = offsetInWindow[1];
                    }
                    // A caller without its own array gets a reused two-element buffer, so the
                    // consumed check below still works.
                    if (consumed == null) {
                        if (tempConsumed == null) {
                            tempConsumed = new int[2];
                        }
                        consumed = tempConsumed;
                    }
                    // The array is cleared before the parent fills it; any non-zero entry means
                    // the parent took part of the scroll, and that is the return value.
                    consumed[0] = 0;
                    consumed[1] = 0;
                    ViewParentCompat.onNestedPreScroll(nestedScrollParent, view, dx,
                            dy, consumed);
                    if (offsetInWindow != null) {
                        view.getLocationInWindow(offsetInWindow);
                        offsetInWindow[0] -= startX;
                        offsetInWindow[1] -= startY;
                    }
                    return consumed[0] != 0 || consumed[1] != 0;
                } else if (offsetInWindow != null) {
                    offsetInWindow[0] = 0;
                    offsetInWindow[1] = 0;
                }
            }
            return false;
        }

        public boolean dispatchNestedFling2(float velocityX, float velocityY,
                                            boolean consumed) {
            if (isNestedScrollingEnabled2() && nestedScrollParent != null) {
                // Flings go straight to the parent; the header and footer do not react to them
                // here.
                return ViewParentCompat.onNestedFling(nestedScrollParent, view,
                        velocityX, velocityY, consumed);
            }
            return false;
        }

        public boolean dispatchNestedPreFling2(float velocityX, float velocityY) {
            if (isNestedScrollingEnabled2() && nestedScrollParent != null) {
                return ViewParentCompat.onNestedPreFling(nestedScrollParent, view,
                        velocityX, velocityY);
            }
            return false;
        }

    }
}
