package com.lorrazo.fragment.pglist;

import android.app.Activity;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UrlUtil;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads a server table page by page. A page is requested as url + "&pageIndex=n&pageSize=m"
 * (+ "&sortBy=..."), where url is urlHeader plus the params given to initLoaderParamUrl; pages
 * count from 1. The reply is a table reply (colNameList + itemList, under listParentNode when
 * set). There is more data while a page comes back full.
 * With a cache table name, page 1 is kept in memory under that name and shown first on the next
 * refresh, before the server's reply replaces it.
 */
public class PgListDataLoader extends CtUrlDataLoader {
    /**
     * Page 1 rows per cache table name, for the life of the process.
     */
    protected static final Map<String, List<Map<String, Object>>> cacheTables = new HashMap<String, List<Map<String, Object>>>();

    public String urlHeader;
    /**
     * The list URL without paging: urlHeader plus the loader params, built by initLoaderParamUrl.
     */
    public String url;
    public String sortBy;
    /**
     * Key of the reply node that holds the table; the reply itself when not set.
     */
    public String listParentNode;
    public int pageSize = 10;
    /**
     * Page of the rows getItemList holds; 1 is the first page.
     */
    public int pageIndex = 1;
    public PgListCallbacks.ItemFilter itemFilter;

    protected String cacheTableName;
    protected String loaderParams;
    protected List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
    protected boolean cacheData = false;
    protected boolean moreData = false;
    protected boolean loading = false;
    protected int loadingPage = 1;
    private boolean refreshPending = false, pendingClear = false;

    public void setCacheTableName(String name) {
        cacheTableName = name;
    }

    /**
     * True while the rows come from the cache table (or the loader's reply cache) rather than
     * from the server.
     */
    @Override
    public boolean isCacheData() {
        return cacheData || super.isCacheData();
    }

    /**
     * The rows of the current page.
     */
    public List<Map<String, Object>> getItemList() {
        return itemList;
    }

    public boolean hasMoreData() {
        return moreData;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Binds the activity and builds url from urlHeader and params (e.g. "type=1", or null).
     */
    public void initLoaderParamUrl(Activity act, String params) {
        init(act, 1);
        loaderParams = params;
        url = urlHeader;
        if (params != null && params.length() > 0)
            url = appendParams(url, params);
    }

    /**
     * Reloads from page 1. With clear the rows held so far are dropped at once. A refresh asked
     * for while a page is loading starts when that load ends.
     */
    public void refreshData(boolean clear) {
        if (loading) {
            refreshPending = true;
            pendingClear = pendingClear || clear;
            return;
        }
        if (clear)
            itemList = new ArrayList<Map<String, Object>>();
        if (cacheTableName != null && cacheTables.containsKey(cacheTableName)) {
            pageIndex = 1;
            setPageRows(cacheTables.get(cacheTableName), true);
            if (ctDataEvt != null)
                ctDataEvt.onDataLoaded(this);
        }
        loadPage(1);
    }

    /**
     * Loads the page after the current one, when there is more data and no load is running.
     */
    public void loadNextPage() {
        if (loading || !moreData)
            return;
        loadPage(pageIndex + 1);
    }

    protected void loadPage(int page) {
        loadingPage = page;
        String u = appendParams(url != null ? url : urlHeader, "pageIndex=" + page + "&pageSize=" + pageSize);
        if (sortBy != null && sortBy.length() > 0)
            u += "&sortBy=" + UrlUtil.urlEncode(sortBy);
        custDataUrl = u;
        loading = true;
        // Page 1 is a refresh and skips the reply cache; later pages may use it.
        if (page == 1)
            refreshData();
        else
            loadData();
    }

    protected static String appendParams(String u, String params) {
        return u + (u.indexOf('?') < 0 ? "?" : "&") + params;
    }

    @Override
    public void parseJsonData(JSONObject info) throws JSONException {
        super.parseJsonData(info);
        // A reply that isn't a success ends in onDataError with the server's text; the rows stay.
        if (!"0".equals(resultCode))
            throw new JSONException(StringCodec.toStr(dataMap.get("errorMsg")));
        Map<String, Object> table = dataMap;
        if (listParentNode != null && listParentNode.length() > 0 && dataMap.get(listParentNode) instanceof Map)
            table = (Map<String, Object>) dataMap.get(listParentNode);
        List<Map<String, Object>> rows = StringCodec.toItemList(table, null, "itemList", "colNameList");
        if (rows == null)
            rows = new ArrayList<Map<String, Object>>();
        pageIndex = loadingPage;
        if (pageIndex == 1 && cacheTableName != null)
            cacheTables.put(cacheTableName, rows);
        setPageRows(rows, false);
    }

    protected void setPageRows(List<Map<String, Object>> rows, boolean fromCache) {
        cacheData = fromCache;
        // A full page means the server may have more.
        moreData = rows.size() >= pageSize;
        List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> item : rows) {
            if (itemFilter == null || itemFilter.accept(item))
                page.add(item);
        }
        itemList = page;
    }

    @Override
    public void doCtResultProcess(Object result) {
        loading = false;
        super.doCtResultProcess(result);
        if (refreshPending) {
            boolean clear = pendingClear;
            refreshPending = false;
            pendingClear = false;
            refreshData(clear);
        }
    }
}
