package com.lorrazo.weixun.wxpub;

import android.app.Activity;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * The files to attach to a publish, uploaded under one attachment session id. The record posted
 * afterwards names the same id in addparam_ATTSESSIONID.
 */
public class AttachUploader {

    /** Local paths of the files to upload. Each publish takes them and empties the list. */
    public List<String> fileList = new ArrayList<String>();
    protected String sessionId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Uploads one file and returns when it is done. A failed or cancelled upload throws
     * CtRuntimeException.
     */
    public void uploadFile(Activity activity, String path) {
        String attUrl = UserApp.getServerUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId="
                + sessionId + "&useInAjax=1";
        CtWebUploader uploader = new CtWebUploader();
        uploader.dontUseAsyncTask = true;
        uploader.init(activity, new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctLoader) {
            }

            @Override
            public void onDataError(String errMsg) {
                throw new CtRuntimeException("上传文件出错：" + errMsg);
            }

            @Override
            public void onDataCanceled() {
                throw new CtRuntimeException("上传文件操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        }, attUrl, null, path);
    }
}
