package com.lorrazo.fragment.list;

import android.app.Activity;
import android.os.Bundle;

import com.lorrazo.ba.ct.UrlUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.fragment.pglist.PgListDataLoader;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data and URL helper of list.CtListFragment: it holds the paged loader, the list URL (urlHeader,
 * from the fragment tag) and the query params, and loads pages.
 * ${KEY} in urlHeader is replaced, when a load starts, by the host activity's intent extra KEY,
 * else the user prop KEY (URL-encoded; missing = ""). ${USERPROP[KEY]} is left to the loader.
 */
public class CtListHelper {
    private static final Pattern MACRO = Pattern.compile("\\$\\{([^}\\[\\]]+)\\}");

    public Activity theAct;
    public PgListDataLoader dataLoader = new PgListDataLoader();
    public String urlHeader;
    public String queryParams;

    public void init(Activity act, CtDataLoader.OnCtDataEvent evt) {
        theAct = act;
        dataLoader.theCtx = act;
        dataLoader.setCtDataEvt(evt);
    }

    /**
     * Loads page 1 of urlHeader + queryParams; clear drops the rows held so far.
     */
    public void loadData(boolean clear) {
        dataLoader.urlHeader = expandMacros(urlHeader);
        dataLoader.initLoaderParamUrl(theAct, queryParams);
        dataLoader.refreshData(clear);
    }

    public void loadNextPage() {
        dataLoader.loadNextPage();
    }

    public boolean hasMoreData() {
        return dataLoader.hasMoreData();
    }

    public boolean isLoading() {
        return dataLoader.isLoading();
    }

    /**
     * Rows of the page loaded last.
     */
    public List<Map<String, Object>> getPageItems() {
        return dataLoader.getItemList();
    }

    public int getPageIndex() {
        return dataLoader.pageIndex;
    }

    /**
     * Replaces each ${KEY} of text with the intent extra, else the user prop, URL-encoded;
     * missing values become "".
     */
    public String expandMacros(String text) {
        Matcher m = MACRO.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String key = m.group(1);
            Object value = null;
            Bundle extras = theAct.getIntent().getExtras();
            if (extras != null)
                value = extras.get(key);
            if (value == null)
                value = UserApp.getInstance().getUserInfo().get(key);
            String s = value == null ? "" : UrlUtil.urlEncode(value.toString());
            m.appendReplacement(sb, Matcher.quoteReplacement(s));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
