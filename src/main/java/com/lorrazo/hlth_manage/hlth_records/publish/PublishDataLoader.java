/*
 * Runs a publish as one load built from pluggable PublishSteps. addStep gives each step the
 * activity and a single shared session id. startPublish triggers loadData, whose work in
 * doGetCtData gathers parameters from every step into one map, lets every step upload, and then
 * posts the map to submitUrl through a synchronous CtUrlDataLoader. doCtResultProcess passes the
 * outcome to every step as a cancel, an error or afterSubmit. attachActivity has to run before any
 * addStep, because each step receives the activity when it is added.
 */
package com.lorrazo.hlth_manage.hlth_records.publish;

import android.app.Activity;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表主data loader
 */
public class PublishDataLoader extends CtDataLoader {

    /**
     * Created on first use by postData and reused on later publishes, so cancelDataLoading can
     * reach it.
     */
    public CtUrlDataLoader urlLoader;
    /**
     * Holds the value from StringCodec.newId. It is created once per loader and handed
     * to every step.
     */
    private String sessionId = StringCodec.newId();
    protected Activity activity;
    private List<PublishStep> steps = new ArrayList<PublishStep>();

    /**
     * The post target, which must be set before startPublish.
     */
    public String submitUrl = null;


    public PublishDataLoader(){
        cacheExpireTm = 0;
        loadingMessage = "正在发布...";
    }

    public void attachActivity(Activity activity){
        super.init(activity,1);
        this.activity = activity;
    }

    public void addStep(PublishStep step){
        // indexOf compares with equals, so adding the same step twice is ignored and the step is
        // not attached again.
        if (steps.indexOf(step) == -1) {
            steps.add(step);
            step.attach(activity);
            step.setSessionId(sessionId);
        }
    }

    public void collectParams(Map<String,Object> postParams){
        for (PublishStep step:steps){
            step.collectParams(postParams);
        }
    }

    public void uploadFiles(Map<String,Object> postParams){
        for (PublishStep step:steps){
            step.uploadFiles(postParams);
        }
    }
    public void afterSubmit(Map<String,Object> postParams){
        for(PublishStep step:steps){
            step.afterSubmit(postParams);
        }
    }

    public void onError(String msg){
        for(PublishStep step:steps){
            step.onError(msg);
        }
    }

    public void onCancel(){
        for(PublishStep step:steps){
            step.cancel();
        }
    }

    public void startPublish(){
        loadData();
    }

    @Override
    public Object doGetCtData() {
        try{
            return doPublish();
        }catch (Throwable e){
            e.printStackTrace();
            return e;
        }
    }

    public Object doPublish() throws Throwable{
        Map<String, Object> postParams = new HashMap<String, Object>();
        // Parameters are gathered first, then uploads run with the same map, and only then is it
        // posted.
        collectParams(postParams);
        uploadFiles(postParams);
        return postData(postParams);
    }

    protected Object postData(Map<String,Object> postParams) throws Throwable{
        if(urlLoader==null){
            urlLoader = createUrlLoader();
        }

        // The post is synchronous, so resultObject is ready when refreshData returns.
        urlLoader.dontUseAsyncTask = true;
        urlLoader.custDataUrl = this.submitUrl;
        urlLoader.postParams = postParams;

        urlLoader.refreshData();
        // A Throwable result is rethrown and a null one becomes [ERROR], so only a real response
        // is returned.
        if(urlLoader.resultObject !=null && (urlLoader.resultObject instanceof Throwable))
            throw (Throwable)urlLoader.resultObject;
        if(urlLoader.resultObject ==null)
            throw new CtRuntimeException("[ERROR]");
        return urlLoader.resultObject;
    }

    protected CtUrlDataLoader createUrlLoader(){
        // Parses like parseJsonData below, but keeps hash, CV_CELLVIEWNAME, resultCode and
        // ModifySession_Data in dataMap.
        return new CtUrlDataLoader(){
            @Override
            public void parseJsonData(JSONObject info) throws JSONException
            {
                dataMap.clear();
                paraMap = null;
                errorMessage = null;
                hashVal = getJSONString(info, "hash");
                dataName = getJSONString(info, "CV_CELLVIEWNAME");
                resultCode = getJSONString(info, "resultCode");
                StringCodec.jsonToMap(info, dataMap);
                addExtraParams(false);
            }
        };
    }

    @Override
    public void cancelDataLoading() {
        // Stops the inner post first, then this loader.
        if(urlLoader!=null)urlLoader.cancelDataLoading();
        super.cancelDataLoading();
    }

    @Override
    public void doCtResultProcess(Object objResult) {
        resultObject = objResult;
        // Cancellation is checked first, so a cancel result or the queryCanceled flag wins over an
        // error. A toast shows only when no event listener is set and the load is asynchronous.
        if (UserApp.isCancelResult(objResult) || queryCanceled){
            onCancel();
            if (ctDataEvt != null)ctDataEvt.onDataCanceled();
            else if (!dontUseAsyncTask)UserApp.showToast(theCtx, "操作被中止");
            return;
        }
        if (objResult instanceof Throwable){
            errorMessage = ((Throwable)objResult).getMessage();
            onError(errorMessage);
            if (ctDataEvt != null)ctDataEvt.onDataError(errorMessage);
            else if (!dontUseAsyncTask)UserApp.showToast(theCtx, errorMessage);
            return;
        }
        try {
            // A JSONException is only logged, and afterSubmit still runs with whatever dataMap
            // holds.
            parseJsonData((JSONObject) resultObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The steps receive the parsed response, not the posted parameters.
        afterSubmit(dataMap);
        if (ctDataEvt != null)
            ctDataEvt.onDataLoaded(this);
    }

    @Override
    public void parseJsonData(JSONObject info) throws JSONException
    {
        dataMap.clear();
        paraMap = null;
        errorMessage = null;
        hashVal = getJSONString(info, "hash");
        dataName = getJSONString(info, "CV_CELLVIEWNAME");
        resultCode = getJSONString(info, "resultCode");
        // These keys are removed after being read, so dataMap holds only the remaining response
        // data.
        info.remove("hash");info.remove("CV_CELLVIEWNAME");info.remove("resultCode");info.remove("ModifySession_Data");
        StringCodec.jsonToMap(info, dataMap);
        addExtraParams(false);
    }

}
