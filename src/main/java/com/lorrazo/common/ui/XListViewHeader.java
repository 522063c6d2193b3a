package com.lorrazo.common.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Pull-to-refresh header of XListView. Its visible height grows as the list is pulled down; the
 * content row (arrow or spinner, and a hint) sits at its bottom.
 * States: 0 normal ("下拉刷新"), 1 ready to refresh on release, 2 refreshing.
 */
public class XListViewHeader extends LinearLayout {
    public final static int STATE_NORMAL = 0;
    public final static int STATE_READY = 1;
    public final static int STATE_REFRESHING = 2;

    private LinearLayout container;
    private LinearLayout content;
    private TextView arrowView;
    private ProgressBar progressBar;
    private TextView hintView;
    private int state = -1;
    private int contentHeight;

    public XListViewHeader(Context context) {
        super(context);
        initView(context);
    }

    public XListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        contentHeight = (int) (60 * density + 0.5f);

        // The container's height is the visible height; it starts hidden.
        container = new LinearLayout(context);
        container.setGravity(Gravity.BOTTOM);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        content = new LinearLayout(context);
        content.setOrientation(HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        container.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, contentHeight));

        arrowView = new TextView(context);
        arrowView.setText("↓");
        arrowView.setTextColor(Color.GRAY);
        arrowView.setTextSize(18);
        content.addView(arrowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(View.GONE);
        content.addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        hintView = new TextView(context);
        hintView.setTextColor(Color.GRAY);
        hintView.setPadding((int) (8 * density), 0, 0, 0);
        content.addView(hintView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setState(STATE_NORMAL);
    }

    /**
     * Height of the content row: the list refreshes when pulled beyond it.
     */
    public int getContentHeight() {
        return contentHeight;
    }

    public void setState(int state) {
        if (state == this.state)
            return;
        if (state == STATE_REFRESHING) {
            arrowView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            hintView.setText("正在加载...");
        } else {
            arrowView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // Arrow down while pulling, up once a release would refresh.
            arrowView.setText(state == STATE_READY ? "↑" : "↓");
            hintView.setText(state == STATE_READY ? "松开刷新数据" : "下拉刷新");
        }
        this.state = state;
    }

    /**
     * Shows or hides the content row (the header still stretches when hidden).
     */
    public void setContentVisible(boolean visible) {
        content.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setVisiableHeight(int height) {
        if (height < 0)
            height = 0;
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
    }

    public int getVisiableHeight() {
        return container.getLayoutParams().height;
    }
}
