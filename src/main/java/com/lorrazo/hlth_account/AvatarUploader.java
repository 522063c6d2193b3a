/*
 * Lets the user pick a photo from the camera or gallery, crops it to a square, saves it as a JPEG
 * and uploads it, then clears the cached portrait image. showPickDialog starts the camera (request
 * 10002) or gallery (10003) activity. The hosting activity must forward its onActivityResult here,
 * which sends either result to the crop activity (10004). For the cropped bitmap, onActivityResult
 * shows it in userPatrat, writes it to photoPath and calls uploadAvatar. photoPath is state shared
 * by the dialog, the crop and the save, so showPickDialog has to run first on the same instance.
 * After an upload, reloadPortrait sends the upload's session id and member id, and on success
 * removes the Portrait_1_<jrId> cache entry.
 */
package com.lorrazo.hlth_account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.lorrazo.ba.ct.StringCodec;
import com.lorrazo.ba.ct.UrlUtil;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.ba.util.CtRuntimeCancelException;
import com.lorrazo.ba.util.CtRuntimeException;

import java.io.File;
import java.io.FileOutputStream;

public class AvatarUploader {

    private Activity activity;
    /**
     * Read only by reloadPortrait, which passes the cache key through its checkSpecValue.
     */
    private CtDataLoader dataLoader;
    /**
     * Temp file chosen by showPickDialog; the camera writes to it, startCrop names it as the crop
     * output, and saveBitmap overwrites it with the cropped JPEG. It stays null until a pick
     * option has been chosen.
     */
    private String photoPath;
    /**
     * Replaced by a new id on each upload and read afterwards by reloadPortrait, so both requests
     * carry the same session.
     */
    private String sessionId="";
    public AvatarUploader(Activity context, CtDataLoader dataLoader){
        this.activity = context;
        this.dataLoader = dataLoader;
    }

    /**
     * Loads the current member's stored portrait into userPatrat, as the records list loads it,
     * under the cache key that an upload evicts.
     */
    public static void showPortrait(Activity act) {
        int jrId = StringCodec.toInt(UserApp.getInstance().getUserInfo().get("JRID"));
        // The cacheKey parameter matches the key reloadPortrait removes; for example, jrId 7 gives
        // Portrait_1_7.
        String iconUrl = UserApp.getServerUrl() + "ctuser.nx?action=getUserPortrait&userId=" + jrId + "&sizeType=1&loadingImgRes=wx_portrait_default&cacheKey=Portrait_1_" + jrId;
        CtWebImageLoader.loadImageUrlToView(act, (ImageView) act.findViewById(R.id.userPatrat), iconUrl);
    }

