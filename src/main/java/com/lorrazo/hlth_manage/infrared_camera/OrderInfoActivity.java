package com.lorrazo.hlth_manage.infrared_camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.hlth_manage.R;

import java.util.HashMap;

public class OrderInfoActivity extends Activity {
    String itemId;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_order_info);
        // Built first with an empty map, so the views exist before the data arrives.
        CtActEnvHelper.createCtTagUI(this, new HashMap<>(), urlExecEvent);
        itemId = getIntent().getStringExtra("ID");
        loadDetail();
    }

    /**
     * Filled only by a successful load, and null until then.
     */
    String assessmentId, targetId, targetName, ctGuid;

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View clickView, String cmdUrl) {
            boolean handled = true;
            if(cmdUrl.startsWith("cmd://gotoCapture/")){
                // Before a successful load, tapping the capture action does nothing.
                if (assessmentId != null) {
                    Intent intent = new Intent();
                    intent.setClass(OrderInfoActivity.this, AssessCaptureActivity.class);
                    intent.putExtra("assessmentId", assessmentId);
                    intent.putExtra("targetId", targetId);
                    intent.putExtra("targetName", targetName);
                    intent.putExtra("CTGUID", ctGuid);
                    startActivityForResult(intent, 12200);
                }
            } else {
                // Returning false reports that this activity did not handle the URL.
                handled = false;
            }
            return handled;
        }
    };

    private void loadDetail(){
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                if ("0".equals(loader.resultCode)) {
                    CtActEnvHelper.createCtTagUI(OrderInfoActivity.this, loader.dataMap, urlExecEvent);
                    // A reply without the ID leaves it null, so the capture form does not open.
                    assessmentId = loader.dataMap.get("评估单ID") == null ? null : loader.dataMap.get("评估单ID") + "";
                    // Concatenating with "" turns a missing value into the text "null" rather than
                    // null.
                    targetId = loader.dataMap.get("患者编号") + "";
                    ctGuid = loader.dataMap.get("CTGUID") + "";
                    targetName = loader.dataMap.get("患者姓名") + "";
                }
            }

            @Override
            public void onDataError(String errText) {
                UserApp.showMessageDialog(OrderInfoActivity.this, "错误", errText);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showToast("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        dataLoader.showProgress = true;
        // The intent's ID is appended as it is, so a missing ID is sent as the text "null".
        dataLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=115043&itemId=" + itemId;
        dataLoader.cacheExpireTm = 0;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
