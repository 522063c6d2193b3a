/*
 * Reuses the self-check result screen to show a stored self-check record. onCreate reads the
 * "itemId" extra before handing control to the parent, and loadResult fetches the record from the
 * server by that id. showResult then writes a fixed title, the constitution type and the HTML care
 * advice into the parent's views.
 */
package com.lorrazo.hlth_manage.hlth_records.info;

import android.os.Bundle;
import android.text.Html;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.hlth_manage.self_check.SelfCheckResultActivity;

import java.util.Map;

public class SelfCheckRecordInfoActivity extends SelfCheckResultActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extra is read before super.onCreate, so itemId is already set if the parent's
        // onCreate calls loadResult. The field's "" initializer runs at construction, before this
        // method.
        itemId = getIntent().getStringExtra("itemId");
        super.onCreate(savedInstanceState);
    }

    String itemId = "";
    @Override
    protected void loadResult() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.init(this);
        // The record id travels as addparam_daId, while the itemId parameter is always 1.
        loader.custDataUrl = UserApp.getServerUrl()+"ct/cv.nx?dataType=json&cvId=114880&itemId=1&addparam_daId="+itemId;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
                // Result codes other than "0" leave the screen unfilled, without a message.
                if ("0".equals(sender.resultCode)) {
                    showResult(sender.dataMap);
                }
            }

            @Override
            public void onDataError(String errDesc) {
                UserApp.showToast(errDesc);
            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.showProgress = true;
        loader.loadData();
    }

    @Override
    protected void showResult(Map<String, Object> result) {
        String tiZhi = StringCodec.toStr(result.get("体质"));
        titleView.setText("调养");
        resultView.setText("您是" +tiZhi);
        // The advice value is rendered as HTML, so tags in it become styled text.
        contentView.setText(Html.fromHtml(""+result.get("调养")));
    }

}