    /**
     * Results other than RESULT_OK and unknown request codes are ignored, so a cancelled camera,
     * gallery or crop screen changes nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode) {
                case 10002:
                    // The camera returns its photo through the EXTRA_OUTPUT file rather than in
                    // data, so the file's existence is the success check; both sources are cropped
                    // to a 150-pixel square.
                    File pathFile = new File(photoPath);
                    if (pathFile.exists()) {
                        startCrop(Uri.fromFile(pathFile), 150);
                    }
                    break;
                case 10003:
                    // A gallery pick returns the chosen image's URI in data, which is handed
                    // straight to the crop.
                    if (data != null) {
                        startCrop(data.getData(), 150);
                    }
                    break;
                case 10004:
                    if (data != null) {
                        try {
                            // startCrop asked for return-data, so the cropped bitmap comes back in
                            // the extras under "data". Any failure, including missing extras or a
                            // failed save, is logged and shown as a toast instead of propagating.
                            Bitmap bitmap = data.getExtras().getParcelable("data");
                            ((ImageView) activity.findViewById(R.id.userPatrat)).setImageBitmap(bitmap);//直接设置图片
                            // saveBitmap returns photoPath, which becomes the file that is
                            // uploaded.
                            uploadAvatar(saveBitmap(bitmap));
                        }catch (Exception ee){
                            UserApp.getInstance().logException(ee);
                            UserApp.showToast("上传头像出错："+ee.getMessage());
                        }
                    }
                    break;
            }
        }
    }

    public void showPickDialog() {
        // Index 0 is the camera and index 1 is the gallery; the switch below relies on this order.
        final String[] pickOptions = new String[]{"拍照", "相册"};
        AlertDialog.Builder choiceDialog = UserApp.createDialogBuilder(activity);
        choiceDialog.setTitle("选择获取图片方式");
        choiceDialog.setItems(pickOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();


                switch (which) {
                    case 0://拍照
                        Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Each option sets its own temp file name before launching, so later steps
                        // in onActivityResult and startCrop use that file.
                        photoPath = UserApp.getTempDir() + "/cap2_photo.jpg";
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
                        activity.startActivityForResult(intent, 10002);
                        break;
                    case 1://相册
                        Intent intent2=new Intent(Intent.ACTION_PICK,null);
                        photoPath = UserApp.getTempDir() + "/cap1_photo.jpg";
                        intent2.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
                        intent2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
                        activity.startActivityForResult(intent2,10003);
                        break;
                    default:
                        break;
                }
            }
        });
        UserApp.showDialog(choiceDialog.create());
    }

    /**
     * 裁剪图片
     *
     * @param uri
     * @param outputwidth
     */
    private void startCrop(Uri uri, int outputwidth) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // A 1:1 aspect ratio with outputX equal to outputY gives a square, for example 150x150 for
        // the value onActivityResult passes.
        intent.putExtra("aspectX", 1);// x:y=1:1
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputwidth);//输出图片大小
        intent.putExtra("outputY", outputwidth);
        intent.putExtra("scale", true);
        // The crop output is pointed at the same photoPath file that saveBitmap later overwrites.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);//直接返回bitmap
        // The result comes back as request code 10004, which onActivityResult handles by reading
        // the returned bitmap.
        activity.startActivityForResult(intent, 10004);
    }

    /**
     * 保存裁剪过的图片，返回文件路径
     *
     * @param bitmap
     */
    public String saveBitmap(Bitmap bitmap) throws Exception{
        String path = StringCodec.toStr(photoPath);
        File photoFile = new File(path);
        // Opening the stream replaces whatever the camera or crop wrote at this path; quality 90
        // is the JPEG compression level.
        FileOutputStream out = new FileOutputStream(photoFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);//把系统存放得bitmap通过文件输出流生成在应用目录下文件
        out.flush();
        out.close();
        return path;
    }

    /**
     * 上传头像
     */
    private void uploadAvatar(String fileName) {
        // A fresh session id goes into the upload URL and is kept in the field so that
        // reloadPortrait can send the same id.
        sessionId = StringCodec.newId();
        CtWebUploader loader = new CtWebUploader();
        // afterFetchData refreshes the current member's portrait cache. onDataLoaded shows a
        // success toast and broadcasts an Intent with action CHANGETX.
        CtDataLoader.OnCtDataEvent evt = new CtDataLoader.OnCtDataEvent(){
            @Override
            public void afterFetchData() {
                reloadPortrait(StringCodec.toInt(UserApp.getInstance().getUserInfo().get("JRID")));
            }
            @Override
            public void onDataCanceled() {
                UserApp.showToast("上传头像操作中止");
            }
            @Override
            public void onDataError(String err) {
                UserApp.showToast("上传头像出错："+err);
            }
            @Override
            public void onDataLoaded(CtDataLoader loadedLoader) {
                UserApp.showToast("成功修改了头像");
                Intent intent = new Intent("CHANGETX");
                activity.sendBroadcast(intent);
            }};
        String url = UserApp.getServerUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId="+sessionId+"&useInAjax=1";
        // The upload starts with the saved file path, and its outcome arrives through evt.
        loader.init(activity, evt, url, null, fileName);
    }

    /**
     * 添加成员
     */
    public void addMember(String fileName,final int jrId) {
        // Follows the same upload flow as uploadAvatar, but reloads the portrait of the given jrId
        // and finishes the activity on success instead of broadcasting.
        sessionId = StringCodec.newId();
        CtWebUploader loader = new CtWebUploader();
        CtDataLoader.OnCtDataEvent evt = new CtDataLoader.OnCtDataEvent(){
            @Override
            public void afterFetchData() {
                reloadPortrait(jrId);
            }
            @Override
            public void onDataCanceled() {
                UserApp.showToast("上传头像操作中止");
            }
            @Override
            public void onDataError(String err) {
                UserApp.showToast("上传头像出错："+err);
            }
            @Override
            public void onDataLoaded(CtDataLoader loadedLoader) {
                UserApp.showToast("添加成员成功！");
                activity.finish();
            }};
        String url = UserApp.getServerUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId="+sessionId+"&useInAjax=1";
        loader.init(activity, evt, url, null, fileName);
    }

    /**
     * Builds a data request whose URL carries the upload session id and member id. Only when it
     * loads is the Portrait_1_<jrId> cache entry removed, so the next showPortrait fetches the
     * image again.
     */
    protected void reloadPortrait(final int jrId) {
        CtUrlDataLoader dl=new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent(){
            @Override
            public void afterFetchData() {
            }
            @Override
            public void onDataCanceled() {
                // Cancellation and errors are raised as runtime exceptions here rather than shown
                // as toasts.
                throw new CtRuntimeCancelException();
            }
            @Override
            public void onDataError(String err) {
                throw new CtRuntimeException(err);
            }
            @Override
            public void onDataLoaded(CtDataLoader loadedLoader) {
                // The key built here matches the cacheKey in showPortrait's URL, for example
                // Portrait_1_7 for jrId 7.
                CtWebImageLoader.removeImageCacheByKey(dataLoader.checkSpecValue("Portrait_1_"+jrId));
            }});
        // sessionId is URL-encoded and sent with jrId as addparam_ parameters.
        dl.custDataUrl = UserApp.getServerUrl()+"ct/utf8cv.nx?dataType=json&itemId=1&cvId=114300&addparam_ATTSESSIONID="+UrlUtil.urlEncode(sessionId)+"&addparam_jrId="+jrId;
        dl.init(activity, 1);
        // These flags are set after init and before loadData, which is the call that runs the
        // request.
        dl.showProgress=false;
        dl.dontUseAsyncTask=true;
        dl.loadData();
    }
}
