/*
 * A list fragment that loads paged data through a PgListDataLoader, shows it through a
 * PgListAdapter and drives a RefreshLvLayout for pull-to-refresh and load-more. Its steps follow
 * the fragment lifecycle: onAttach creates the loader and adapter and copies settings read from
 * the fragment's tag into them, onCreateView inflates the layout and prepares the data callbacks,
 * and onViewCreated binds the adapter and wires up the refresh layout. refresh, fetchData and
 * loadMore ask the loader for data. The loader's onDataLoaded callback leads to onPageDataLoaded,
 * which fills the adapter and updates the layout's refreshing, loading and no-data states.
 */
package com.lorrazo.app_common.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrazo.app_common.ui.pullrefresh.RefreshLayout;
import com.lorrazo.app_common.ui.pullrefresh.RefreshLvLayout;
import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.fragment.CtListFragment;
import com.lorrazo.fragment.pglist.PgListAdapter;
import com.lorrazo.fragment.pglist.PgListCallbacks;
import com.lorrazo.fragment.pglist.PgListDataLoader;

public class SwipeRefreshPgListFragment extends CtListFragment {
    public PgListDataLoader dataHolder;
    public PgListAdapter listAdapter;
    public CtActEnvHelper.CtEnvViewEvents ctViewEvents;
    public CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent;
    public CtDataLoader.OnCtDataEvent dataEvent;
    /**
     * Package-private. When set, it receives the loader's item list on every loaded page, before
     * the adapter gets it.
     */
    PgListCallbacks.OnPageDataListener pageListener;

    private int layoutResId;
    /**
     * Copied into the loader and adapter by applyTagConfig and again by loadUrl, so set it before
     * onAttach or before a loadUrl call.
     */
    public PgListCallbacks.ItemFilter itemFilter = null;  //数据过滤
    public String layoutName = "frg_swipe_refresh_listview";
    public String cacheTableName = null;
    /**
     * Until a URL has been loaded, the first fetchData calls loadUrl(null).
     */
    protected boolean urlLoaded = false;
    public String noDataHint = "没有相关内容",  noMoreDataHint = "没有更多内容";
    public RefreshLvLayout refreshLayout;
    /**
     * When non-empty, this value wins over the tag's urlHeader in applyTagConfig.
     */
    protected String urlHeader;
    public boolean alwaysShowProgress = false;
    protected boolean enablePullLoad = true;

    /**
     * Runs first in onAttach, and every later step assumes both objects exist. Subclasses may
     * override it to supply other instances.
     */
    protected void initDataHolders() {
        dataHolder = new PgListDataLoader();
        listAdapter = new PgListAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String value = CtActEnvHelper.getTagStringValue(getTag(), "frg_layout");
        if (value != null && value.length() > 0)
            layoutName = value;
        if (layoutName != null && layoutName.length() > 0)
            layoutResId = AppUrlManager.getAndroidResourceIdOfURL("res://layout/" + layoutName);
        View view = inflater.inflate(layoutResId, container, false);
        // A dataEvent set from outside before this point is kept; the default below is built only
        // when none exists.
        if (dataEvent == null) {
            dataEvent = new CtDataLoader.OnCtDataEvent() {
                @Override
                public void onDataLoaded(CtDataLoader ctDataLoader) {
                    onPageDataLoaded();
                }

                @Override
                public void onDataError(String s) {
                    // Both spinners are stopped so that a failed or canceled load does not leave
                    // the layout spinning.
                    UserApp.showToast(s);
                    refreshLayout.setRefreshing(false);
                    refreshLayout.setLoading(false);
                }

                @Override
                public void onDataCanceled() {
                    UserApp.showToast("操作已取消");
                    refreshLayout.setRefreshing(false);
                    refreshLayout.setLoading(false);
                }

                @Override
                public void afterFetchData() {
                }
            };
        }
        return view;
    }

    @Override
    public void onAttach(Activity theCtx) {
        super.onAttach(theCtx);
        initDataHolders();
        // urlExecListener is a field initializer, so it is already set when it is passed here.
        ctViewEvents = CtActEnvHelper.createCtTagUIEvt(getActivity(), null, urlExecListener);
        listAdapter.setTheAct(theCtx);
        dataHolder.theCtx = theCtx;
        // Must come after initDataHolders, because it writes into both the loader and the adapter.
        applyTagConfig();
    }

