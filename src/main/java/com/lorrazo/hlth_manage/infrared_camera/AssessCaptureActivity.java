package com.lorrazo.hlth_manage.infrared_camera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrazo.app_common.selectlist.ChooseImageAdapter;
import com.lorrazo.app_common.util.InputHelper;
import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.hlth_manage.R;
import com.lorrazo.hlth_manage.hlth_records.publish.DateSelectDialog;
import com.lorrazo.weixun.wxpub.AttachUploader;
import com.lorrazo.weixun.wxpub.PublishCallback;
import com.lorrazo.weixun.wxpub.PublishHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AssessCaptureActivity extends Activity implements PublishCallback {

    /**
     * Taken from the launching intent and sent back unchanged in fillPublishParams as id,
     * patientId and CtGuiD.
     */
    String assessmentId;
    String targetId;
    String ctGuid;

    /**
     * Once ipAddress is set from a scan result, later add taps skip the QR step. deviceId comes
     * from the same result and is sent as equipmentId.
     */
    String ipAddress, deviceId;

    Spinner typeSpinner, levelSpinner, departmentSpinner;
    TextView dateText;
    EditText descriptionEdit;

    /**
     * Filled by loadDepartments in the same order as the department spinner, so a spinner position
     * indexes straight into it when the ID is read.
     */
    List<Map<String, Object>> departmentList;

    /**
     * Kept ending with one empty map, the add cell. Real entries hold "path" and "datPath".
     */
    public List<Map<String, Object>> photoList = new ArrayList<>();
    public ChooseImageAdapter photoAdapter;
    protected GridView photoGrid;

    AttachUploader photoUploader;
    PublishHelper submitter;
    /**
     * Sent as addparam_ATTSESSIONID and also set on the uploader, so the form and its files share
     * one key.
     */
    String sessionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_assess_capture);
        assessmentId = getIntent().getStringExtra("assessmentId");
        targetId = getIntent().getStringExtra("targetId");
        ctGuid = getIntent().getStringExtra("CTGUID");
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        // initViews must run before setupPhotoGrid, because it assigns photoGrid, which
        // setupPhotoGrid uses.
        initViews();
        setupPhotoGrid();
        setupSubmitter();
    }

    void initViews() {
        descriptionEdit = findViewById(R.id.et_desc);
        dateText = findViewById(R.id.tv_date);
        ((TextView) findViewById(R.id.tv_username)).setText(getIntent().getStringExtra("targetName"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Starts as the current date and time. A date picked later replaces it with a yyyy-MM-dd
        // value.
        dateText.setText(sdf.format(new Date(System.currentTimeMillis())));
        photoGrid = (GridView) findViewById(R.id.gv_photo);
        typeSpinner = findViewById(R.id.spinner_type);
        levelSpinner = findViewById(R.id.spinner_level);
        departmentSpinner = findViewById(R.id.spinner_department);

        typeSpinner.setSelection(0);
        levelSpinner.setSelection(0);

        // Loading is asynchronous, so the department spinner stays empty until the server answers.
        loadDepartments();
    }

    /**
     * Request 10002 finds the camera and 10003 captures images. onActivityResult answers both.
     */
    private void openDeviceScanner() {
        if (ipAddress == null || ipAddress.length() == 0) {
            Intent intent = new Intent(this, GetDevIpAddrActivity.class);
            startActivityForResult(intent, 10002);
        } else {
            Intent intent = new Intent(this, InfraredControlActivity.class);
            intent.putExtra("ipAddress", ipAddress);
            startActivityForResult(intent, 10003);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a child screen is canceled nothing comes back, so the grid is left as it was.
        if (resultCode != RESULT_OK)
            return;
        // The capture screen opens straight away with the new address, so finding the camera and
        // capturing run from one tap.
        if (requestCode == 10002 && data != null) {
            ipAddress = data.getStringExtra("ipAddress");
            deviceId = data.getStringExtra("deviceId");
            Intent intent = new Intent(this, InfraredControlActivity.class);
            intent.putExtra("ipAddress", ipAddress);
            startActivityForResult(intent, 10003);
        }

        if (requestCode == 10003 && data != null) {
            Bundle b = data.getExtras();
            ArrayList<Map<String, Object>> files = (ArrayList<Map<String, Object>>) b.getSerializable("FILES");
            if (files != null) {
                // The add cell is taken off so that new photos land before it. A fresh add cell is
                // appended after the loop.
                if (photoList.size() >= 1)
                    photoList.remove(photoList.size() - 1);
                for (Map<String, Object> m : files) {
                    String fPath = m.get("imgPath") + "";
                    String datPath = m.get("datPath") + "";
                    File f = new File(fPath);
                    File dat = new File(datPath);
                    // A pair is added only when both the image and its data file are readable. If
                    // either fails, the pair is skipped with a toast, so images and data files
                    // stay matched.
                    if (!f.exists() || f.isDirectory() || !f.canRead()) {
                        UserApp.showToast(this, "获取文件失败：" + f.getName());
                        continue;
                    }
                    if (!dat.exists() || dat.isDirectory() || !dat.canRead()) {
                        UserApp.showToast(this, "获取文件失败：" + dat.getName());
                        continue;
                    }
                    Map<String, Object> mp = new HashMap<>();
                    mp.put("path", f.getAbsolutePath());
                    mp.put("datPath", dat.getAbsolutePath());
                    photoList.add(mp);
                }
                photoList.add(new HashMap<String, Object>());
                photoAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setupPhotoGrid() {
        photoList.clear();
        // This single empty map is the add cell the adapter shows.
        photoList.add(new HashMap<String, Object>());
        photoAdapter = new ChooseImageAdapter(this, photoList);
        photoAdapter.setShowAddButton(true);
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The last cell is the add cell, so it starts capture. Any other cell deletes that
                // photo at its captured position once the user confirms.
                if (position == parent.getCount() - 1) {
                    openDeviceScanner();
                } else {
                    UserApp.showDialog(UserApp.createDialogBuilder(AssessCaptureActivity.this)
                            .setTitle("删除").setMessage(
                                    "确定要删除这张图片？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialIntf, int id) {
                                    photoList.remove(position);
                                    photoAdapter.notifyDataSetChanged();
                                }
                            }).setNegativeButton("取消", null).create());
                }
            }
        });
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View requestView, String execCmd) {
            return handleUrlCommand(requestView, execCmd);
        }
    };

    /**
     * Returns true when the command was handled here and false otherwise, so the caller can deal
     * with other URLs.
     */
    private boolean handleUrlCommand(View requestView, String execCmd) {
        boolean ret = true;
        if (execCmd.startsWith("cmd://doPubAssess/")) {
            InputHelper.hideSoftInput(this);
            UserApp.createDialogBuilder(this).setTitle("提示").setMessage("即将上传红外图像，并提交评估单，是否继续提交？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list is rebuilt on every confirm, so a retried submit does not repeat
                    // files. The loop stops before the add cell and adds two paths per photo: with
                    // two photos the list is img1, dat1, img2, dat2.
                    photoUploader.fileList.clear();
                    for (int i = 0; i < photoList.size() - 1; i++) {
                        photoUploader.fileList.add(StringCodec.toStr(photoList.get(i).get("path")));
                        photoUploader.fileList.add(StringCodec.toStr(photoList.get(i).get("datPath")));
                    }
                    submitter.publish();
                }
            }).setNegativeButton("取消", null).create().show();
        }
        else if (execCmd.startsWith("cmd://selectDate/")) {
            DateSelectDialog dialog = new DateSelectDialog(this);
            dialog.setListener(new DateSelectDialog.DateSelectListener() {
                @Override
                public void onDateSet(int year, int month, int dayOfMonth) {
                    // "#00" pads to two digits, so month 3 and day 7 become 03 and 07.
                    DecimalFormat df = new DecimalFormat("#00");
                    dateText.setText(year + "-" + df.format(month) + "-" + df.format(dayOfMonth));
                }
            });
            dialog.show();
        }
        else {
            ret = false;
        }
        return ret;
    }

    /** 科室 */
    private void loadDepartments() {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctLoader) {
                // Only resultCode "0" builds departmentList and binds the spinner. Other codes
                // leave the spinner empty.
                if ("0".equals(ctLoader.resultCode)) {
                    departmentList = StringCodec.toItemList(ctLoader.dataMap, "", "itemList", "colNameList");
                    bindDepartmentSpinner();
                }
            }

            @Override
            public void onDataError(String errText) {
                UserApp.showMessageDialog(AssessCaptureActivity.this, "错误", errText, true);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showToast("获取数据操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        loader.showProgress = true;
        loader.custDataUrl = UserApp.getServerUrl() + "ct/cvt.nx?isWM=1&cvtId=10744";
        loader.init(this, 1);
        loader.loadData();
    }

    void bindDepartmentSpinner() {
        //Spinner
        String[] adapterData = new String[departmentList.size()];
        for (int i = 0; i < departmentList.size(); i++) {
            // Concatenating with "" turns a missing name into the text "null" instead of throwing.
            adapterData[i] = departmentList.get(i).get("名称") + "";
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, adapterData);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        departmentSpinner.setAdapter(adapter);
        departmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Selects the first department so a value is set as soon as the list arrives.
        departmentSpinner.setSelection(0, true);
    }

    protected void setupSubmitter() {
        // The first session ID is made here. The event below replaces it after a cancel or error,
        // so a retry uploads under a new session.
        sessionId = StringCodec.newGuid();
        photoUploader = new AttachUploader();
        submitter = new PublishHelper();

        submitter.url = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=115021&itemId=1";
        submitter.setActivity(this);
        submitter.setUploader(photoUploader);
        submitter.setCallback(this);
        submitter.setAttachSessionId(sessionId);
        //提交文件，使用同一个SessionId
        CtDataLoader.OnCtDataEvent evt = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader pLoader) {
                // Only resultCode "0" closes the screen with RESULT_OK. Other codes leave the form
                // open for another try.
                if ("0".equals(pLoader.resultCode)) {
                    UserApp.showToast(AssessCaptureActivity.this, "提交成功");
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onDataCanceled() {
                sessionId = StringCodec.newGuid();
                photoUploader.setSessionId(sessionId);
            }

            @Override
            public void onDataError(String errText) {
                UserApp.showMessageDialog(AssessCaptureActivity.this, "错误", errText);
                sessionId = StringCodec.newGuid();
                photoUploader.setSessionId(sessionId);
            }

            @Override
            public void afterFetchData() {
            }
        };
        submitter.setCtDataEvt(evt);
    }

    @Override
    public void onPublishInit(Activity activity) {

    }

    @Override
    public boolean checkPublishData() {
        // A size of 1 means only the add cell is present, so no photo has been taken yet.
        if (photoList.size() <= 1) {
            UserApp.showToast(this, "请采图完成后再进行提交操作");
            return false;
        }
        // No department is chosen while the list has not loaded, failed or is empty.
        if (departmentSpinner.getSelectedItemPosition() < 0) {
            UserApp.showToast(this, "请选择科室");
            return false;
        }
        return true;
    }

    @Override
    public void fillPublishParams(Map<String, Object> pItem) {
        pItem.put("details", descriptionEdit.getText().toString());
        // Urgency and level are sent as spinner positions, not labels, so the order of the
        // layout's entries defines their values.
        pItem.put("urgency", typeSpinner.getSelectedItemPosition());
        pItem.put("appraiserLevel", levelSpinner.getSelectedItemPosition());
        // The selected position picks the matching map in departmentList, and that map's "ID" is
        // sent.
        pItem.put("departmentId", departmentList.get(departmentSpinner.getSelectedItemPosition()).get("ID"));
        pItem.put("equipmentId", deviceId);
        pItem.put("patientId", targetId);
        pItem.put("id", assessmentId);
        pItem.put("CtGuiD", ctGuid);
        pItem.put("userId", UserApp.getInstance().getUserId());

        // Links this form to the attachments uploaded under the same session ID.
        pItem.put("addparam_ATTSESSIONID", sessionId);
    }

    @Override
    public void fillAttachmentParams(Map<String, Object> pItem) {

    }

    @Override
    public void onResultItem(Map<String, Object> pItem) {

    }

    @Override
    public void onPublishResponse(String pResp) {

    }

    @Override
    public void onPublishLoaded(CtDataLoader loader) {

    }

    @Override
    public void onPublishCanceled() {

    }

    @Override
    public void onPublishError(String errtxt) {

    }
}
