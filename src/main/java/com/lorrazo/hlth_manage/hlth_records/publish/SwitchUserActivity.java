/*
 * Lists users fetched from the server so one can be picked. Tapping a row, which SwitchUserAdapter
 * handles, returns that row to the caller as the activity result. The same urlExecEvent goes to
 * the page's tag UI and to each row, and it reports every URL as not handled.
 */
package com.lorrazo.hlth_manage.hlth_records.publish;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.hlth_manage.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SwitchUserActivity extends Activity {

    private List<Map<String,Object>> userList = new ArrayList<Map<String, Object>>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_switchuser);
        // urlExecEvent is a field set when the instance is built, so it already exists when
        // onCreate passes it here.
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this,"middle_title","切换");

        listView = (ListView)findViewById(R.id.lv_user);
        loadUserList();
    }

    private boolean handleViewUrl(View v, String url){
        // Returns false for every view URL.
        return false;
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {

        @Override
        public boolean doExecUrl(Activity activity, View v, String url) {
            return handleViewUrl(v,url);
        }
    };

    private void loadUserList(){
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.showProgress = true;
        loader.custDataUrl = UserApp.getServerUrl()+"ct/cvt.nx?isWM=1&cvtId=111690";
        loader.cacheExpireTm = 0;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent(){
            @Override
            public void onDataLoaded(CtDataLoader ctLoader) {
                // If colNameList is missing, or toItemList returns null, the shown list stays as
                // it was. Otherwise userList is refilled and a new adapter is bound.
                if(ctLoader.dataMap.containsKey("colNameList")){
                    List<Map<String,Object>> itemList = StringCodec.toItemList(ctLoader.dataMap,null,"itemList","colNameList");
                    if(itemList!=null){
                        userList.clear();
                        userList.addAll(itemList);
                        SwitchUserAdapter adapter = new SwitchUserAdapter(SwitchUserActivity.this,userList,urlExecEvent);
                        listView.setAdapter(adapter);
                    }
                }
            }
            @Override
            public void onDataError(String error) {
                // An error shows a dialog titled 错误 with the returned message, while a cancel
                // shows only a toast.
                UserApp.showMessageDialog(SwitchUserActivity.this, "错误", error);
            }
            @Override
            public void onDataCanceled() {
                UserApp.showToast("获取数据操作中止");
            }
            @Override
            public void afterFetchData() {
            }

        });
        loader.init(this, 1);
        loader.loadData();
    }
}
