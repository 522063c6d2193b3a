package com.lorrazo.weixun.wxpub;

import android.app.Activity;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.CtRuntimeException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Publishes a form with attachments: the callback checks and fills the parameters (UI thread),
 * then, off the UI thread, every file of the uploader goes up under the attachment session id,
 * and last the parameters are posted to url. The reply goes to the callback and then to the data
 * event (setCtDataEvt).
 */
public class PublishHelper extends CtDataLoader {

    public String url;
    protected Activity activity;
    protected AttachUploader uploader;
    protected PublishCallback callback;
    protected String attachSessionId;
    protected CtUrlDataLoader urlLoader;

    private Map<String, Object> postParams;
    private List<String> files = new ArrayList<String>();

    public PublishHelper() {
        cacheExpireTm = 0;
        showProgress = true;
        loadingMessage = "正在提交...";
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        init(activity, 1);
    }

    public void setUploader(AttachUploader uploader) {
        this.uploader = uploader;
        if (attachSessionId != null)
            uploader.setSessionId(attachSessionId);
    }

    public void setCallback(PublishCallback callback) {
        this.callback = callback;
        callback.onPublishInit(activity);
    }

    /** The session id the files are uploaded under; it is handed to the uploader. */
    public void setAttachSessionId(String sessionId) {
        this.attachSessionId = sessionId;
        if (uploader != null)
            uploader.setSessionId(sessionId);
    }

    public String getAttachSessionId() {
        return attachSessionId;
    }

    /**
     * Starts the publish. The uploader's fileList is taken and emptied, so a later publish uploads
     * only the files added for it.
     */
    public void publish() {
        files = new ArrayList<String>();
        if (uploader != null) {
            files.addAll(uploader.fileList);
            uploader.fileList.clear();
        }
        if (callback != null && !callback.checkPublishData())
            return;
        postParams = new HashMap<String, Object>();
        if (callback != null) {
            callback.fillPublishParams(postParams);
            callback.fillAttachmentParams(postParams);
        }
        loadData();
    }

    @Override
    public Object doGetCtData() {
        // A throwable is returned, not thrown; doCtResultProcess reports it as an error.
        try {
            for (String path : files) {
                if (queryCanceled)
                    return null;
                uploader.uploadFile(activity, path);
            }
            if (queryCanceled)
                return null;
            return postData(postParams);
        } catch (Throwable e) {
            e.printStackTrace();
            return e;
        }
    }

    protected Object postData(Map<String, Object> params) throws Throwable {
        if (urlLoader == null)
            urlLoader = createUrlLoader();
        urlLoader.dontUseAsyncTask = true;
        urlLoader.custDataUrl = url;
        urlLoader.postParams = params;
        urlLoader.refreshData();
        if (urlLoader.resultObject instanceof Throwable)
            throw (Throwable) urlLoader.resultObject;
        if (urlLoader.resultObject == null)
            throw new CtRuntimeException("[ERROR]");
        return urlLoader.resultObject;
    }

    protected CtUrlDataLoader createUrlLoader() {
        // The inner parse leaves the reply object untouched; this helper parses it again.
        return new CtUrlDataLoader() {
            @Override
            public void parseJsonData(JSONObject info) throws JSONException {
                dataMap.clear();
                resultCode = getJSONString(info, "resultCode");
                StringCodec.jsonToMap(info, dataMap);
            }
        };
    }

    @Override
    public void cancelDataLoading() {
        if (urlLoader != null)
            urlLoader.cancelDataLoading();
        super.cancelDataLoading();
    }

    @Override
    public void doCtResultProcess(Object objResult) {
        resultObject = objResult;
        if (UserApp.isCancelResult(objResult) || queryCanceled) {
            if (callback != null)
                callback.onPublishCanceled();
            if (ctDataEvt != null)
                ctDataEvt.onDataCanceled();
            else if (!dontUseAsyncTask)
                UserApp.showToast(theCtx, "操作被中止");
            return;
        }
        if (objResult instanceof Throwable) {
            errorMessage = ((Throwable) objResult).getMessage();
            if (callback != null)
                callback.onPublishError(errorMessage);
            if (ctDataEvt != null)
                ctDataEvt.onDataError(errorMessage);
            else if (!dontUseAsyncTask)
                UserApp.showToast(theCtx, errorMessage);
            return;
        }
        String response = objResult.toString();
        try {
            parseJsonData((JSONObject) objResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (callback != null) {
            callback.onPublishResponse(response);
            callback.onResultItem(dataMap);
            callback.onPublishLoaded(this);
        }
        if (ctDataEvt != null)
            ctDataEvt.onDataLoaded(this);
    }
}
