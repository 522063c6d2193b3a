/*
 * Collects a new family member's name, ID card number, phone and relation, validates them, and
 * posts them to the server. Clicks from the Ct tag UI reach handleViewUrl, which either submits
 * the form or opens the portrait picker through a lazily created AvatarUploader. onActivityResult
 * saves a picked bitmap into portraitUrl. fillInfoFromIdCard derives age and sex from the ID card.
 * After the server returns a JRID, a saved portrait is handed to addMember; without one, the
 * activity shows a success toast and finishes.
 */
package com.lorrazo.hlth_account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lorrazo.app_common.util.ValidationUtils;
import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.HashMap;
import java.util.Map;

public class AddJrInfoActivity extends Activity {
    private AvatarUploader portraitUploader = null;
    /**
     * Set only after a picked bitmap is saved. When non-null, a successful submit hands off to
     * addMember instead of finishing.
     */
    private String portraitUrl = null;
    /**
     * These defaults are sent if the ID card cannot be parsed. An empty sex maps to "0" in the
     * post, and age stays "0".
     */
    private String sex = "";
    private String age = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_add_jrinfo);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this, "middle_title", "添加成员");
        initViews();
    }
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity ctx, View ctView, String url) {
            return handleViewUrl(ctView, url);
        }
    };

    private void initViews(){

    }

    /**
     * The parser is chosen by length: 15 or 18 characters. Any other length, or a parse exception
     * (printed and swallowed), leaves age and sex at their earlier values.
     */
    private void fillInfoFromIdCard(String idcard){
        Map<String, Object> idCardInfo = null;
        if(idcard.length()==15){
            //15位身份证
            try {
                idCardInfo = ValidationUtils.parseIdCard15(idcard);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(idcard.length()==18){
            //18位身份证
            try {
                idCardInfo = ValidationUtils.parseIdCard18(idcard);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(idCardInfo != null){
            age = StringCodec.toStr(idCardInfo.get("age"));
            sex = StringCodec.toStr(idCardInfo.get("sex"));
        }
    }

    private boolean handleViewUrl(View v, String url){
        // Submission requires the URL to start with the command, while the portrait command only
        // needs to appear anywhere in it. Any other URL returns false.
        if(url.startsWith("cmd://addjr/")){
            submitJrInfo();
        }else if(url.contains("cmd://doChangePortrait/")){
            if(portraitUploader == null)
                portraitUploader = new AvatarUploader(this, new CtDataLoader());
            portraitUploader.showPickDialog();
        }else
            return false;
        return true;
    }

    private void submitJrInfo(){
        String name = CtActEnvHelper.getCtViewValue(this, "et_name");
        String idcard = CtActEnvHelper.getCtViewValue(this, "et_idnumber");
        String phone = CtActEnvHelper.getCtViewValue(this, "et_phone");
        String relation = CtActEnvHelper.getCtViewValue(this, "et_relation");

        // Checks run in order, and the first failure shows a toast and stops. ID card validity is
        // checked after the phone checks, and relation only after age and sex are derived.
        if(TextUtils.isEmpty(name)){
            UserApp.showToast("姓名不能为空");
            return;
        }
        if(!ValidationUtils.isChineseOrLetters(name)){
            UserApp.showToast("姓名不允许包含特殊字符或者数字");
            return;
        }
        if(TextUtils.isEmpty(idcard)){
            UserApp.showToast("身份证号不能为空");
            return;
        }
        if(TextUtils.isEmpty(phone)){
            UserApp.showToast("手机号不能为空");
            return;
        }
        if(!ValidationUtils.isPhoneNumber(phone)){
            UserApp.showToast("请输入正确的手机号");
            return;
        }
        if(!ValidationUtils.isValidIdCard(idcard)){
            UserApp.showToast("请输入正确的身份证号");
            return;
        }
        fillInfoFromIdCard(idcard);
        if(TextUtils.isEmpty(relation)){
            UserApp.showToast("成员关系不能为空");
            return;
        }else{
            CtUrlDataLoader ctUrlDataLoader = new CtUrlDataLoader();
            CtDataLoader.OnCtDataEvent ctDataEvent = new CtDataLoader.OnCtDataEvent() {
                @Override
                public void onDataLoaded(CtDataLoader loader) {
                    // A response without a JRID key is ignored: no toast, and the activity stays
                    // open.
                    if(loader.dataMap.containsKey("JRID")){
                        int newJrid = StringCodec.toInt(loader.dataMap.get("JRID"));

                        // Both a saved portrait URL and an uploader are needed to attach the
                        // portrait to the new member id.
                        if(portraitUrl != null && portraitUploader != null){
                            portraitUploader.addMember(portraitUrl, newJrid);
                        }else{
                            UserApp.showToast("添加新成员成功！");
                            finish();
                        }
                    }
                }

                @Override
                public void afterFetchData() {

                }

                @Override
                public void onDataError(String s) {
                    UserApp.showMessageDialog(AddJrInfoActivity.this, "错误", s);
                }

                @Override
                public void onDataCanceled() {
                    UserApp.showToast("获取数据操作中止");
                }
            };
            ctUrlDataLoader.setCtDataEvt(ctDataEvent);
            ctUrlDataLoader.showProgress = true;                                                                             //113660  新增成员提交网址
            ctUrlDataLoader.custDataUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&itemId=1&cvId=113660";
            Map<String, Object> postParams = new HashMap<String, Object>();
            postParams.put("jrname", name);
            // For example, a parsed sex of "女" posts "1". Anything else, including an empty
            // default, posts "0".
            postParams.put("sex", "女".equals(sex)?"1":"0");
            postParams.put("phone", phone);
            postParams.put("idcardno", idcard);
            postParams.put("age", age);
            postParams.put("relation", relation);
            ctUrlDataLoader.postParams = postParams;
            ctUrlDataLoader.cacheExpireTm = 0;
            // init is called after the URL, parameters and callback are set, and loadData comes
            // last.
            ctUrlDataLoader.init(this, 1);
            ctUrlDataLoader.loadData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arriving before the uploader exists are dropped.
        if(portraitUploader != null){
            // 10004 returns the picked portrait as a bitmap
            if(requestCode == 10004){
                // A null intent, such as from a cancelled pick, leaves the portrait unchanged.
                if(data != null) {
                    Bundle extras = data.getExtras();
                    try {
                        // If the intent has no extras, the resulting exception is caught below and
                        // shown as an upload-error toast.
                        Bitmap photo = extras.getParcelable("data");
                        ImageView userPatrat = (ImageView) findViewById(R.id.userPatrat);
                        userPatrat.setImageBitmap(photo);

                        // The saved location is kept for the addMember call that follows a
                        // successful submit.
                        portraitUrl = portraitUploader.saveBitmap(photo);
                    } catch(Exception ee) {
                        UserApp.getInstance().logException(ee);
                        UserApp.showToast("上传头像出错："+ee.getMessage());
                    }
                }
            }else{
                // Any request code other than 10004 is passed to the uploader unchanged.
                portraitUploader.onActivityResult(requestCode, resultCode, data);
            }
        }

    }
}
