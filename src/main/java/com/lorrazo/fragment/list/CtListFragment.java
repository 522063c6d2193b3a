package com.lorrazo.fragment.list;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.fragment.pglist.PgListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A server list fragment configured from its XML tag with the keys of SwipeRefreshPgListFragment:
 * frg_layout (a layout holding a ListView @android:id/list; the standard ListFragment view when
 * absent), item_layout, urlHeader, sortBy, listParentNode, pageSize, cacheTableName, noDataHint,
 * loadingMessage, alwaysShowProgress, EnablePullLoad ("0" turns off loading the next page when the
 * list is scrolled to its end). When the layout's root or a direct child is a SwipeRefreshLayout,
 * pulling it reloads the list.
 * Subclasses create listHelper and listAdapter in initListComponents.
 * URLs clicked in rows go to urlExecEvent, then onUrlExecEvent, then the default handling.
 */
public class CtListFragment extends ListFragment {
    public PgListAdapter listAdapter;
    public CtListHelper listHelper;
    public CtActEnvHelper.CtEnvViewEvents ctViewEvents;
    public CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent;
    public CtActEnvHelper.OnCtViewUrlExecEvent onUrlExecEvent;

    public String layoutName = null;
    public String noDataHint = "没有相关内容";
    public boolean alwaysShowProgress = false;
    protected boolean enablePullLoad = true;
    protected OnListLoadedListener listLoadedListener;
    protected SwipeRefreshLayout swipeLayout;
    /** True when the layout shows noDataHint itself (standard view or a TextView @android:id/empty). */
    protected boolean hasEmptyView = false;

    /**
     * Told after every load with all the rows the list now shows.
     */
    public interface OnListLoadedListener {
        void onListLoaded(List<Map<String, Object>> rows);
    }

    public void setOnListLoadedListener(OnListLoadedListener listener) {
        listLoadedListener = listener;
    }

