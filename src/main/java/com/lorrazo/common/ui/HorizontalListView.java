/*
 * Lays adapter views side by side and scrolls them horizontally, creating only the views that
 * cover the visible width. Scrolling works through layout: drags add to nextX and flings drive a
 * Scroller, each then requests a layout, and onLayout turns the move from currentX to nextX into
 * dx, removes children that leave the view into the recycle queue, adds new ones at either edge
 * from the adapter and places them from displayOffset. leftViewIndex and rightViewIndex bracket
 * the adapter positions of the children, and maxX caps scrolling once the last item has been
 * added. A data change rebuilds the children at the old scroll position, while invalidation
 * returns to the start.
 */
package com.lorrazo.common.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * List whose items are laid out in one row and scrolled sideways (drag and fling). Views that
 * leave the screen are recycled as convertView; taps go to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    // Adapter position just left of the first child, and of the next view on the right.
    private int leftViewIndex = -1;
    /**
     * The children hold positions leftViewIndex + 1 to rightViewIndex - 1; for example -1 and 3
     * while items 0 to 2 are shown.
     */
    private int rightViewIndex = 0;
    // Scroll position of the content, and the position the next layout moves to.
    private int currentX;
    private int nextX;
    // Largest scroll position; known once the last item has been laid out.
    private int maxX = Integer.MAX_VALUE;
    // Left edge of the first child.
    private int displayOffset = 0;
    private Scroller scroller;
    private GestureDetector gestureDetector;
    private final Queue<View> recycledViews = new LinkedList<View>();
    /**
     * Set by onChanged and consumed by the next onLayout, which rebuilds the children.
     */
    private boolean dataChanged = false;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // reset removes every child and, unlike onChanged, the scroll position is lost.
            reset();
            invalidate();
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        initView();
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        scroller = new Scroller(getContext());
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    /**
     * Synchronized like onLayout and the gesture updates, which share these fields on the same
     * monitor.
     */
    private synchronized void reset() {
        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = 0;
        currentX = 0;
        nextX = 0;
        maxX = Integer.MAX_VALUE;
        removeAllViewsInLayout();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(dataObserver);
        this.adapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(dataObserver);
        // Views made by the old adapter are dropped so they are never passed to the new one as
        // convertView.
        recycledViews.clear();
        reset();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // The list keeps no selection.
        return null;
    }

    @Override
    public void setSelection(int position) {
        // The list keeps no selection.
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without an exact height the row is as high as its first item.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                && adapter != null && adapter.getCount() > 0) {
            // The view made only for measuring goes into the recycle queue afterwards, so the
            // first layout can reuse it.
            View child = adapter.getView(0, recycledViews.poll(), this);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null)
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.height));
            recycledViews.offer(child);
            // Item 0's unrestricted height plus padding, capped by an AT_MOST size; for example a
            // 120 px item with 8 px padding on each side in an AT_MOST 100 spec gives 100.
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    private void addAndMeasureChild(View child, int viewPos) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null)
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addViewInLayout(child, viewPos, lp, true);
        int widthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.width);
        // Children get the list's height less its padding as an exact limit, so MATCH_PARENT fills
        // the row inside the padding.
        int heightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY),
                getPaddingTop() + getPaddingBottom(), lp.height);
        child.measure(widthSpec, heightSpec);
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null)
            return;

        if (dataChanged) {
            // Items are fetched again from the start and scrolled back to where the list was.
            int oldX = currentX;
            // Current children go to the recycle queue before reset removes them, so the refill
            // can reuse them.
            for (int i = 0; i < getChildCount(); i++)
                recycledViews.offer(getChildAt(i));
            reset();
            // After reset currentX is 0, so dx becomes -oldX: items are added from position 0
            // until they reach past oldX plus the width, and positionItems shifts them left by
            // oldX.
            nextX = oldX;
            dataChanged = false;
        }

        // While a fling runs, the scroller supplies the position instead of the drag value.
        if (scroller.computeScrollOffset())
            nextX = scroller.getCurrX();
        // Clamps to 0..maxX and stops the scroller at either end; maxX stays Integer.MAX_VALUE
        // until the last item is added, so before that only the left end limits scrolling.
        if (nextX <= 0) {
            nextX = 0;
            scroller.forceFinished(true);
        }
        if (nextX >= maxX) {
            nextX = maxX;
            scroller.forceFinished(true);
        }

        // How far the children move on screen: scrolling 30 px further right makes nextX 30 more
        // than currentX and dx -30.
        int dx = currentX - nextX;
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        currentX = nextX;

        // A fling goes on frame by frame.
        if (!scroller.isFinished()) {
            // Posting the request instead of calling it during layout lets the next frame take the
            // next fling position.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private void removeNonVisibleItems(int dx) {
        View child = getChildAt(0);
        // A child whose right edge would be at or left of 0 after the move leaves, and
        // displayOffset grows by its width so positioning starts at the next child; for example an
        // offset of -50 with a 200 px first child becomes 150 before dx is added.
        while (child != null && child.getRight() + dx <= 0) {
            displayOffset += child.getMeasuredWidth();
            recycledViews.offer(child);
            removeViewInLayout(child);
            leftViewIndex++;
            child = getChildAt(0);
        }
        child = getChildAt(getChildCount() - 1);
        // Children that would start at or past the right edge leave from the end; rightViewIndex
        // steps back so fillListRight can fetch them again.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            recycledViews.offer(child);
            removeViewInLayout(child);
            rightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void fillList(int dx) {
        // With no children both edges start at 0, so the row is filled rightwards from the left
        // edge.
        int edge = 0;
        View child = getChildAt(getChildCount() - 1);
        if (child != null)
            edge = child.getRight();
        fillListRight(edge, dx);

        edge = 0;
        child = getChildAt(0);
        if (child != null)
            edge = child.getLeft();
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, int dx) {
        while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
            View child = adapter.getView(rightViewIndex, recycledViews.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();
            // Reached only when the last item is created: its right edge in content coordinates is
            // currentX + rightEdge, so maxX is that less the width; for example width 1000 and
            // three 400 px items give 1200 - 1000 = 200, and items narrower in total than the list
            // give 0.
            if (rightViewIndex == adapter.getCount() - 1)
                maxX = Math.max(0, currentX + rightEdge - getWidth());
            rightViewIndex++;
        }
    }

    private void fillListLeft(int leftEdge, int dx) {
        // Adds items in front while space shows left of the first child; each one moves
        // displayOffset left by its width so positionItems puts it before the old first child.
        while (leftEdge + dx > 0 && leftViewIndex >= 0) {
            View child = adapter.getView(leftViewIndex, recycledViews.poll(), this);
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            displayOffset -= child.getMeasuredWidth();
            leftViewIndex--;
        }
    }

    private void positionItems(int dx) {
        if (getChildCount() > 0) {
            // displayOffset is the first child's left edge before the move; adding dx gives its
            // new place, and the others follow edge to edge.
            displayOffset += dx;
            int left = displayOffset;
            int top = getPaddingTop();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int width = child.getMeasuredWidth();
                child.layout(left, top, left + width, top + child.getMeasuredHeight());
                left += width;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event even when a child handles it, so the row still scrolls
        // when the drag starts on a clickable item; the OR keeps either result.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= gestureDetector.onTouchEvent(ev);
        return handled;
    }

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling at once.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            synchronized (HorizontalListView.this) {
                // Velocity is negated because a finger moving left must raise the scroll position;
                // 0..maxX bounds where the fling ends.
                scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A sideways drag belongs to this list, not to a scrolling parent.
            if (Math.abs(distanceX) > Math.abs(distanceY) && getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(true);
            synchronized (HorizontalListView.this) {
                // distanceX is the finger's travel since the last event, positive when moving
                // left, so the content follows the finger.
                nextX += (int) distanceX;
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Rect rect = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.getHitRect(rect);
                if (rect.contains((int) e.getX(), (int) e.getY())) {
                    // Child i shows adapter position leftViewIndex + 1 + i; for example with
                    // leftViewIndex 4 the third child (i = 2) is item 7.
                    int position = leftViewIndex + 1 + i;
                    performItemClick(child, position, adapter.getItemId(position));
                    break;
                }
            }
            // The tap is consumed even when it hits no child.
            return true;
        }
    };
}
