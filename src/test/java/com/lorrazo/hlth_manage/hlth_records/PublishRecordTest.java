/*
 * Tests for the form that publishes a self-built health record. They cover picking the date and
 * type, photos from the camera and the gallery, photo limits, an upload error, and a publish
 * cancelled mid-way. The record must then appear on the records list with its photo count. start()
 * installs DeviceMedia, opens the list, taps ADD to open the form, and pauses the list while the
 * form is in front. newRecord resumes the list before reading it. Helpers such as tap, alert,
 * toast, until, idle and backend come from Screens.
 */
package com.lorrazo.hlth_manage.hlth_records;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.app_common.selectlist.SelectMediaActivity;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.health.main.DeviceMedia;
import com.lorrazo.hlth_manage.R;
import com.lorrazo.hlth_manage.hlth_records.info.CustHlthRecordInfoActivity;
import com.lorrazo.hlth_manage.hlth_records.publish.AddCustHlthRecordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublishRecordTest extends Screens {
    /**
     * The controller, not just the activity, is kept so the list can be paused and resumed around
     * the form.
     */
    private ActivityController<HlthRecordsListActivity> list;
    private AddCustHlthRecordActivity form;

    @Before
    public void start() throws Exception {
        DeviceMedia.install();
        list = openList();
        form = tap(list.get(), ADD, AddCustHlthRecordActivity.class);
        list.pause();
    }

    /** A picture made here, as the camera or the gallery leaves one. */
    static String picture(String path) throws Exception {
        // The pixels are blank; only a readable JPEG file at path matters. The path is returned so
        // calls can nest inside pick(...).
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return path;
    }

    GridView tapCell(int pos) {
        GridView g = form.findViewById(R.id.gv_photo);
        g.performItemClick(g.getAdapter().getView(pos, null, g), pos, pos);
        return g;
    }

    /** Taps the add cell, then 拍照 (0) or 本地图片 (1); returns what that starts. */
    Intent addPhoto(int which) {
        // The add cell is always the grid's last cell, at count minus one.
        tapCell(((GridView) form.findViewById(R.id.gv_photo)).getCount() - 1);
        assertEquals("请选择", shadowOf(alert()).getTitle());
        shadowOf(alert()).clickOnItem(which);
        return shadowOf(form).getNextStartedActivity();
    }

    /** The pictures picked in SelectMediaActivity, handed back as it does. */
    void pick(String... paths) {
        Intent it = addPhoto(1);
        assertEquals(SelectMediaActivity.class, shadowOf(it).getIntentClass());
        // Hands the paths back under intent_selected_picture as an ArrayList, the extra the form
        // reads.
        shadowOf(form).receiveResult(it, Activity.RESULT_OK,
                new Intent().putExtra("intent_selected_picture", new ArrayList<>(Arrays.asList(paths))));
    }

    void publish() {
        form.getWindow().getDecorView().findViewWithTag("cmd://doPub/").performClick();
    }

    /** Back on the list: the 自建档案 tab's first row and its photo count. */
    String newRecord() throws Exception {
        list.resume();
        ListView rows = tab(list.get(), 3);
        until(() -> rows.getCount() > 1);
        tapRow(rows, 0);
        CustHlthRecordInfoActivity rec = next(list.get(), CustHlthRecordInfoActivity.class);
        GridView grid = rec.findViewById(R.id.gv_photo);
        until(() -> grid.getCount() > 0);
        // Keeps the first row's text before "  ZJ" and appends the photo count. The first test
        // gives "自建 病历 2024-05-06 2".
        return texts(rows.getAdapter().getView(0, null, rows)).split("  ZJ")[0] + " " + grid.getCount();
    }

    /** Date, type, camera and gallery photos, one deleted, published; the list shows it with its photos. */
    @Test
    public void publishSelfBuiltRecord() throws Exception {
        form.findViewById(R.id.tv_date).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        ((DatePicker) date.findViewById(R.id.datepicker)).updateDate(2024, 4, 6);
        date.findViewById(R.id.btn_ok).performClick();
        form.findViewById(R.id.tv_doc_type).performClick();
        ListView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
        assertEquals("体检报告 \n手术报告 \n药单 \n病历 \n", rows(types));
        // Index 3 in the type list is 病历.
        types.performItemClick(null, 3, 3);
        ((TextView) form.findViewById(R.id.et_institution)).setText("东城健康管理中心");
        ((TextView) form.findViewById(R.id.et_desc)).setText("复查");
        Intent camera = addPhoto(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the EXTRA_OUTPUT path the form supplied and returns RESULT_OK with
        // no data, so the photo is read from that path.
        picture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        // With one camera photo, two gallery photos and the add cell, the grid has four cells.
        // Deleting cell 1 leaves three: two photos and the add cell. The record later shows 2
        // photos.
        pick(picture(UserApp.getTempDir() + "/a.jpg"), picture(UserApp.getTempDir() + "/b.jpg"));
        tapCell(1);
        AlertDialog del = alert();
        assertEquals("删除 确定要删除这张照片？", shadowOf(del).getTitle() + " " + shadowOf(del).getMessage());
        del.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, ((GridView) form.findViewById(R.id.gv_photo)).getCount());
        // The whole form is read as visible text, which checks the date, type, patient,
        // institution and description in a single assertion.
        assertEquals("返回 新建档案 发布 检查日期 2024-05-06 检查类型 病历 患者 张伟 切换 检查机构 东城健康管理中心 检查说明 复查 图片（最多9张） ",
                texts(form.getWindow().getDecorView()));
        publish();
        until(form::isFinishing);
        assertEquals("添加成功", toast());
        assertEquals("自建 病历 2024-05-06 2", newRecord());
    }

    /** A camera photo still arrives when the system recreated the form while the camera was open. */
    @Test
    public void cameraPhotoAfterTheFormIsRecreated() throws Exception {
        ActivityController<AddCustHlthRecordActivity> screen = Robolectric.buildActivity(AddCustHlthRecordActivity.class, form.getIntent()).setup();
        form = screen.get();
        Intent camera = addPhoto(0);
        // The photo is written before recreate, so the recreated form must still know the output
        // path. It then shows the photo plus the add cell, two cells in all.
        picture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        form = screen.recreate().get();
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(2, ((GridView) form.findViewById(R.id.gv_photo)).getCount());
    }

    /** The form's photo checks; an upload error shows the error dialog, a retry runs in a new session. */
    @Test
    public void photoChecksUploadErrorAndRetry() throws Exception {
        // Path 0 names a file that was never written, and paths 1 to 10 are real. The missing file
        // is rejected by name, and the limit keeps 9 of the rest. Nine photos plus the add cell
        // make 10 cells, and tapping the add cell shows the limit toast.
        String[] paths = new String[11];
        paths[0] = UserApp.getTempDir() + "/gone.jpg";
        for (int i = 1; i < 11; i++) paths[i] = picture(UserApp.getTempDir() + "/p" + i + ".jpg");
        pick(paths);
        assertEquals("获取文件失败：gone.jpg", toast());
        assertEquals(10, tapCell(9).getCount());
        assertEquals("最多只能选择9张图", toast());
        // Removing one chosen file makes the upload fail. Writing it back lets the second publish
        // succeed with all 9 photos and no date or type.
        new File(paths[9]).delete();
        publish();
        until(() -> "错误".equals(shadowOf(alert()).getTitle()));
        assertEquals("上传图片操作出错", shadowOf(alert()).getMessage());
        picture(paths[9]);
        publish();
        until(form::isFinishing);
        assertEquals("添加成功", toast());
        assertEquals("自建   9", newRecord());
    }

    /** Cancelling the publish dialog ends in onDataCanceled, after which the form may be left again. */
    @Test
    public void cancelledPublish() throws Exception {
        synchronized (backend) { // the backend answers after the cancel
            publish();
            idle();
            // The publish dialog is showing, and a back press during the upload is refused with a
            // toast.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertEquals("正在发布...", ((TextView) loading.findViewById(R.id.message)).getText().toString());
            form.onBackPressed();
            assertEquals("正在上传，请不要退出", toast());
            loading.cancel();
            idle();
        }
        // Back is pressed until the form finally finishes. The last refused press leaves the toast
        // checked below, which shows the upload was still running after the cancel.
        until(() -> {
            form.onBackPressed();
            return form.isFinishing();
        });
        assertTrue(form.isFinishing());
        assertEquals("正在上传，请不要退出", toast());
    }
}
