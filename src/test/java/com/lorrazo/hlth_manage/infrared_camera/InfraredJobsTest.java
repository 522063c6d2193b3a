/*
 * Robolectric tests of the infrared collection flow against a local backend and a simulated camera
 * device. They cover the collector's order list, an order's fields, the capture form, getting the
 * device address from a QR image or by hand, and the control screen that previews, sends commands,
 * saves shot files and reconnects. start logs in only after both servers run, and stop shuts them
 * down in reverse order. The helpers chain as orderList, order, form, then controlByQrCode. Each
 * builds the screen its tap started from the application's queue of started intents, and results
 * are handed back by hand with receiveResult.
 */
package com.lorrazo.hlth_manage.infrared_camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.health.main.AppHost;
import com.lorrazo.health.main.MainActivity;
import com.lorrazo.hlth_manage.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import backend.BackendServer;
import device.InfraredCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The infrared orders, an order, the capture form, the device address and control. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfraredJobsTest {
    /**
     * Started for each test; one test stops it early so the form cannot load its departments.
     */
    private BackendServer backend;
    /**
     * The simulated device; tests read its connections and commands and call drop to cut the link.
     */
    private InfraredCamera camera;

    @Before
    public void start() throws Exception {
        AppHost.allowEmbeddedActivities();
        backend = AppHost.startBackend();
        camera = InfraredCamera.start();
        AppHost.login("caitu01", "654321");
    }

    @After
    public void stop() throws Exception {
        camera.stop();
        backend.stop();
    }

    static View view(Activity a, String tag) {
        return a.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** All the texts shown under v. */
    static String text(View v) {
        // Uses "|" rather than a space, so assertions can match where one field ends and the next
        // begins.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s.append(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    static <T extends Activity> T started(Class<T> cls) {
        // The application's shadow collects intents started by any activity;
        // getNextStartedActivity removes the intent it returns.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Checking the class first makes a wrong screen fail with a clear message, not at a later
        // cast.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static Intent nextStarted() {
        // Peeks only, so started() can still take the same intent.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    static AlertDialog dialog() {
        // The cast throws if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the latest alert; its listener runs through the main looper. */
    static void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Mine's infrared row opens the order list; returns it with its rows shown. */
    private ListView orderList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab host's button tagged lv_tab4 switches to that embedded activity.
        view(main, "cttabhost").findViewWithTag("lv_tab4").performClick();
        View row = main.getLocalActivityManager().getActivity("lv_tab4").findViewById(R.id.layout_infrared);
        // performClick fires the listener even on a hidden view, so visibility is checked
        // separately.
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        ListView list = started(OrderListActivity.class).findViewById(android.R.id.list);
        // getChildCount counts the laid-out row views, so this waits until at least three rows are
        // on screen.
        AppHost.runUntil(() -> list.getChildCount() >= 3);
        return list;
    }

    /** The first order, opened from the list and loaded. */
    private OrderInfoActivity order() throws Exception {
        // The row's link tag keeps the template placeholder ${ID} as written.
        orderList().getChildAt(0).findViewWithTag("act://" + OrderInfoActivity.class.getName() + "/?ID=${ID}").performClick();
        OrderInfoActivity order = started(OrderInfoActivity.class);
        // The screen's fields load after it is built; the wait ends once the order number appears.
        AppHost.runUntil(() -> text(order.getWindow().getDecorView()).contains("4001"));
        return order;
    }

    /** The capture form of the first order, its departments loaded. */
    private AssessCaptureActivity form() throws Exception {
        view(order(), "cmd://gotoCapture/").performClick();
        AssessCaptureActivity form = started(AssessCaptureActivity.class);
        // The departments arrive from the backend; the form is returned only once the spinner has
        // entries.
        AppHost.runUntil(() -> form.departmentSpinner.getCount() > 0);
        return form;
    }

    /** Taps the grid cell at position (the last one adds pictures). */
    static void tapCell(AssessCaptureActivity form, int position) {
        // The listener gets a null view, with the position and the id both equal to position.
        form.photoGrid.performItemClick(null, position, position);
    }

    /** The add cell with no address yet: the device's QR code gives it, then the control screen opens and previews. */
    private InfraredControlActivity controlByQrCode(AssessCaptureActivity form) throws Exception {
        // The QR text holds the host and a device label on separate lines, in a 240x240 matrix.
        BitMatrix m = new QRCodeWriter().encode("127.0.0.1\nIR-0042", BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++)
            for (int y = 0; y < 240; y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        File qr = File.createTempFile("device", ".png");
        ImageIO.write(img, "png", qr);
        // The scan screen takes its image from this setting; the assertion on the returned address
        // shows it was read.
        UserApp.getInstance().setSettingValue("APP_SETTINGS.QR_SCAN_IMAGE", qr.getPath());
        tapCell(form, form.photoList.size() - 1);
        // The intent is peeked before started() consumes it, since receiveResult needs it below.
        Intent scanIntent = nextStarted();
        GetDevIpAddrActivity scan = started(GetDevIpAddrActivity.class);
        AppHost.runUntil(scan::isFinishing);
        // Only the first line of the QR text, the host, comes back as the address.
        assertEquals("127.0.0.1", shadowOf(scan).getResultIntent().getStringExtra("ipAddress"));
        shadowOf(form).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        InfraredControlActivity control = started(InfraredControlActivity.class);
        // At least two frames, so callers can read frames(control).get(1).
        AppHost.runUntil(() -> frames(control).size() > 1);
        return control;
    }

    /** The preview frames the player holds (it draws them on a hardware surface only). */
    static List<byte[]> frames(InfraredControlActivity control) {
        try {
            // The field name must match the player's private field, and any reflective failure
            // fails the test.
            Field queue = PicturePlayerView.class.getDeclaredField("frames");
            queue.setAccessible(true);
            return (List<byte[]>) queue.get(control.findViewById(R.id.playerView));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Mine's infrared row lists the collector's orders from the backend. */
    @Test
    public void orderListShowsTheCollectorsOrders() throws Exception {
        String rows = text(orderList());
        assertTrue(rows, rows.contains("张伟|2024-04-02 09:30  北京市东城区和平里东街12号|"));
        assertTrue(rows, rows.contains("陈静|") && rows.contains("李芳|"));
    }

    /** A tapped order shows its fields; 开始采图 opens the capture form for it. */
    @Test
    public void orderShowsItsFieldsAndOpensTheCaptureForm() throws Exception {
        OrderInfoActivity order = order();
        String shown = text(order.getWindow().getDecorView());
        // The fields show in this order: order number, patient name, patient number, appointment
        // time, address.
        assertTrue(shown, shown.contains("评估单号|4001|患者姓名|张伟|患者编号|2001|预约时间|2024-04-02 09:30|地址|北京市东城区和平里东街12号|"));
        view(order, "cmd://gotoCapture/").performClick();
        // Peeked only: the test checks the extras without building the form.
        Intent capture = nextStarted();
        assertEquals(AssessCaptureActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals("张伟", capture.getStringExtra("targetName"));
        assertEquals("4001", capture.getStringExtra("assessmentId"));
    }

    /** Patient, date, spinners, pictures from the device, delete, the check, submit. */
    @Test
    public void captureFormTakesDevicePicturesAndSubmits() throws Exception {
        AssessCaptureActivity form = form();
        String shown = text(form.getWindow().getDecorView());
        // The date is the current time in yyyy-MM-dd HH:mm:ss form; the spinners show their first
        // entries.
        assertTrue(shown, shown.matches(".*患者\\|张伟\\|日期\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|紧急程度\\|普通\\|评估级别\\|初级\\|科室\\|中医科\\|.*"));
        TextView date = form.findViewById(R.id.tv_date);
        date.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datepicker)).updateDate(2024, 3, 2);
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals("2024-04-02", date.getText().toString());
        ((Spinner) form.findViewById(R.id.spinner_department)).setSelection(3);
        assertEquals("康复科", ((Spinner) form.findViewById(R.id.spinner_department)).getSelectedItem());

        // A submit with no pictures passes the confirm dialog, then stops with a toast.
        view(form, "cmd://doPubAssess/").performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("请采图完成后再进行提交操作", ShadowToast.getTextOfLatestToast());

        InfraredControlActivity control = controlByQrCode(form);
        for (int i = 0; i < 3; i++) view(control, "cmd capture").performClick();
        // Waits for three shots, each a map of three entries: its key name and its image and data
        // file paths.
        AppHost.runUntil(() -> control.fileList.size() == 3 && control.fileList.get(2).size() == 3);
        // Deleting the third shot's data file before the result arrives makes the form refuse that
        // shot.
        new File(UserApp.getAppStoragePath() + "/tempFile/shot3.dat").delete();
        shadowOf(form).receiveResult(control.getIntent(), Activity.RESULT_OK, confirm(control));
        assertEquals("获取文件失败：shot3.dat", ShadowToast.getTextOfLatestToast());
        // The grid's 3 cells are two photos plus the add cell.
        assertEquals(3, form.photoGrid.getCount());

        // With photos present, cell 0 is a photo, so a tap asks whether to delete it.
        tapCell(form, 0);
        assertEquals("确定要删除这张图片？", shadowOf(dialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // One photo plus the add cell.
        assertEquals(2, form.photoGrid.getCount());

        view(form, "cmd://doPubAssess/").performClick();
        assertEquals("即将上传红外图像，并提交评估单，是否继续提交？", shadowOf(dialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The form finishes only after the upload and submit succeed.
        AppHost.runUntil(form::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    /** The capture form with the departments not loaded: the submit asks for one instead of failing. */
    @Test
    public void captureFormWithoutDepartmentsAsksForOne() throws Exception {
        OrderInfoActivity order = order();
        // The backend stops after the order loads but before the form opens, so the department
        // spinner stays empty. The camera is separate and keeps working.
        backend.stop();
        view(order, "cmd://gotoCapture/").performClick();
        AssessCaptureActivity form = started(AssessCaptureActivity.class);
        InfraredControlActivity control = controlByQrCode(form);
        view(control, "cmd capture").performClick();
        // One capture, one shot of three entries.
        AppHost.runUntil(() -> control.fileList.size() == 1 && control.fileList.get(0).size() == 3);
        shadowOf(form).receiveResult(control.getIntent(), Activity.RESULT_OK, confirm(control));
        view(form, "cmd://doPubAssess/").performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("请选择科室", ShadowToast.getTextOfLatestToast());
    }

    /** The address typed by hand, with its checks, reaches the form. */
    @Test
    public void addressTypedByHandReachesTheForm() throws Exception {
        AssessCaptureActivity form = form();
        // With no photos, cell 0 is also the last cell, the add cell.
        tapCell(form, 0);
        Intent scanIntent = nextStarted();
        GetDevIpAddrActivity scan = started(GetDevIpAddrActivity.class);
        view(scan, "cmd://setIpAddr/").performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        TextView ip = input.findViewById(R.id.editText);
        input.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入IP地址", ShadowToast.getTextOfLatestToast());
        // A malformed IPv6 address; its check may finish off the main thread, so the test waits
        // for the toast.
        ip.setText("[fe80::1");
        input.findViewById(R.id.btn_ok).performClick();
        AppHost.runUntil(() -> "IP地址格式错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("IP地址格式错误", ShadowToast.getTextOfLatestToast());
        // The result below holds the address without the surrounding spaces.
        ip.setText(" 127.0.0.1 ");
        input.findViewById(R.id.btn_ok).performClick();
        AppHost.runUntil(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        shadowOf(form).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        // Built with a controller so the test can drive the lifecycle itself.
        ActivityController<InfraredControlActivity> screen = Robolectric.buildActivity(InfraredControlActivity.class, nextStarted()).setup();
        assertEquals("127.0.0.1", screen.get().getIntent().getStringExtra("ipAddress"));
        AppHost.runUntil(() -> camera.connections == 1);
        assertEquals(1, camera.connections);
        // destroyed by the system, not left by back or 完成: its connection closes all the same
        screen.pause().stop().destroy();
        // The private socket is read by reflection to check it was closed.
        Field socket = InfraredControlActivity.class.getDeclaredField("socket");
        socket.setAccessible(true);
        assertTrue(((Socket) socket.get(screen.get())).isClosed());
    }

    /** Preview, quality, poses, files saved and paired, a dropped connection, confirm. */
    @Test
    public void controlScreenPreviewsSendsSavesAndReconnects() throws Exception {
        InfraredControlActivity control = controlByQrCode(form());
        byte[] frame = frames(control).get(1);
        // The second preview frame decodes to an image 80 pixels wide.
        assertEquals(80, BitmapFactory.decodeByteArray(frame, 0, frame.length).getWidth());
        ((SeekBar) control.findViewById(R.id.seekbar)).setProgress(80);
        assertEquals("预览质量：80", ((TextView) control.findViewById(R.id.text)).getText().toString());
        AdapterView<?> poses = control.findViewById(R.id.hlistview);
        // Pose position 2 sends cmd show pose 2.
        poses.performItemClick(poses.getChildAt(2), 2, 2);
        assertEquals("已发送姿势提示信息", ShadowToast.getTextOfLatestToast());
        view(control, "cmd capture").performClick();
        assertEquals("已发送指令", ShadowToast.getTextOfLatestToast());
        AppHost.runUntil(() -> camera.commands.size() == 3 && control.fileList.size() == 1 && control.fileList.get(0).size() == 3);
        // The three commands can reach the device in any order, so a TreeSet sorts them before the
        // comparison.
        assertEquals("[cmd capture, cmd img quality 80, cmd show pose 2]", new TreeSet<>(camera.commands).toString());
        Map<String, String> shot = control.fileList.get(0);
        // Shot files are saved under tempFile in app storage and named in order, shot1 first.
        String dir = UserApp.getAppStoragePath() + "/tempFile/";
        assertEquals("shot1", shot.get("keyName"));
        assertEquals(dir + "shot1.jpg", shot.get("imgPath"));
        assertEquals(dir + "shot1.dat", shot.get("datPath"));
        // The saved data file matches the device's stub byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/device/shot.dat")), Files.readAllBytes(Paths.get(dir + "shot1.dat")));
        // the saving dialog of the two files goes away
        AppHost.runUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));

        // Cutting the link makes the screen show the reconnect dialog; its positive button opens a
        // second connection.
        camera.drop();
        String dropped = "已与红外摄像断开连接，请重新连接";
        AppHost.runUntil(() -> dialog() != null && dropped.equals(shadowOf(dialog()).getMessage()));
        assertEquals(dropped, shadowOf(dialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        AppHost.runUntil(() -> camera.connections == 2);
        // A command sent after the reconnect must reach the device too.
        view(control, "cmd send file").performClick();
        AppHost.runUntil(() -> camera.commands.contains("cmd send file"));

        // FILES holds the same shot maps as fileList; here it has the one shot.
        ArrayList<?> files = (ArrayList<?>) confirm(control).getSerializableExtra("FILES");
        assertEquals(1, files.size());
        assertEquals(shot, files.get(0));
    }

    /** The control screen with no address: it says so and does not connect. */
    @Test
    public void controlScreenWithoutAddressSaysSoOnly() throws Exception {
        // Built without an intent, so no address extra is present.
        Robolectric.buildActivity(InfraredControlActivity.class).setup();
        assertEquals("IP地址不能为空", ShadowToast.getTextOfLatestToast());
        // The sleep and idle give any background connect attempt time to show up before the count
        // is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, camera.connections);
        // A dialog must have been created, or this line throws; it is no longer showing.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    /** The control screen's 完成: its result. */
    static Intent confirm(InfraredControlActivity control) {
        ArrayList<View> done = new ArrayList<>();
        // The button is found by its visible text, not by an id or tag.
        control.getWindow().getDecorView().findViewsWithText(done, "完成", View.FIND_VIEWS_WITH_TEXT);
        done.get(0).performClick();
        // The button finishes the screen with RESULT_OK, and the returned intent is what callers
        // hand to the form.
        assertTrue(control.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(control).getResultCode());
        return shadowOf(control).getResultIntent();
    }
}
