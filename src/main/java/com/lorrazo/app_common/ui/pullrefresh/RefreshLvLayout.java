/*
 * Specialises the load-more layout for a ListView, using one inflated footer view to show a
 * loading spinner and label, a no-more-data hint or a no-data hint. Each state setter calls the
 * base setter first, then finds the list if needed and returns quietly when none exists. The
 * footer is added only when the list has no footers yet. hideFooter removes it when the adapter is
 * wrapped for headers or footers, and otherwise hides it. Refresh spinner colours come from the
 * theme.
 */
package com.lorrazo.app_common.ui.pullrefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.app_common.R2;

/**
 * 基于RefreshLayout的ListView实现
 */
public class RefreshLvLayout extends RefreshLayout<ListView> {

    protected View footerView;
    /**
     * Defaults false, so setHasMoreData(false) shows no hint until setShowNoMoreDataHint(true) is
     * called.
     */
    boolean showNoMoreDataHint;
    TextView footerText;
    View loadingProgress;

    public RefreshLvLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFooter(context);
        setColorScheme(context);
    }

    public RefreshLvLayout(Context context) {
        this(context, null);
        initFooter(context);
        setColorScheme(context);
    }

    /**
     * Inflating against a throwaway ListView with attachToRoot false gives the footer root
     * AbsListView layout params without attaching it anywhere.
     */
    protected void initFooter(Context context) {
        // 初始化底部加载布局
        footerView = LayoutInflater.from(context).inflate(R2.layout.pull_to_refresh_footer, new ListView(context), false);
        // Either lookup yields null if the footer layout lacks that id, which is why the setters
        // check both before use.
        loadingProgress= footerView.findViewById(R2.id.pull_to_loading_progress);
        footerText= (TextView) footerView.findViewById(R2.id.pull_to_loading_text);
    }

    protected void setColorScheme(Context context) {
        // Index 0 is the primary colour and index 1 the dark primary, following the attribute
        // array's order.
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{R2.attr.colorPrimary, R2.attr.colorPrimaryDark});
        // Both reads fall back to the same fixed opaque colour when the theme doesn't define the
        // attribute.
        int primaryColor = ta.getColor(0, 0xFF009688);
        int primaryDarkColor = ta.getColor(1, 0xFF009688);
        setColorSchemeColors(primaryColor, primaryDarkColor);
        // The TypedArray must not be read after recycling.
        ta.recycle();
    }

    @Override
    public void setLoading(boolean isLoading) {
        super.setLoading(isLoading);
        // Without a ListView child the flag is still stored by super, but the footer is left
        // untouched.
        if (absListView == null) {
            if (!getRefreshView()) {
                return;
            }
        }
        // While loading, the footer shows the loading state; it is added only when the list has no
        // footers yet. When loading ends it is hidden.
        if (loading) {
            // 设置底部视图
            if (absListView.getFooterViewsCount() == 0)
                absListView.addFooterView(footerView);
            if(loadingProgress!=null)
            loadingProgress.setVisibility(View.VISIBLE);
            if(footerText!=null)
            footerText.setText(getResources().getString(R2.string.load_mode_label));
            footerView.setVisibility(View.VISIBLE);
        } else {
            // 移除底部视图
            this.hideFooter();
            // Clearing the coordinates stops a scroll right after loading from passing
            // hasPulledEnough with the old gesture's distance.
            downY = 0;
            currentY = 0;
        }
    }

    @Override
    public void setHasMoreData(boolean hasMoreData) {
        super.setHasMoreData(hasMoreData);
        if (absListView == null) {
            if (!getRefreshView()) {
                return;
            }
        }
        // Example: after the last page, setHasMoreData(false) with pull loading on, data present
        // and the hint enabled shows noMoreDataHint with the spinner hidden; if any condition
        // fails the footer is left as it was.
        if(!hasMoreData && enablePullLoad && hasData && showNoMoreDataHint) {
            if (absListView.getFooterViewsCount() == 0) {
                // 设置底部视图
                absListView.addFooterView(footerView);
            }
            if(loadingProgress!=null)
                loadingProgress.setVisibility(View.GONE);
            if(footerText!=null)
                footerText.setText(noMoreDataHint);
            footerView.setVisibility(View.VISIBLE);
        }
    }

    public void setShowNoMoreDataHint(boolean showNoMoreDataHint) {
        this.showNoMoreDataHint = showNoMoreDataHint;
    }

    @Override
    public void setEnablePullLoad(boolean enablePullLoad)  {
        super.setEnablePullLoad(enablePullLoad);
    }

    @Override
    public void setHasData(boolean hasData)  {
        super.setHasData(hasData);
        if (absListView == null) {
            if (!getRefreshView()) {
                return;
            }
        }
        // The no-data footer appears even when pull loading is disabled, and setHasData(true)
        // doesn't hide it again.
        if(!hasData) {
            if (absListView.getFooterViewsCount() == 0) {
                // 设置底部视图
                absListView.addFooterView(footerView);
            }
            if(loadingProgress!=null)
                loadingProgress.setVisibility(View.GONE);
            if(footerText!=null)
                footerText.setText(noDataHint);
            footerView.setVisibility(View.VISIBLE);
        }
    }

    public void hideFooter() {
        if (absListView == null) {
            if (!getRefreshView()) {
                return;
            }
        }
        // ListView wraps its adapter in HeaderViewListAdapter once headers or footers are present,
        // and removal goes through that wrapper; otherwise the footer is only hidden.
        if(absListView.getAdapter() instanceof HeaderViewListAdapter ) {
            absListView.removeFooterView(footerView);
        } else {
            footerView.setVisibility(View.GONE);
        }
    }

}
