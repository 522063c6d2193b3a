/*
 * Builds the load-more footer in code: a 50 dp horizontal row holding a small spinner and a hint
 * text, inside a vertical layout. setState switches the spinner and hint for each state. The row's
 * bottom margin is the pull distance: XListView grows it while the list is pulled up past its end,
 * then animates it back to zero. hide collapses the row to no height, and show restores its
 * height.
 */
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
 * Load-more footer of XListView. Pulling the list up past its end grows the content's bottom
 * margin. States: 0 normal ("上拉加载更多"), 1 ready to load on release, 2 loading.
 */
public class XListViewFooter extends LinearLayout {
    public final static int STATE_NORMAL = 0;
    public final static int STATE_READY = 1;
    public final static int STATE_LOADING = 2;

    private LinearLayout content;
    private ProgressBar progressBar;
    private TextView hintView;
    private int contentHeight;

    public XListViewFooter(Context context) {
        super(context);
        initView(context);
    }

    public XListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 50 dp to pixels with rounding; at density 1.5, 50 * 1.5 + 0.5 = 75.5, truncated
        // to 75.
        contentHeight = (int) (50 * density + 0.5f);

        content = new LinearLayout(context);
        content.setOrientation(HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, contentHeight));

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(View.GONE);
        content.addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        hintView = new TextView(context);
        hintView.setTextColor(Color.GRAY);
        hintView.setPadding((int) (8 * density), 0, 0, 0);
        content.addView(hintView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setState(STATE_NORMAL);
    }

    public void setState(int state) {
        // The spinner shows only while loading; any value other than loading or ready gets the
        // normal hint.
        progressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        if (state == STATE_LOADING)
            hintView.setText("正在加载...");
        else if (state == STATE_READY)
            hintView.setText("松开加载更多");
        else
            hintView.setText("上拉加载更多");
    }

    public void setBottomMargin(int height) {
        // Negative margins are clamped to zero; with margin 10 and a finger move back down giving
        // delta -30, the margin becomes 0 rather than -20.
        if (height < 0)
            height = 0;
        // This cast holds because initView added content to this LinearLayout with
        // LinearLayout.LayoutParams.
        LayoutParams lp = (LayoutParams) content.getLayoutParams();
        lp.bottomMargin = height;
        content.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        LayoutParams lp = (LayoutParams) content.getLayoutParams();
        return lp.bottomMargin;
    }

    /**
     * Hides the footer (no height) while load-more is off.
     */
    public void hide() {
        LayoutParams lp = (LayoutParams) content.getLayoutParams();
        // Zero height together with GONE removes the row from layout; show restores contentHeight
        // from initView.
        lp.height = 0;
        content.setLayoutParams(lp);
        content.setVisibility(View.GONE);
    }

    public void show() {
        LayoutParams lp = (LayoutParams) content.getLayoutParams();
        lp.height = contentHeight;
        content.setLayoutParams(lp);
        content.setVisibility(View.VISIBLE);
    }
}
