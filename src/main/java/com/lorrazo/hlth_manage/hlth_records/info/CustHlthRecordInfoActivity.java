/*
 * Shows one health record, chosen by the "itemId" intent extra, and lets the user open its
 * attached images in a viewer. onCreate registers the tag UI, starts loadData, looks up the views
 * and wires the grid click. The loader's success callback hands the returned map to fillRecord,
 * which fills the text views and rebuilds the shared images list and the grid adapter. The grid
 * click handler reads that same images list to build server image URLs for the viewer screen.
 */
package com.lorrazo.hlth_manage.hlth_records.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.hlth_manage.R;
import com.lorrazo.img.ImageActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustHlthRecordInfoActivity extends Activity {
    protected GridView photoGrid;
    protected TextView dateText, docTypeText, usernameText, institutionText, descText;
    public ImageGridAdapter adapter;
    /**
     * Holds one map per attachment. fillRecord replaces its contents, and both the grid adapter
     * and the click handler read it; each map's "ID" value goes into the image URLs.
     */
    public List<Map<String, Object>> images = new ArrayList<Map<String, Object>>();
    /**
     * Replaced in onCreate by the extra. If the extra is absent it becomes null, and string
     * concatenation then puts the text "null" into the request URL.
     */
    String itemId = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_cust_hlth_record_info);
        // Routes URL commands from the layout's tag UI to handleUrlCmd, so a subclass can handle
        // them by overriding that method.
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity attachedActivity, View v, String urlCmd) {
                return handleUrlCmd(v, urlCmd);
            }
        });
        itemId = getIntent().getStringExtra("itemId");
        // loadData runs before initViews, so fillRecord relies on photoGrid and the text views
        // being assigned by the time the loader's callback delivers data.
        loadData();
        initViews();
        bindItemClick();
    }

    /**
     * Handles no command and returns false for every urlCmd; it is public and non-final, so a
     * subclass can override it.
     */
    public boolean handleUrlCmd(View v, String urlCmd) {
        return false;
    }

    public void bindItemClick() {
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> images0 = new ArrayList<String>();
                ArrayList<String> images1 = new ArrayList<String>();
                ArrayList<String> images2 = new ArrayList<String>();
                // Builds three URLs per attachment that differ only in sizeType (1, 2, 3); only
                // the sizeType 1 and 3 lists are put into the bundle.
                for (int i = 0; i < images.size(); i++) {
                    String img = UserApp.getServerUrl()+"ct/utf8cv.nx?cvId=113890&addparam_P_IMGDN=1&itemId="+images.get(i).get("ID")+"&sizeType=1&loadingImgRes=ic_picture_loading";
                    String img1 = UserApp.getServerUrl()+"ct/utf8cv.nx?cvId=113890&addparam_P_IMGDN=1&itemId="+images.get(i).get("ID")+"&sizeType=2&loadingImgRes=ic_picture_loading";
                    String img2 = UserApp.getServerUrl()+"ct/utf8cv.nx?cvId=113890&addparam_P_IMGDN=1&itemId="+images.get(i).get("ID")+"&sizeType=3&loadingImgRes=ic_picture_loading";
                    images0.add(img);
                    images1.add(img1);
                    images2.add(img2);
                }

                Intent intent = new Intent(CustHlthRecordInfoActivity.this, ImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("images", images0);
                bundle.putStringArrayList("images2", images2);
                bundle.putString("type", "net");
                // The tapped position is sent plus one, so tapping the first thumbnail (position
                // 0) sends 1.
                bundle.putInt("pos", position+1);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    public void initViews() {
        photoGrid = (GridView) findViewById(R.id.gv_photo);
        dateText = (TextView) findViewById(R.id.tv_date);
        docTypeText = (TextView) findViewById(R.id.tv_doc_type);
        usernameText = (TextView) findViewById(R.id.tv_username);
        institutionText = (TextView) findViewById(R.id.et_institution);
        descText = (TextView) findViewById(R.id.et_desc);
    }

    protected void loadData() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.init(this);
        loader.custDataUrl = UserApp.getServerUrl()+"ct/cv.nx?dataType=json&cvId=113700&itemId="+itemId;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
                // Only a result code of "0" fills the screen; any other code leaves the views as
                // they are with no message. onDataError shows the error text as a toast.
                if ("0".equals(sender.resultCode)) {
                    fillRecord(sender.dataMap);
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

    /**
     * Each text view shows the record's value, passed through toDisplayStr, for the date, check
     * type, patient name, institution and description keys. A fresh adapter over the images list
     * is set on every call.
     */
    protected void fillRecord(Map<String, Object> record) {
        dateText.setText(StringCodec.toDisplayStr(record.get("检查日期")));
        docTypeText.setText(StringCodec.toDisplayStr(record.get("检查类型")));
        usernameText.setText(StringCodec.toDisplayStr(record.get("患者名称")));
        institutionText.setText(StringCodec.toDisplayStr(record.get("检查机构")));
        descText.setText(StringCodec.toDisplayStr(record.get("检查说明")));
        // Clearing first keeps a repeated load from appending to earlier attachments. When the
        // attachment value is missing or is not a List, the list stays empty and the grid shows no
        // thumbnails.
        images.clear();
        if (record.get("附件信息") != null) {
            if (record.get("附件信息") instanceof List) images.addAll(StringCodec.toMapList(record.get("附件信息")));
        }
        adapter = new ImageGridAdapter(CustHlthRecordInfoActivity.this, images);
        photoGrid.setAdapter(adapter);
    }
}
