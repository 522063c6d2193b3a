package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UrlUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.util.CtRuntimeException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base data loader. loadData runs doGetCtData and afterFetchData on a worker thread, then
 * doCtResultProcess on the UI thread, which parses the JSON reply and calls the event.
 * With dontUseAsyncTask everything runs on the calling thread.
 */
public class CtDataLoader {

    public interface OnCtDataEvent {
        void onDataLoaded(CtDataLoader loader);

        void onDataError(String errMsg);

        void onDataCanceled();

        void afterFetchData();
    }

    public Map<String, Object> dataMap = new HashMap<String, Object>();
    public String resultCode = "";
    public Object resultObject;
    public String errorMessage;
    /** The addparam values of the last request, filled by addExtraParams. */
    public Map<String, Object> paraMap;
    public String hashVal;
    public String dataName;
    public OnCtDataEvent ctDataEvt;
    public boolean queryCanceled = false;
    public boolean dontUseAsyncTask = false;
    public Context theCtx;
    /** Second argument of init: 1 for plain loaders, the cvId for cv loaders. */
    public int dataId;
    /** Milliseconds a reply stays in the memory cache; 0 = no cache. */
    public long cacheExpireTm = 0;
    public String loadingMessage = "正在加载数据...";
    public boolean showProgress = true;

    /** The URL of the last request (set by the URL loaders). */
    protected String requestUrl;
    /** True when the last reply came from the memory cache. */
    protected boolean replyFromCache = false;
    protected ProgressDialog loadingDialog;

    public void init(Context ctx) {
        init(ctx, 1);
    }

    public void init(Context ctx, int id) {
        theCtx = ctx;
        dataId = id;
    }

    public void setCtDataEvt(OnCtDataEvent evt) {
        ctDataEvt = evt;
    }

    public void loadData() {
        startLoading();
    }

