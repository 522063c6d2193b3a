/*
 * Shows and edits the details of the member currently held in UserApp's user-info map, with a
 * drop-down to switch, add or delete members. The screen toggles between a read-only view layout
 * and an edit layout. Save, delete and member switch each go through server loaders whose
 * callbacks write into the shared user-info map and redraw the widgets. The stored value
 * "MYINFO_UPDATE" acts as a change tag: loadUserInfo skips its request when the tag equals
 * lastUpdateTag, so callers write a fresh timestamp and clear the "USERINFO" cache before calling
 * it.
 */
package com.lorrazo.hlth_account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.account.more.CommonMoreActivity;
import com.lorrazo.app_common.util.ValidationUtils;
import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CvDataLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyInfoActivity extends CommonMoreActivity implements MemberPopupWindow.OnMemberSelectedListener {
    private CvDataLoader userInfoLoader, saveInfoLoader;
    /**
     * Tag value sent with the last user-info request; loadUserInfo compares it with the stored
     * "MYINFO_UPDATE" value to skip repeat loads.
     */
    private String lastUpdateTag;
    private LinearLayout modifyLayout, cancelLayout, saveLayout, deleteLayout;
    private LinearLayout viewLayout, editLayout;
    private TextView jrListText;
    private EditText sexEdit, idNumberEdit, nameEdit, phoneEdit;
    private MemberPopupWindow memberPopup;
    /**
     * Read once from "LOGINJRID" in initViews. The member with this id is never offered for
     * deletion, and it is the one reloaded after a delete.
     */
    private int loginJrId;

    private int infoCvId = 113180, saveCvId = 113580;

    /**
     * Shared with the popup's adapter. loadMemberList refills this same list object in place, and
     * after each fill its last entry is an empty map for the add-member row.
     */
    private List<Map<String, Object>> memberList = new ArrayList<>();
    /**
     * Created on the first portrait command and kept, so onActivityResult can hand picker results
     * back to the same instance.
     */
    private AvatarUploader portraitHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_myinfo);
        // initViews runs first so the widget fields exist before the tag UI is built with
        // urlExecListener.
        initViews();
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        AvatarUploader.showPortrait(this);
        Log.i("getUserInfo()", UserApp.getInstance().getUserInfo().keySet().toString());
    }

    /**
     * Routes URL events from the tag UI to handleUrlCommand; it is passed again whenever
     * createCtTagUI rebuilds the screen.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity theAct, View theView, String url){
            return handleUrlCommand(theView, url);
        }
    };

    @SuppressLint("NewApi")
    public boolean handleUrlCommand(View v, String url) {
        boolean result = true;
        if (url.startsWith("cmd://doChangePortrait/")) {
            if (portraitHelper == null)
                portraitHelper = new AvatarUploader(this, ctDataLoader);
            portraitHelper.showPickDialog();
        } else if (url.startsWith("cmd://show_jrlist/")) {
            // Mode 1 opens the member popup once the list arrives.
            loadMemberList(1);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Fetches the member list asynchronously, so memberList changes only in onDataLoaded, after
     * this method has returned. Mode 1 also opens a new popup under jrListText; any other mode
     * only refreshes the list.
     */
    private void loadMemberList(int mode) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // A response without "colNameList", or whose list decodes to null, leaves
                // memberList and any open popup unchanged.
                if (loader.dataMap.containsKey("colNameList")) {
                    List<Map<String, Object>> list = StringCodec.toItemList(loader.dataMap, null, "itemList", "colNameList");
                    if (list != null) {
                        // clear and addAll keep the same list object, which an existing popup
                        // adapter also holds.
                        memberList.clear();
                        memberList.addAll(list);
                        // This trailing empty map is the add-member row. onMemberSelected treats
                        // the last position as "add", and deleteMember's loop stops before it.
                        memberList.add(new HashMap<String, Object>());
                        if (mode == 1) {
                            memberPopup = new MemberPopupWindow(MyInfoActivity.this, memberList);
                            memberPopup.setSelectionListener(MyInfoActivity.this);
                            memberPopup.showAsDropDown(jrListText, 0, 0);
                        }
                    }
                }
            }

            @Override
            public void onDataError(String s) {
                UserApp.showMessageDialog(MyInfoActivity.this, "错误", s);
            }

            @Override
            public void onDataCanceled()
            { UserApp.showToast("获取数据操作中止"); }

            @Override
            public void afterFetchData()
            {   }
        });

        // The request fields are set before init and loadData: a progress indicator, this URL, and
        // a zero cache expiry.
        dataLoader.showProgress = true;
        dataLoader.custDataUrl = UserApp.getServerUrl() + "ct/cvt.nx?isWM=1&cvtId=111690";
        dataLoader.cacheExpireTm = 0l;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void initViews() {
        sexEdit = (EditText) findViewById(R.id.et_sex);
        idNumberEdit = (EditText) findViewById(R.id.et_idnumber);
        nameEdit = (EditText) findViewById(R.id.et_name);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        // Id number, name and phone start read-only. The modify button makes them focusable, and
        // cancel or a successful save locks them again. The sex field is not toggled; refreshSex
        // and fillFromIdCard fill it.
        idNumberEdit.setFocusable(false);
        idNumberEdit.setFocusableInTouchMode(false);
        nameEdit.setFocusable(false);
        nameEdit.setFocusableInTouchMode(false);
        phoneEdit.setFocusable(false);
        phoneEdit.setFocusableInTouchMode(false);

        idNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the field with an invalid number shows a toast from fillFromIdCard. The
                // text watcher below calls it only for valid numbers, so partial input stays
                // quiet.
                if (!hasFocus) {
                    fillFromIdCard();
                }
            }
        });
        idNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String idNumber = idNumberEdit.getText().toString();
                if (ValidationUtils.isValidIdCard(idNumber)) fillFromIdCard();
            }
        });

        viewLayout = (LinearLayout) findViewById(R.id.ll_01);
        editLayout = (LinearLayout) findViewById(R.id.ll_02);
        modifyLayout = (LinearLayout) findViewById(R.id.ll_modify);
        modifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit mode hides the delete button directly rather than through
                // refreshDeleteButton.
                modifyLayout.setVisibility(View.GONE);
                deleteLayout.setVisibility(View.GONE);
                viewLayout.setVisibility(View.GONE);
                editLayout.setVisibility(View.VISIBLE);
                idNumberEdit.setFocusable(true);
                idNumberEdit.setFocusableInTouchMode(true);
                nameEdit.setFocusable(true);
                nameEdit.setFocusableInTouchMode(true);
                phoneEdit.setFocusable(true);
                phoneEdit.setFocusableInTouchMode(true);
            }
        });
        saveLayout = (LinearLayout) findViewById(R.id.ll_save);
        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveUserInfo();
            }
        });
        cancelLayout = (LinearLayout) findViewById(R.id.ll_cancel);
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modifyLayout.setVisibility(View.VISIBLE);
                viewLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);

                // Cancel rebuilds the tag UI from stored values and then resets sex and the delete
                // button. viewLayout was made visible first because refreshDeleteButton reads its
                // visibility.
                CtActEnvHelper.createCtTagUI(MyInfoActivity.this, null, urlExecListener);
                refreshSex();
                refreshDeleteButton();
                idNumberEdit.setFocusable(false);
                idNumberEdit.setFocusableInTouchMode(false);
                nameEdit.setFocusable(false);
                nameEdit.setFocusableInTouchMode(false);
                phoneEdit.setFocusable(false);
                phoneEdit.setFocusableInTouchMode(false);
            }
        });
        deleteLayout = (LinearLayout) findViewById(R.id.ll_delete);
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = UserApp.createDialogBuilder(MyInfoActivity.this)
                        .setTitle("删除")
                        .setMessage("确定要删除该成员？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteMember();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create();
                UserApp.showDialog(alertDialog);
            }
        });
        jrListText = (TextView) findViewById(R.id.tv_jrlist);
        jrListText.setText(UserApp.getInstance().getCurrentUserName());
        loginJrId = StringCodec.toInt(UserApp.getInstance().getUserInfo().get("LOGINJRID"));
        refreshSex();
        refreshDeleteButton();
    }

    /**
     * Hides delete when the shown JRID equals loginJrId. For any other member it shows delete only
     * while the view layout is visible, so callers must set layout visibility before calling this.
     */
    private void refreshDeleteButton() {
        int jrId = StringCodec.toInt(UserApp.getInstance().getUserInfo().get("JRID"));
        if (loginJrId == jrId)
            deleteLayout.setVisibility(View.GONE);
        else if (viewLayout.getVisibility() == View.VISIBLE)
            deleteLayout.setVisibility(View.VISIBLE);
        else
            deleteLayout.setVisibility(View.GONE);

    }

    private void deleteMember() {
        // The member to delete is the one whose JRID sits in the shared user info, which is the
        // one currently shown.
        String currentJrId = StringCodec.toStr(UserApp.getInstance().getUserInfo().get("JRID"));
        String gxId = "";
        // Mode 0 refreshes memberList; the loop below reads what it holds now, and a member not
        // found there yet is left for a retry once the refresh is in.
        loadMemberList(0);
        //Find the current member in the memberList
        for (int i = 0; i < memberList.size() - 1; i++) {
            if (StringCodec.toStr(memberList.get(i).get("家人编号")).equals(currentJrId)) {
                // The row's "ID" value, not its "家人编号", becomes gxId for the delete request.
                gxId = StringCodec.toStr(memberList.get(i).get("ID"));
                break;
            }
        }
        // An empty gxId means no row matched, which includes the case where memberList has not
        // been loaded yet.
        if (gxId.length() == 0) { UserApp.showToast("正在获取成员信息，请稍后重试"); return; }

        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // Only resultCode "0" counts as success; any other code shows the server's error.
                if (loader.resultCode.equals("0")) {
                    UserApp.showToast("删除成功！");
                    // The fresh tag and cleared cache let the following loadUserInfo call pass its
                    // repeat check. Mode 1 then switches the screen back to the logged-in
                    // account's member.
                    UserApp.getInstance().setStoredValue("MYINFO_UPDATE", System.currentTimeMillis());
                    UserApp.getInstance().clearCachedData("USERINFO");
                    loadUserInfo(loginJrId, 1);
                } else {
                    onDataError(StringCodec.toStr(loader.dataMap.get("errorMsg")));
                }
            }

            @Override
            public void onDataError(String s) {
                UserApp.showMessageDialog(MyInfoActivity.this, "错误", s);
            }

            @Override
            public void onDataCanceled()
            { UserApp.showToast("获取数据操作中止"); }

            @Override
            public void afterFetchData()
            {   }
        });

        dataLoader.showProgress = true;
        dataLoader.custDataUrl = UserApp.getServerUrl() + "ct/cv.nx?dataType=json&itemId=1&cvId=113680&addparam_gxId=" + gxId;
        dataLoader.cacheExpireTm = 0l;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    /**
     * Reads age and sex from a valid 15- or 18-character id number into et_age and et_sex. A parse
     * exception is printed and leaves result null, so the fields keep their values. Any other
     * length that passes validation also leaves result null.
     */
    private void fillFromIdCard() {
        String idNumber = idNumberEdit.getText().toString();
        if (!ValidationUtils.isValidIdCard(idNumber)) {
            UserApp.showToast("请输入正确的身份证号！");
            return;
        }

        Map<String, Object> result = null;
        if (idNumber.length() == 15) {
            try {
                result = ValidationUtils.parseIdCard15(idNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        else if (idNumber.length() == 18) {
            try {
                result = ValidationUtils.parseIdCard18(idNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (result != null) {
            CtActEnvHelper.setViewValue(this, "et_age", StringCodec.toDisplayStr(result.get("age")));
            CtActEnvHelper.setViewValue(this, "et_sex", StringCodec.toDisplayStr(result.get("sex")));
        }
    }

    private void refreshSex() {
        String strSex = StringCodec.toDisplayStr(UserApp.getInstance().getUserInfo().get("USERSEX"));
        // A USERSEX of "1" shows as 女 and any other value as 男. saveUserInfo maps the text back
        // the same way, so the code and the shown text round-trip.
        sexEdit.setText(strSex.equals("1") ? "女" : "男");
    }

    /**
     * Loads one member's details. The first call, when no tag is stored, stores a tag and
     * proceeds. Later calls return early unless "MYINFO_UPDATE" has changed since the last
     * request. Only mode 1 copies the result into the user info and redraws the screen.
     */
    private void loadUserInfo(int jrId, final int mode) {
        if (UserApp.getInstance().getStoredValue("MYINFO_UPDATE") == null) {
            UserApp.getInstance().setStoredValue("MYINFO_UPDATE", System.currentTimeMillis());
        } else if (lastUpdateTag != null && lastUpdateTag.equals(UserApp.getInstance().getStoredValue("MYINFO_UPDATE")))
            return;

        lastUpdateTag = UserApp.getInstance().getStoredValue("MYINFO_UPDATE");
        // The loader is built once and reused; extraParams and the listener are replaced on every
        // call, so each request carries this call's tag and jrId.
        if (userInfoLoader == null) {
            userInfoLoader = new CvDataLoader();
            userInfoLoader.init(this, infoCvId);
            userInfoLoader.showProgress = true;
        }
        userInfoLoader.extraParams = "addparam=update:" + lastUpdateTag + "&addparam_jrId=" + jrId;

        userInfoLoader.cacheExpireTm = 0l;
        userInfoLoader.showProgress = true;
        userInfoLoader.loadingMessage = "加载需要时间，请耐心等待";
        CtDataLoader.OnCtDataEvent loadListener = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataCanceled() {
                UserApp.showToast(MyInfoActivity.this, "操作中止");
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showToast(MyInfoActivity.this, msg);
            }

            @Override
            public void onDataLoaded(CtDataLoader arg0) {
                Map<String, Object> tmpMap = null;
                // The result is read from userInfoLoader itself rather than from the callback
                // argument.
                if (userInfoLoader.getCurrentDataMap() != null) {
                    tmpMap = userInfoLoader.getCurrentDataMap();
                    if (mode == 1) {
                        Map<String, Object> currentUser = UserApp.getInstance().getUserInfo();
                        // These keys overwrite the shared user-info map, so refreshDeleteButton,
                        // saveUserInfo and deleteMember then work on the newly loaded member.
                        currentUser.put("JRID", StringCodec.toInt(tmpMap.get("JRID")));
                        currentUser.put("REALNAME", StringCodec.toStr(tmpMap.get("REALNAME")));
                        currentUser.put("USERIDCARDNO", StringCodec.toDisplayStr(tmpMap.get("USERIDCARDNO")));
                        currentUser.put("USERSEX", StringCodec.toDisplayStr(tmpMap.get("USERSEX")));
                        currentUser.put("USERPHONE", StringCodec.toDisplayStr(tmpMap.get("USERPHONE")));
                        currentUser.put("USERAGE", StringCodec.toDisplayStr(tmpMap.get("USERAGE")));
                        currentUser.put("HEAKTHINDEX", StringCodec.toDisplayStr(tmpMap.get("HEAKTHINDEX")));
                        currentUser.put("HEALTH", StringCodec.toDisplayStr(tmpMap.get("HEALTH")));

                        // After the map is persisted, the name label, tag UI, portrait, sex and
                        // delete button are all redrawn from it.
                        UserApp.getInstance().saveUserInfo();
                        jrListText.setText(UserApp.getInstance().getCurrentUserName());
                        CtActEnvHelper.createCtTagUI(MyInfoActivity.this, null, urlExecListener);
                        AvatarUploader.showPortrait(MyInfoActivity.this);
                        refreshSex();
                        refreshDeleteButton();
                    }
                }
            }

            @Override
            public void afterFetchData() {
            }
        };

        userInfoLoader.setCtDataEvt(loadListener);
        userInfoLoader.loadData(0);
    }

    /**
     * Validates the edit fields and posts them with the current JRID. Only on the exact success
     * message does it update the local user info and return to view mode.
     */
    private void saveUserInfo() {
        if (saveInfoLoader == null) {
            saveInfoLoader = new CvDataLoader();
            saveInfoLoader.init(this, saveCvId);
            saveInfoLoader.showProgress = true;
        }

        String name = CtActEnvHelper.getCtViewValue(this,"et_name");
        String sex = CtActEnvHelper.getCtViewValue(this,"et_sex");
        String age = CtActEnvHelper.getCtViewValue(this,"et_age");
        String idNumber = CtActEnvHelper.getCtViewValue(this,"et_idnumber");

        // The checks run in this order and stop at the first failure: empty name, a name that
        // isChineseOrLetters rejects, then an invalid id number.
        if (TextUtils.isEmpty(name)) {
            UserApp.showToast("姓名不能为空");
            return;
        }

        if (!ValidationUtils.isChineseOrLetters(name)) {
            UserApp.showToast("姓名不允许包含特殊字符或者数字");
            return;
        }

        if (!ValidationUtils.isValidIdCard(idNumber)) {
            UserApp.showToast("请输入正确的身份证号！");
            return;
        }

        Map<String, Object> postMap = new HashMap<>();
        postMap.put("u_name", name);
        // Sex is posted as "1" for 女 and "0" otherwise, matching refreshSex. The phone field is
        // not posted.
        postMap.put("u_sex", sex.equals("女") ? "1" : "0");
        postMap.put("u_idcardno", idNumber);
        // Age is whatever et_age holds, which fillFromIdCard fills when a valid id number is
        // entered.
        postMap.put("u_age", age);
        postMap.put("u_jrId", StringCodec.toStr(UserApp.getInstance().getUserInfo().get("JRID")));

        saveInfoLoader.postParams = postMap;

        saveInfoLoader.loadingMessage = "正在保存...";
        saveInfoLoader.cacheExpireTm = 0l;

        CtDataLoader.OnCtDataEvent saveListener = new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataCanceled() {
                UserApp.showToast(MyInfoActivity.this, "操作中止");
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showToast(MyInfoActivity.this, msg);
            }

            @Override
            public void onDataLoaded(CtDataLoader arg0) {
                Map<String, Object> tmpMap = null;
                if (saveInfoLoader.getCurrentDataMap() != null) {
                    tmpMap = saveInfoLoader.getCurrentDataMap();
                    // A missing or empty userupdate_res counts as failure.
                    if (tmpMap.get("userupdate_res") == null || tmpMap.get("userupdate_res").equals("")) {
                        UserApp.showToast("更新失败");
                        return;
                    }
                    UserApp.showToast((String) tmpMap.get("userupdate_res"));
                    // Any other non-empty message is only shown; the local data and the edit mode
                    // change only for this exact text.
                    if ("信息修改成功！".equals((tmpMap.get("userupdate_res")).toString())) {
                        UserApp.getInstance().setStoredValue("MYINFO_UPDATE", System.currentTimeMillis());
                        UserApp.getInstance().clearCachedData("USERINFO");

                        //update local currentUser
                        Map<String, Object> currentUser = UserApp.getInstance().getUserInfo();
                        currentUser.put("REALNAME", name);
                        currentUser.put("USERAGE", age);
                        currentUser.put("USERSEX", sex.equals("女") ? "1" : "0");
                        currentUser.put("USERIDCARDNO", idNumber);

                        UserApp.getInstance().saveUserInfo();
                        // viewLayout becomes visible before refreshDeleteButton, which reads that
                        // visibility.
                        viewLayout.setVisibility(View.VISIBLE);
                        editLayout.setVisibility(View.GONE);
                        modifyLayout.setVisibility(View.VISIBLE);
                        idNumberEdit.setFocusable(false);
                        idNumberEdit.setFocusableInTouchMode(false);
                        nameEdit.setFocusable(false);
                        nameEdit.setFocusableInTouchMode(false);
                        phoneEdit.setFocusable(false);
                        phoneEdit.setFocusableInTouchMode(false);
                        refreshDeleteButton();
                    }
                }
            }

            @Override
            public void afterFetchData() {
            }
        };

        saveInfoLoader.setCtDataEvt(saveListener);
        saveInfoLoader.loadData(0);

    }

    @Override
    public void onCtUrlResult(String url, String result, Object extraObject, View theView) {
        super.onCtUrlResult(url, result, extraObject, theView);
        // After the base class handles the result, a logout URL also closes this screen.
        if (url.startsWith("app://logout/") ) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // For request 1001, a non-empty bound phone is copied into et_phone and the bind button is
        // hidden.
        if(requestCode == 1001){
            String phone = UserApp.getInstance().getBoundPhone();
            if (phone != null && !phone.equals("")) {
                CtActEnvHelper.setViewValue(this, "et_phone", phone);
                CtActEnvHelper.ShowOrHideViewById(this, null, "btn_bind", View.GONE);
            }
        }
        // Every result is forwarded to portraitHelper once it exists, so its picker results come
        // back through this method.
        if (portraitHelper != null){
            portraitHelper.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void onMemberSelected(int position) {
        // The last row is the empty entry appended in loadMemberList; it opens AddJrInfoActivity
        // instead of loading a member.
        if (position == memberList.size() - 1) { //Add member button is clicked
            UserApp.openUrl(this, "act://" + AddJrInfoActivity.class.getName() + "/");
        } else {
            int jrId = StringCodec.toInt(memberList.get(position).get("家人编号"));
            String jrName = StringCodec.toStr(memberList.get(position).get("真实姓名"));
            jrListText.setText(jrName);
            // Writing a new tag and clearing the cache before loadUserInfo keeps its repeat check
            // from skipping the load.
            UserApp.getInstance().setStoredValue("MYINFO_UPDATE", System.currentTimeMillis());
            UserApp.getInstance().clearCachedData("USERINFO");
            loadUserInfo(jrId, 1);
        }
    }
}
