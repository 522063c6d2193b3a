/*
 * Fetches and shows the outcome of a self-check, using the JSON answer string passed in the
 * JSONSTR extra. onCreate starts the request, binds the three text views, then runs two empty hook
 * methods that subclasses may override. On a "0" result code, showResult fills the views.
 */
package com.lorrazo.hlth_manage.self_check;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.hlth_manage.R;

import java.util.Map;

public class SelfCheckResultActivity extends Activity {
    protected TextView contentView;
    protected TextView titleView;
    protected TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_self_check_result);
        loadResult();
        bindViews();
        onLayoutReady();
        onResultReady();
        CtActEnvHelper.createCtTagUI(this, null, null);
    }

    /**
     * Left empty here; like onLayoutReady, it is a protected hook that runs at the end of
     * onCreate, after the views are bound.
     */
    protected void onResultReady() {

    }

    protected void onLayoutReady() {

    }

    protected void bindViews() {
        titleView = (TextView) findViewById(R.id.content_title);
        contentView = (TextView) findViewById(R.id.content);
        resultView = (TextView) findViewById(R.id.result);
    }

    protected void loadResult() {
        CtUrlDataLoader ctDataLoader = new CtUrlDataLoader();
        ctDataLoader.init(this);
        // The answers from the calling screen travel in the addparam_JSONSTR query parameter of
        // the request URL.
        ctDataLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&itemId=1&cvId=114962&"
                + "addparam_JSONSTR=" + getIntent().getStringExtra("JSONSTR")
                + "&addparam_jrId=${USERPROP[JRID]}";
        ctDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
                if ("0".equals(sender.resultCode)) {
                    // Any other result code leaves the views empty.
                    showResult(sender.dataMap);
                }
            }

            @Override
            public void onDataError(String errorMsg) {
                UserApp.showToast(errorMsg);
            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        ctDataLoader.showProgress = true;
        ctDataLoader.refreshData();
    }

    /**
     * Needs the views bound by bindViews. The 体质 value goes into the result view, and the 调养 value
     * is rendered as HTML in the content view, where "" + turns a missing value into the text
     * "null".
     */
    protected void showResult(Map<String, Object> dataMap) {
        String tiZhi = StringCodec.toDisplayStr(dataMap.get("体质"));
        titleView.setText("调养");
        resultView.setText(tiZhi);
        contentView.setText(Html.fromHtml("" + dataMap.get("调养")));
    }
}