    protected CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity thisAct, View thisView, String url) {
            if (urlExecEvent != null)  //表示这个url被外部事件处理了
                if (urlExecEvent.doExecUrl(thisAct, thisView, url))
                    return true;
            if (url.startsWith("cmd://refreshPgList/")) {  //刷新列表
                refresh(true);
            } else {
                return false;
            }
            return true;
        }
    };

    /**
     * Each tag key changes a setting only when its value is non-empty, so the defaults survive
     * missing keys.
     */
    public void applyTagConfig()
    {
        listAdapter.theCtUIEvt = ctViewEvents;
        String tagName = getTag();
        String _url = CtActEnvHelper.getTagStringValue(tagName, "item_layout");
        if (_url != null && _url.length() > 0)
            listAdapter.setItemLayoutId(AppUrlManager.getAndroidResourceIdOfURL("res://layout/" + _url));
        _url = CtActEnvHelper.getTagStringValue(tagName, "frg_layout");
        if (_url != null && _url.length() > 0)
            layoutName = _url;
        _url = CtActEnvHelper.getTagStringValue(tagName, "cacheTableName");
        if (_url != null && _url.length() > 0) {
            this.cacheTableName = _url;
            dataHolder.setCacheTableName(_url);
        }
        _url = CtActEnvHelper.getTagStringValue(tagName, "urlHeader");
        if (_url != null && _url.length() > 0)
            dataHolder.urlHeader = _url;
        if (urlHeader != null && urlHeader.length() > 0)
            dataHolder.urlHeader = urlHeader;
        _url = CtActEnvHelper.getTagStringValue(tagName, "sortBy");
        if (_url != null && _url.length() > 0)
            dataHolder.sortBy = _url;
        _url = CtActEnvHelper.getTagStringValue(tagName, "listParentNode");
        if (_url != null && _url.length() > 0)
            dataHolder.listParentNode = _url;
        _url = CtActEnvHelper.getTagStringValue(tagName, "pageSize");
        if (_url != null && _url.length() > 0)
            dataHolder.pageSize = StringCodec.toInt(_url, dataHolder.pageSize);
        _url = CtActEnvHelper.getTagStringValue(tagName, "noDataHint");
        if (_url != null && _url.length() > 0) {
            noDataHint = _url;
        }
        _url = CtActEnvHelper.getTagStringValue(tagName, "noMoreDataHint");
        if (_url != null && _url.length() > 0) {
            noMoreDataHint = _url;
        }
        _url = CtActEnvHelper.getTagStringValue(tagName, "loadingMessage");
        if (_url != null && _url.length() > 0) {
            dataHolder.loadingMessage = _url;
        }
        _url = CtActEnvHelper.getTagStringValue(tagName, "alwaysShowProgress");
        if (_url != null && _url.length() > 0) {
            alwaysShowProgress = StringCodec.toBoolean(_url);
        }
        //隐藏加载更多功能
        _url = CtActEnvHelper.getTagStringValue(tagName, "EnablePullLoad");
        // Only the exact value "0" disables load-more. A missing key re-enables it, which
        // overwrites a setPullLoadEnabled(false) call made before onAttach.
        if (_url != null && "0".equals(_url)) {
            enablePullLoad = false;
        } else {
            enablePullLoad = true;
        }
        //设置过滤器
        if (itemFilter != null) {
            dataHolder.itemFilter = itemFilter;
            listAdapter.itemFilter = itemFilter;
        }
        // Also applies a cacheTableName that was assigned directly before onAttach, not only one
        // that came from the tag.
        if (cacheTableName != null)
            dataHolder.setCacheTableName(cacheTableName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupListView();
    }

    protected void setupListView() {
        // Adding a throwaway header before setListAdapter makes ListView wrap the adapter for
        // headers, so headers can still be added later. Removing it at once leaves no empty row.
        View v = new View(getContext());
        getListView().addHeaderView(v);
        setListAdapter(listAdapter);
        getListView().removeHeaderView(v);

        // Only the root view and its direct children are searched. A RefreshLvLayout nested deeper
        // is not found, and setupRefresh then throws.
        if (getView() instanceof RefreshLvLayout) {
            refreshLayout = (RefreshLvLayout) getView();
        } else if (getView() instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) getView();
            for (int i = 0; i < vg.getChildCount(); i++) {
                View _v = vg.getChildAt(i);
                if (_v instanceof RefreshLvLayout) {
                    refreshLayout = (RefreshLvLayout) _v;
                    break;
                }
            }
        }
        setupRefresh();
    }

    protected void setupRefresh() {
        if (refreshLayout == null) {
            throw new CtRuntimeException("fragment布局中不存在RefreshLvLayout子View");
        }
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });
        refreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                loadMore();
            }
        });
        // The swipe spinner starts 42dp above the top edge and comes to rest 8dp below it.
        refreshLayout.setProgressViewOffset(false, -StringCodec.dipToPx(getActivity(), 42.0F), StringCodec.dipToPx(getActivity(), 8.0F));
        setPullLoadEnabled(enablePullLoad);
    }


    protected void onPageDataLoaded() {
        if (dataHolder.pageIndex == 1 && dataHolder.isCacheData())
            UserApp.getInstance().delayCheck(2000L);
        if (pageListener!=null)
            pageListener.onPageData(dataHolder.getItemList());
        // pageIndex 1 is the first page. The adapter gets false on that page and true on later
        // pages, and only the first page decides between the no-data hint and the no-more-data
        // text.
        if (dataHolder.pageIndex == 1)
            listAdapter.setItemList(dataHolder.getItemList(), false);
        else
            listAdapter.setItemList(dataHolder.getItemList(), true);
        refreshLayout.setLoading(false);
        refreshLayout.setRefreshing(false);
        if(dataHolder.pageIndex == 1){
            if(dataHolder.getItemList().size() == 0){
                refreshLayout.setNoDataHint(noDataHint);
                refreshLayout.setHasData(false);
            } else {
                refreshLayout.setHasData(true);
                refreshLayout.setNoMoreDataHint(noMoreDataHint);
            }
        }

        // The no-more-data hint shows only from page 2 on, so a list that fits on one page never
        // shows it.
        refreshLayout.setShowNoMoreDataHint(dataHolder.pageIndex == 1 ? false : true);
        refreshLayout.setHasMoreData(dataHolder.hasMoreData());
    }

    /**
     * 设置上拉加载更多
     *
     * @param enabled  启用标识
     */
    public void setPullLoadEnabled(boolean enabled) {
        // The flag is stored so that setupRefresh can apply it if the layout has not been found
        // yet. If it has, the change and the loader's hasMoreData are pushed to it now.
        enablePullLoad = enabled;
        if (refreshLayout != null) {
            refreshLayout.setEnablePullLoad(enabled);
            if (dataHolder != null)
                refreshLayout.setHasMoreData(dataHolder.hasMoreData());
        }

    }

    public void loadUrl(String url) {
        urlLoaded = true;
        // Setting the filter again here lets a filter assigned after onAttach reach the loader and
        // the adapter.
        if (itemFilter != null) {
            dataHolder.itemFilter = itemFilter;
            listAdapter.itemFilter = itemFilter;
        }
        dataHolder.initLoaderParamUrl(getActivity(), url);
    }

    /**
     * 刷新列表
     */
    public void refresh(boolean clear) {
        fetchData(clear, true);
    }

    /**
     * 刷新数据，showProgress与clear同时为true时显示下拉刷新进度
     */
    public void fetchData(boolean clear, boolean showProgress) {
        // Needs refreshLayout, so it must run after onViewCreated.
        if (!urlLoaded)
            loadUrl(null);
        dataHolder.setCtDataEvt(dataEvent);
        // The loader's own progress display stays off and the swipe spinner is used instead. The
        // spinner shows when alwaysShowProgress is true or when clear and showProgress are both
        // true; e.g. fetchData(true, false) with alwaysShowProgress false loads with no spinner.
        dataHolder.showProgress = false;
        dataHolder.refreshData(clear);
        refreshLayout.setRefreshing(alwaysShowProgress || (clear && showProgress));
    }

    public void loadMore() {
        // No data callback is set here, so fetchData must run first to register dataEvent with the
        // loader.
        dataHolder.showProgress = alwaysShowProgress;
        dataHolder.loadNextPage();
    }
}