    /**
     * Hook: create listHelper and listAdapter here.
     */
    protected void initListComponents() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        initListComponents();
        if (listHelper == null)
            listHelper = new CtListHelper();
        if (listAdapter == null)
            listAdapter = new PgListAdapter();
        ctViewEvents = CtActEnvHelper.createCtTagUIEvt(activity, null, urlExecListener);
        listAdapter.setTheAct(activity);
        listAdapter.theCtUIEvt = ctViewEvents;
        listHelper.init(activity, dataEvent);
        applyTagConfig();
    }

    protected CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View view, String url) {
            if (urlExecEvent != null && urlExecEvent.doExecUrl(act, view, url))
                return true;
            if (onUrlExecEvent != null && onUrlExecEvent.doExecUrl(act, view, url))
                return true;
            return false;
        }
    };

    protected CtDataLoader.OnCtDataEvent dataEvent = new CtDataLoader.OnCtDataEvent() {
        @Override
        public void onDataLoaded(CtDataLoader loader) {
            stopRefreshing();
            onPageLoaded();
        }

        @Override
        public void onDataError(String msg) {
            stopRefreshing();
            UserApp.showToast(msg);
        }

        @Override
        public void onDataCanceled() {
            stopRefreshing();
            UserApp.showToast("操作已取消");
        }

        @Override
        public void afterFetchData() {
        }
    };

    public void applyTagConfig() {
        String tag = getTag();
        String v = CtActEnvHelper.getTagStringValue(tag, "frg_layout");
        if (v != null && v.length() > 0)
            layoutName = v;
        v = CtActEnvHelper.getTagStringValue(tag, "item_layout");
        if (v != null && v.length() > 0)
            listAdapter.setItemLayoutId(AppUrlManager.getAndroidResourceIdOfURL("res://layout/" + v));
        v = CtActEnvHelper.getTagStringValue(tag, "urlHeader");
        if (v != null && v.length() > 0)
            listHelper.urlHeader = v;
        v = CtActEnvHelper.getTagStringValue(tag, "sortBy");
        if (v != null && v.length() > 0)
            listHelper.dataLoader.sortBy = v;
        v = CtActEnvHelper.getTagStringValue(tag, "listParentNode");
        if (v != null && v.length() > 0)
            listHelper.dataLoader.listParentNode = v;
        v = CtActEnvHelper.getTagStringValue(tag, "pageSize");
        if (v != null && v.length() > 0)
            listHelper.dataLoader.pageSize = StringCodec.toInt(v, listHelper.dataLoader.pageSize);
        v = CtActEnvHelper.getTagStringValue(tag, "cacheTableName");
        if (v != null && v.length() > 0)
            listHelper.dataLoader.setCacheTableName(v);
        v = CtActEnvHelper.getTagStringValue(tag, "noDataHint");
        if (v != null && v.length() > 0)
            noDataHint = v;
        v = CtActEnvHelper.getTagStringValue(tag, "loadingMessage");
        if (v != null && v.length() > 0)
            listHelper.dataLoader.loadingMessage = v;
        v = CtActEnvHelper.getTagStringValue(tag, "alwaysShowProgress");
        if (v != null && v.length() > 0)
            alwaysShowProgress = StringCodec.toBoolean((Object) v);
        v = CtActEnvHelper.getTagStringValue(tag, "EnablePullLoad");
        enablePullLoad = !"0".equals(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layoutName != null && layoutName.length() > 0)
            return inflater.inflate(AppUrlManager.getAndroidResourceIdOfURL("res://layout/" + layoutName), container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(listAdapter);
        if (layoutName == null || layoutName.length() == 0) {
            setEmptyText(noDataHint);
            hasEmptyView = true;
        } else if (view.findViewById(android.R.id.empty) instanceof TextView) {
            ((TextView) view.findViewById(android.R.id.empty)).setText(noDataHint);
            hasEmptyView = true;
        }
        swipeLayout = findSwipeLayout(view);
        if (swipeLayout != null) {
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The layout's spinner shows, so no loading dialog; the rows stay until the
                    // reply replaces them.
                    listHelper.dataLoader.showProgress = false;
                    listHelper.loadData(false);
                }
            });
        }
        getListView().setOnScrollListener(scrollListener);
    }

    protected static SwipeRefreshLayout findSwipeLayout(View view) {
        if (view instanceof SwipeRefreshLayout)
            return (SwipeRefreshLayout) view;
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (vg.getChildAt(i) instanceof SwipeRefreshLayout)
                    return (SwipeRefreshLayout) vg.getChildAt(i);
            }
        }
        return null;
    }

    protected void stopRefreshing() {
        if (swipeLayout != null)
            swipeLayout.setRefreshing(false);
    }

    protected AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The next page loads once the last row is in sight.
            if (enablePullLoad && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                    && listHelper.hasMoreData() && !listHelper.isLoading())
                loadMore();
        }
    };

    public void setQueryParams(String params) {
        listHelper.queryParams = params;
    }

    /**
     * Loads page 1 (showing the loading dialog); clear first empties the list.
     */
    public void loadData(boolean clear) {
        if (clear)
            reset();
        listHelper.dataLoader.showProgress = true;
        listHelper.loadData(clear);
    }

    /**
     * Reloads the list from page 1.
     */
    public void refresh() {
        loadData(true);
    }

    /**
     * Empties the list.
     */
    protected void reset() {
        listAdapter.setItemList(new ArrayList<Map<String, Object>>(), false);
    }

    public void loadMore() {
        listHelper.dataLoader.showProgress = alwaysShowProgress;
        listHelper.loadNextPage();
    }

    protected void onPageLoaded() {
        // Page 1 replaces the rows; later pages are appended.
        listAdapter.setItemList(listHelper.getPageItems(), listHelper.getPageIndex() > 1);
        if (getView() != null) {
            // A pull-refresh parent (e.g. RefreshLvLayout) takes the list's scroll listener when
            // it is first laid out, so it is set again here.
            getListView().setOnScrollListener(scrollListener);
            if (!hasEmptyView && listHelper.getPageIndex() == 1 && listAdapter.getCount() == 0
                    && !listHelper.dataLoader.isCacheData())
                UserApp.showToast(noDataHint);
        }
        if (listLoadedListener != null)
            listLoadedListener.onListLoaded(listAdapter.getItemList());
    }

    /**
     * A tap on a row clicks the row's first view whose tag is a URL, so it runs like a tap on
     * that view (macros from the row, urlExecEvent first).
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        View urlView = findUrlView(v);
        if (urlView != null)
            urlView.performClick();
    }

    protected static View findUrlView(View v) {
        Object tag = v.getTag();
        if (tag instanceof String) {
            String s = (String) tag;
            if (s.startsWith("cmd://") || s.startsWith("act://") || s.startsWith("app://")
                    || s.startsWith("http://") || s.startsWith("https://"))
                return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View found = findUrlView(vg.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
