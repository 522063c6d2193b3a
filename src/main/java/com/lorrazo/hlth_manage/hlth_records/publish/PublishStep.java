/*
 * Contract for one part of a publish. PublishDataLoader calls attach and setSessionId when the
 * step is added, then collectParams and uploadFiles in that order, and finally afterSubmit,
 * onError or cancel depending on the outcome.
 */
package com.lorrazo.hlth_manage.hlth_records.publish;

import android.app.Activity;

import java.util.Map;

public interface PublishStep {
    public void attach(Activity activity);


    public void collectParams(Map<String,Object> postParams);

    public void setSessionId(String sessionId);

    /**
     * 在submit之前做，可能是由多次调用来完成
     */
    public void uploadFiles(Map<String,Object> postParams);

    /**
     * 在submit之后做，多用于取data中的额外数据
     * @param postParams  提交返回的数据
     */
    public void afterSubmit(Map<String,Object> postParams);

    public void onError(String message);

    public void cancel();
}
