/*
 * Collects a new health record and submits it to the server. The user picks a date through a
 * dialog and a document type from a popup, and a family member comes back under request code 1001.
 * Up to nine photos from the camera or the local picker go into the photos list shown by the grid.
 * On the publish command, the photo paths are copied into photoUploader and publisher, holding the
 * upload step then the form step that share one token as session id, starts publishing. Its
 * callbacks reset idle, close the screen on success and replace the token otherwise; while idle is
 * false the screen refuses to close.
 */
package com.lorrazo.hlth_manage.hlth_records.publish;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lorrazo.app_common.selectlist.ChooseImageAdapter;
import com.lorrazo.app_common.selectlist.SelectMediaActivity;
import com.lorrazo.app_common.util.ActivityHelper;
import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.hlth_manage.R;
import com.lorrazo.weixun.wxpub.SelectPopup;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddCustHlthRecordActivity extends Activity {
    /**
     * False from the moment a publish starts until one of the publisher callbacks runs. Back, the
     * return command and finishIfIdle all refuse to close the screen while it is false.
     */
    protected boolean idle = true;
    protected GridView photoGrid;
    protected TextView dateText, docTypeText, usernameText;
    public ChooseImageAdapter photoAdapter;
    /**
     * The code treats the last entry, an empty map, as the add-button slot, and keeps real photos
     * before it. At most nine real photos are allowed, so the list never holds more than ten
     * entries.
     */
    public List<Map<String, Object>> photos = new ArrayList<Map<String, Object>>();

    /**
     * Session id shared by the upload step and the form step. It is replaced after every failed,
     * errored or cancelled publish, so a retry starts a new session.
     */
    public String token;
    RecordFormStep params;
    FileUploader photoUploader;
    PublishDataLoader publisher;
    /**
     * File the camera is told to write to. It is kept across recreation so the 10002 result can
     * still find the file.
     */
    protected String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_add_cust_hlth_record);
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity attachedActivity, View v, String urlCmd) {
                return handleUrlCmd(v, urlCmd);
            }
        });
        initViews();
        initPhotoGrid();
        initPublisher();
        // The system may recreate this screen while the camera app is open.
        if (savedInstanceState != null) photoPath = savedInstanceState.getString("photoPath");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", photoPath);
    }

    public boolean handleUrlCmd(View v, String urlCmd) {
        boolean res = false;
        // Returns true only when urlCmd begins with one of the four prefixes handled here;
        // anything else returns false.
        if (urlCmd.startsWith("cmd://return/")) {
            if (idle) finishIfIdle();
            else UserApp.showToast("正在上传活动，请不要退出");
            res = true;
        } else if (urlCmd.startsWith("cmd://selectDate/")) {
            DateSelectDialog dateSelectDialog = new DateSelectDialog(AddCustHlthRecordActivity.this);
            dateSelectDialog.setListener(new DateSelectDialog.DateSelectListener() {
                @Override
                public void onDateSet(int year, int month, int day) {
                    // "#00" pads to at least two digits, so month 3 and day 7 become "03" and
                    // "07".
                    DecimalFormat decimalFormat = new DecimalFormat("#00");
                    dateText.setText(year+"-"+decimalFormat.format(month)+"-"+decimalFormat.format(day));
                }
            });
            dateSelectDialog.show();
            res = true;
        } else if (urlCmd.startsWith("cmd://selectType/")) {
            final SortPopupWindow sortPopup = new SortPopupWindow(AddCustHlthRecordActivity.this);
            // The four type names are rebuilt on each tap, and the chosen map's "NAME" is copied
            // into docTypeText.
            final List<Map<String, Object>> types = buildDocTypes();
            sortPopup.setItems(types);
            sortPopup.setOnSortSelectedListener(new SelectPopup.OnItemSelectListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onItemSelect(int position) {
                    docTypeText.setText(""+types.get(position).get("NAME"));
                    sortPopup.dismiss();
                }
            });
            // Drops the popup below the type field, shifted 14dp to the left.
            sortPopup.showAsDropDown(docTypeText, -StringCodec.dipToPx(this, 14.0F), 0);
            res = true;
        } else if(urlCmd.startsWith("cmd://doPub/")) {
            ActivityHelper.prepareSubmit(this);
            // Set back to true by each of the three publisher callbacks, which unblocks back and
            // return.
            idle = false;
            // the last entry is the "add photo" placeholder
            photoUploader.filePaths.clear();
            // With three pictures plus the add slot, size is 4 and the loop collects paths from
            // entries 0 to 2.
            for (int i = 0; i < photos.size()-1; i++) {
                photoUploader.filePaths.add(StringCodec.toStr(photos.get(i).get("path")));
            }
            publisher.startPublish();
            res = true;
        }
        return res;
    }

    private List<Map<String, Object>> buildDocTypes() {
        List<Map<String, Object>> types = new ArrayList<Map<String, Object>>();
        Map<String, Object> type1 = new HashMap<String, Object>();
        type1.put("NAME", "体检报告");
        Map<String, Object> type2 = new HashMap<String, Object>();
        type2.put("NAME", "手术报告");
        Map<String, Object> type3 = new HashMap<String, Object>();
        type3.put("NAME", "药单");
        Map<String, Object> type4 = new HashMap<String, Object>();
        type4.put("NAME", "病历");
        types.add(type1);types.add(type2);types.add(type3);types.add(type4);
        return types;
    }

    public void initPhotoGrid() {
        photos.clear();
        // This empty map is the add-button slot that the click handler and both image handlers
        // keep at the end.
        photos.add(new HashMap<String, Object>());
        photoAdapter = new ChooseImageAdapter(AddCustHlthRecordActivity.this, photos);
        photoAdapter.setShowAddButton(true);
        photoGrid.setAdapter(photoAdapter);

        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the last cell opens the chooser; any other cell asks whether to delete
                // that photo.
                if (position == parent.getCount() - 1) {
                    // A size below 10 means fewer than nine real photos plus the slot, so one more
                    // photo still fits.
                    if (photos.size() < 10) showPhotoChooser();
                    else UserApp.showToast("最多只能选择9张图");
                }
                else {
                    UserApp.showDialog(UserApp.createDialogBuilder(AddCustHlthRecordActivity.this).setTitle("删除").setMessage("确定要删除这张照片？").setPositiveButton("确定",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The index captured at tap time is removed only when the user
                            // confirms.
                            photos.remove(position);
                            photoAdapter.notifyDataSetChanged();
                        }
                    }).setNegativeButton("取消", null).create());
                }
            }
        });
    }

    public void initViews() {
        photoGrid = (GridView) findViewById(R.id.gv_photo);
        dateText = (TextView) findViewById(R.id.tv_date);
        docTypeText = (TextView) findViewById(R.id.tv_doc_type);
        usernameText = (TextView) findViewById(R.id.tv_username);
    }

    protected void initPublisher() {
        // One fresh id is given to both steps so they belong to the same submission.
        token = StringCodec.newId();
        params = new RecordFormStep();
        params.sessionId = token;
        photoUploader = new FileUploader();
        photoUploader.sessionId = token;

        publisher = new PublishDataLoader();
        publisher.submitUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=114080";
        publisher.attachActivity(this);
        // The uploader is added before the form step.
        publisher.addStep(photoUploader);
        publisher.addStep(params);
        CtDataLoader.OnCtDataEvent ctDataEvent = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                idle = true;
                // On "0" the data version for "RECORDLIST" is bumped and the screen closes. Any
                // other code keeps the form and its photos for another try under a new token.
                if (loader.resultCode.equals("0")) {
                    UserApp.showToast(AddCustHlthRecordActivity.this, "添加成功");
                    UserApp.getInstance().updateDataVersion("RECORDLIST");
                    finish();
                } else {
                    UserApp.showToast(AddCustHlthRecordActivity.this, "添加失败");
                    token = StringCodec.newId();
                    params.sessionId = token;
                    photoUploader.sessionId = token;
                }
            }

            @Override
            public void onDataError(String errDesc) {
                idle = true;
                UserApp.showMessageDialog(AddCustHlthRecordActivity.this, "错误", errDesc);
                token = StringCodec.newId();
                params.sessionId = token;
                photoUploader.sessionId = token;
            }

            @Override
            public void onDataCanceled() {
                idle = true;
                token = StringCodec.newId();
                params.sessionId = token;
                photoUploader.sessionId = token;
            }

            @Override
            public void afterFetchData() {

            }
        };
        publisher.setCtDataEvt(ctDataEvent);
    }

    private void showPhotoChooser() {
        UserApp.createDialogBuilder(this).setTitle("请选择").setItems(new String[]{"拍照","本地图片"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 opens the camera and item 1 the local image picker.
                if (which == 0)
                    showCamera(null);
                else if (which == 1)
                    chooseLocalImg(null);
            }
        }).show();
    }

    public void chooseLocalImg(View view) {
        // Request code 10003 routes the result to handlePickedImages; media type 1 is passed in
        // the "intent_media_type" extra.
        startActivityForResult(new Intent(this, SelectMediaActivity.class).putExtra("intent_media_type", 1), 10003);
    }

    public void showCamera(View view) {
        Intent intentPic = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The path is chosen before launching so the result handler can find the file the camera
        // writes.
        photoPath = createImageFile();
        intentPic.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        startActivityForResult(intentPic, 10002);
    }

    private String createImageFile() {
        Date date = new Date(System.currentTimeMillis());
        // Names the file from the current time to the second, prefixed with IMG_ and ending in
        // ".jpg", inside the app's photo directory.
        SimpleDateFormat sdf = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return UserApp.getPhotoDir() + "/" + sdf.format(date) + ".jpg";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10002:
                // The camera result is judged by file length, not resultCode. A missing or empty
                // file has length 0, so a cancelled capture adds nothing.
                File file = new File(photoPath);
                if (file.length() != 0) {
                    // The add slot is removed, the new photo appended, and the slot added back so
                    // it stays last.
                    if (photos.size() >= 1) photos.remove(photos.size()-1);
                    String fileName = file.getName();
                    Map<String, Object> m = new HashMap<String, Object>();
                    // Only camera photos get a "type" entry.
                    m.put("type", "1");
                    m.put("path", file.getAbsolutePath());
                    m.put("describe", "");
                    // orderno counts from one: with two photos left after removing the slot, size
                    // is 2 and the new photo gets 3.
                    m.put("orderno", photos.size()+1);
                    m.put("filename", fileName);
                    photos.add(m);
                    photos.add(new HashMap<String, Object>());

                    photoAdapter.notifyDataSetChanged();
                }
                break;
            case 1001:
                // Sets the family member code sent with the form and shows that member's real
                // name.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String userMapJson = data.getStringExtra("map");
                    Map<String, Object> userMap = StringCodec.parseMap(userMapJson);
                    params.userCode = StringCodec.toStr(userMap.get("家人编号"));
                    usernameText.setText(StringCodec.toStr(userMap.get("真实姓名")));
                }
                break;

            case 10003:
                handlePickedImages(requestCode, resultCode, data);
                break;
        }
    }

    private void handlePickedImages(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            // Each returned path is checked; missing files, directories and unreadable files are
            // skipped with a toast naming the file.
            ArrayList<String> pathList = (ArrayList<String>) data.getExtras().getSerializable("intent_selected_picture");
            if (pathList != null) {
                if (photos.size() >= 1) photos.remove(photos.size()-1);
                for (String path : pathList) {
                    File file = new File(path);
                    if (!file.exists() || file.isDirectory() || !file.canRead()) {
                        UserApp.showToast(this, "获取文件失败：" + file.getName());
                        continue;
                    }
                    // Stops once nine real photos are in the list, so any further selections are
                    // dropped without a message.
                    if (photos.size() == 9) break;
                    Map<String, Object> m = new HashMap<String, Object>();
                    m.put("path", file.getAbsolutePath());
                    m.put("describe", "");
                    m.put("orderno", photos.size()+1);
                    m.put("filename", file.getName());
                    photos.add(m);
                }
                // The add slot is appended after the loop even when every path was skipped.
                photos.add(new HashMap<String, Object>());
                photoAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is blocked while a publish is in flight (idle false).
        if (idle) super.onBackPressed();
        else UserApp.showToast("正在上传，请不要退出");
    }

    /**
     * Used by the return command, with the same guard as back.
     */
    protected void finishIfIdle() {
        if (idle) this.finish();
        else UserApp.showToast("正在上传，请不要退出");
    }
}