    /**
     * Runs one load: synchronously with dontUseAsyncTask (callback exceptions reach the caller),
     * else on a worker thread with the result posted to the UI thread.
     */
    protected void startLoading() {
        queryCanceled = false;
        replyFromCache = false;
        if (dontUseAsyncTask) {
            Object result = doGetCtData();
            if (ctDataEvt != null)
                ctDataEvt.afterFetchData();
            doCtResultProcess(result);
            return;
        }
        final ProgressDialog dlg = showLoadingDialog();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    result = doGetCtData();
                } catch (Throwable e) {
                    result = e;
                }
                try {
                    if (ctDataEvt != null)
                        ctDataEvt.afterFetchData();
                } catch (Throwable e) {
                    // A throw here (e.g. a failed follow-up request) becomes the load's result.
                    result = e;
                }
                final Object res = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(dlg);
                        doCtResultProcess(res);
                    }
                });
            }
        }).start();
    }

    protected ProgressDialog showLoadingDialog() {
        if (!showProgress || !(theCtx instanceof Activity) || ((Activity) theCtx).isFinishing())
            return null;
        ProgressDialog dlg = UserApp.getInstance().createLoadingDialog(theCtx);
        if (dlg == null)
            return null;
        if (loadingMessage != null)
            dlg.setMessage(loadingMessage);
        dlg.setCancelable(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelDataLoading();
            }
        });
        dlg.show();
        loadingDialog = dlg;
        return dlg;
    }

    private void dismissDialog(ProgressDialog dlg) {
        if (dlg == null)
            return;
        if (loadingDialog == dlg)
            loadingDialog = null;
        try {
            if (dlg.isShowing())
                dlg.dismiss();
        } catch (IllegalArgumentException e) {
            // The activity's window is already gone.
        }
    }

    /**
     * Worker step: returns the reply (a JSONObject), or a Throwable on failure. Subclasses
     * provide the data source.
     */
    public Object doGetCtData() {
        return new CtRuntimeException("没有数据来源：" + getClass().getName());
    }

    /**
     * UI step: cancel, then error, then parse and onDataLoaded.
     */
    public void doCtResultProcess(Object objResult) {
        resultObject = objResult;
        if (UserApp.isCancelResult(objResult) || queryCanceled) {
            if (ctDataEvt != null)
                ctDataEvt.onDataCanceled();
            else if (!dontUseAsyncTask)
                toast("操作被中止");
            return;
        }
        if (objResult instanceof Throwable) {
            reportError(getThrowableMessage((Throwable) objResult));
            return;
        }
        try {
            if (objResult instanceof String)
                resultObject = new JSONObject((String) objResult);
            if (!(resultObject instanceof JSONObject))
                throw new JSONException("没有获取到数据");
            parseJsonData((JSONObject) resultObject);
        } catch (JSONException e) {
            resultObject = e;
            reportError(getThrowableMessage(e));
            return;
        }
        if (ctDataEvt != null)
            ctDataEvt.onDataLoaded(this);
    }

    protected void reportError(String msg) {
        errorMessage = msg;
        if (ctDataEvt != null)
            ctDataEvt.onDataError(msg);
        else if (!dontUseAsyncTask)
            toast(msg);
    }

    private void toast(String msg) {
        if (theCtx != null)
            UserApp.showToast(theCtx, msg);
        else
            UserApp.showToast(msg);
    }

    protected static String getThrowableMessage(Throwable e) {
        String msg = e.getMessage();
        return (msg != null && msg.length() > 0) ? msg : e.toString();
    }

    /**
     * Default reply parse: hash, CV_CELLVIEWNAME and resultCode go to their fields, every other
     * key into dataMap.
     */
    public void parseJsonData(JSONObject info) throws JSONException {
        dataMap.clear();
        paraMap = null;
        errorMessage = null;
        hashVal = getJSONString(info, "hash");
        dataName = getJSONString(info, "CV_CELLVIEWNAME");
        resultCode = getJSONString(info, "resultCode");
        info.remove("hash");
        info.remove("CV_CELLVIEWNAME");
        info.remove("resultCode");
        info.remove("ModifySession_Data");
        StringCodec.jsonToMap(info, dataMap);
        addExtraParams(false);
    }

    /** Null-safe string read: "" when the key is absent or null. */
    public static String getJSONString(JSONObject info, String key) {
        if (info == null || !info.has(key) || info.isNull(key))
            return "";
        return info.optString(key, "");
    }

    /**
     * Collects the addparam values of the request URL (addparam_NAME=v and addparam=NAME:v) into
     * paraMap and puts them into dataMap; existing keys are replaced only when overwrite is true.
     */
    public void addExtraParams(boolean overwrite) {
        paraMap = new LinkedHashMap<String, Object>();
        String url = requestUrl;
        int q = url != null ? url.indexOf('?') : -1;
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                int idx = pair.indexOf('=');
                if (idx <= 0)
                    continue;
                String name = UrlUtil.urlDecode(pair.substring(0, idx));
                String value = UrlUtil.urlDecode(pair.substring(idx + 1));
                if (name.startsWith("addparam_") && name.length() > 9) {
                    paraMap.put(name.substring(9), value);
                } else if (name.equals("addparam")) {
                    int c = value.indexOf(':');
                    if (c > 0)
                        paraMap.put(value.substring(0, c), value.substring(c + 1));
                }
            }
        }
        for (Map.Entry<String, Object> e : paraMap.entrySet()) {
            if (overwrite || !dataMap.containsKey(e.getKey()))
                dataMap.put(e.getKey(), e.getValue());
        }
    }

    /** The parsed reply, or null when no reply has been parsed. */
    public Map<String, Object> getCurrentDataMap() {
        return (resultObject instanceof JSONObject) ? dataMap : null;
    }

    /**
     * Expands the special values in s: ${USERPROP[KEY]} and ${KEY} (from dataMap, then the
     * user props). Text without macros is returned as is.
     */
    public String checkSpecValue(String s) {
        return CtActEnvHelper.expandMacros(s, dataMap, null, false);
    }

    public boolean isCacheData() {
        return replyFromCache;
    }

    public void cancelDataLoading() {
        queryCanceled = true;
        dismissDialog(loadingDialog);
    }

    // ---- in-memory reply cache, shared by all loaders ----

    private static class CacheEntry {
        String url;
        String dataName;
        String text;
        long expireAt;
    }

    private static final Map<String, CacheEntry> dataCache = new HashMap<String, CacheEntry>();

    /** The cached reply text for key, or null when absent or expired. */
    protected static String getCachedText(String key) {
        synchronized (dataCache) {
            CacheEntry e = dataCache.get(key);
            if (e == null)
                return null;
            if (e.expireAt < System.currentTimeMillis()) {
                dataCache.remove(key);
                return null;
            }
            return e.text;
        }
    }

    protected static void putCachedText(String key, String url, String dataName, String text, long expireTm) {
        CacheEntry e = new CacheEntry();
        e.url = url;
        e.dataName = dataName;
        e.text = text;
        e.expireAt = System.currentTimeMillis() + expireTm;
        synchronized (dataCache) {
            dataCache.put(key, e);
        }
    }

    /** Drops the cached replies whose dataName or URL contains name (all when name is null). */
    public static void clearCache(String name) {
        synchronized (dataCache) {
            Iterator<Map.Entry<String, CacheEntry>> it = dataCache.entrySet().iterator();
            while (it.hasNext()) {
                CacheEntry e = it.next().getValue();
                if (name == null || (e.dataName != null && e.dataName.contains(name))
                        || (e.url != null && e.url.contains(name)))
                    it.remove();
            }
        }
    }
}
