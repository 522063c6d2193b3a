/*
 * Uploads each local path in filePaths, one after another, to the server's attachment upload URL
 * during the upload phase of a publish. The session id given by setSessionId goes into every
 * upload URL. The record form posts that same id, so the uploads and the form carry it together.
 * This step adds no form parameters and does nothing after submit, on error or on cancel.
 */
package com.lorrazo.hlth_manage.hlth_records.publish;

import android.app.Activity;
import android.net.Uri;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.ArrayList;
import java.util.Map;

public class FileUploader implements PublishStep {
    private Activity activity;
    public String sessionId;
    /**
     * The caller fills this before the publish runs, and uploadFiles reads it in list order.
     */
    public ArrayList<String> filePaths = new ArrayList<String>();

    @Override
    public void attach(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void collectParams(Map<String, Object> postParams) {

    }

    @Override
    public void uploadFiles(Map<String, Object> postParams) {
        for (String attPath : filePaths) {
            uploadFile(attPath);
        }
    }

    protected void uploadFile(Object filePathOrUri)
    {
        CtWebUploader uploader = new CtWebUploader();
        // The URL is built for each file from the server URL and the current sessionId.
        String attUrl = UserApp.getServerUrl()+"attachManager.nx?action=upload&command=init_upload&sessionId="+sessionId+"&useInAjax=1";
        uploader.dontUseAsyncTask = true;//一直等图片上传完
        // Success needs no handling here. The error and cancel callbacks throw CtRuntimeException
        // instead of returning.
        CtDataLoader.OnCtDataEvent listener = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctLoader) {}
            @Override
            public void onDataError(String error) {
                throw new CtRuntimeException("上传图片操作出错");
            }
            @Override
            public void onDataCanceled() {
                throw new CtRuntimeException("上传文件操作中止");
            }
            @Override
            public void afterFetchData() {
            }
        };
        // Strings go to init and Uris go to initUri; any other type uploads nothing. filePaths
        // holds only strings, so the Uri branch serves direct callers of this protected method.
        if(filePathOrUri instanceof String) {
            uploader.init(activity, listener, attUrl, null, (String) filePathOrUri);
        }else if(filePathOrUri instanceof Uri){
            uploader.initUri(activity, listener, attUrl, null, (Uri) filePathOrUri);
        }
    }

    @Override
    public void afterSubmit(Map<String, Object> postParams) {

    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void cancel() {

    }
}
