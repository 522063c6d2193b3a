/*
 * Robolectric tests for booking a health appointment. They cover locating the device, the near-me
 * list and map, the navigation map, the booking form's checks, and the booking appearing under
 * Mine. Every test calls openNearMe first, because the location permission and the last known
 * location must be in place before MainActivity and the list are built. stopBackend shuts down the
 * backend that openNearMe started.
 */
package com.lorrazo.hlth_manage.hlth_appoint;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorrazo.health.main.AppHost;
import com.lorrazo.health.main.MainActivity;
import com.lorrazo.hlth_manage.R;
import com.lorrazo.maps.nmap.NmapMapView;
import com.lorrazo.maps.nmap.ShowPoiMapActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppointJobsTest {
    /**
     * These three fields are set by openNearMe, which every test here calls first.
     */
    private BackendServer backend;
    private Application app;
    private MainActivity main;

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Logs in, then taps 预约服务 on the home tab; the device knows its place when located. */
    private HlthAppointListActivity openNearMe(boolean permitted, boolean located) throws Exception {
        AppHost.allowEmbeddedActivities();
        backend = AppHost.startBackend();
        AppHost.login("zhangwei", "123456");
        app = RuntimeEnvironment.getApplication();
        // Without this grant, opening the list shows the 定位出错 alert and no rows, as
        // locateErrorAndCancel checks.
        if (permitted)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        if (located) {
            // The fake GPS fix is latitude 39.93, longitude 116.45. The map center prints it
            // longitude first, as "116.45,39.93".
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(39.93);
            here.setLongitude(116.45);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HlthAppointListActivity list = gate();
        // Waits only when located: three institutions come back for this location, while an
        // unlocated list stays empty.
        if (located)
            AppHost.runUntil(() -> list.listFragment.getListView().getChildCount() == 3);
        return list;
    }

    private HlthAppointListActivity gate() throws Exception {
        // Taps 预约服务 on the home tab and builds the list from the intent that was started.
        // locateErrorAndCancel calls this again to locate once more after granting the permission.
        main.getLocalActivityManager().getActivity("lv_tab1").findViewById(R.id.appoint).performClick();
        return Robolectric.buildActivity(HlthAppointListActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Taps a button of a list row and builds the screen it opens. */
    private <T extends Activity> T tapRow(Activity list, int row, int button, Class<T> next) {
        ((ListView) list.findViewById(android.R.id.list)).getChildAt(row).findViewById(button).performClick();
        // Builds whatever the row button started, so the class passed in must match that screen.
        return Robolectric.buildActivity(next, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static void submit(Activity make) {
        make.getWindow().getDecorView().findViewWithTag("cmd://appoint/").performClick();
    }

    /** Taps the time and picks 2030-05-06 09:30 in the dialog. */
    private static void pickTime(MakeAppointActivity make) {
        make.findViewById(R.id.tv_time).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.datepicker)).updateDate(2030, 4, 6);
        ((TimePicker) d.findViewById(R.id.timepicker)).setHour(9);
        ((TimePicker) d.findViewById(R.id.timepicker)).setMinute(30);
        d.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void institutionsNearMeInListAndOnMap() throws Exception {
        HlthAppointListActivity list = openNearMe(true, true);
        View row = ((ListView) list.findViewById(android.R.id.list)).getChildAt(0);
        assertEquals("朝阳中医医院", text(row.findViewWithTag("${名称}")));
        NmapMapView map = list.findViewById(R.id.mapview);
        assertEquals("116.45,39.93", map.getCenter().toString());
        // Overlay 0 holds one item per institution, three to match the rows, in the same order as
        // the list.
        assertEquals(3, map.getOverlays().get(0).items.size());
        assertEquals("东城健康管理中心", map.getOverlays().get(0).items.get(1).getTitle());
    }

    @Test
    public void locateErrorAndCancel() throws Exception {
        HlthAppointListActivity list = openNearMe(false, false);
        // With no permission and no fix, an error alert explains the missing permission and the
        // list has no rows.
        ShadowAlertDialog error = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("定位出错", error.getTitle().toString());
        assertEquals("没有定位权限，请允许定位后重试", error.getMessage().toString());
        assertEquals(0, list.listFragment.getListView().getCount());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gate();
        // After the grant, the list is opened again, and cancelling the dialog it shows produces
        // the 定位操作取消 toast.
        ShadowDialog.getLatestDialog().cancel();
        AppHost.runUntil(() -> "定位操作取消".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("定位操作取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void navigateShowsThePoint() throws Exception {
        ShowPoiMapActivity poi = tapRow(openNearMe(true, true), 0, R.id.btn_daohang, ShowPoiMapActivity.class);
        ViewGroup screen = (ViewGroup) ((ViewGroup) poi.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("北京市朝阳区工人体育场南路8号", text(screen.getChildAt(0)));
        NmapMapView map = (NmapMapView) screen.getChildAt(1);
        // The navigation map centers on the institution's own coordinates, not on the device's
        // fix.
        assertEquals("116.449,39.929", map.getCenter().toString());
        assertEquals("北京市朝阳区工人体育场南路8号", map.getOverlays().get(0).items.get(0).getTitle());
    }

    @Test
    public void bookAnAppointment() throws Exception {
        // Row 1 is the second institution, and the title is 预约 followed by its name.
        MakeAppointActivity make = tapRow(openNearMe(true, true), 1, R.id.btn_appoint, MakeAppointActivity.class);
        assertEquals("预约东城健康管理中心", text(make.findViewById(R.id.middle_title)));
        // Submit checks the time first. The address is required only after 上门 (btn_goHome) shows
        // the field, and switching back to 到院 hides it so the submit goes through.
        submit(make);
        assertEquals("请选择预约时间", ShadowToast.getTextOfLatestToast());
        pickTime(make);
        assertEquals("2030/05/06 09:30:00", text(make.findViewById(R.id.tv_time)));
        make.findViewById(R.id.btn_goHome).performClick();
        assertEquals(View.VISIBLE, make.findViewById(R.id.et_address).getVisibility());
        submit(make);
        assertEquals("请输入您的详细地址", ShadowToast.getTextOfLatestToast());
        make.findViewById(R.id.btn_goHospital).performClick();
        assertEquals(View.GONE, make.findViewById(R.id.et_address).getVisibility());
        submit(make);
        // Booking goes through the backend, so the test waits for the form to finish before
        // reading the toast.
        AppHost.runUntil(make::isFinishing);
        assertEquals("预约成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(make.isFinishing());
    }

    @Test
    public void myAppointmentsFromMine() throws Exception {
        MakeAppointActivity make = tapRow(openNearMe(true, true), 0, R.id.btn_appoint, MakeAppointActivity.class);
        pickTime(make);
        make.findViewById(R.id.btn_goHome).performClick();
        ((TextView) make.findViewById(R.id.et_address)).setText("东四十条3号");
        submit(make);
        AppHost.runUntil(make::isFinishing);
        // Mine is lv_tab4. Its row tagged with the MyAppointListActivity address and checkLogin=1
        // opens the booked list.
        main.getWindow().getDecorView().findViewWithTag("cttabhost").findViewWithTag("lv_tab4").performClick();
        main.getLocalActivityManager().getActivity("lv_tab4").getWindow().getDecorView()
                .findViewWithTag("act://com.lorrazo.hlth_manage.hlth_appoint.MyAppointListActivity/?checkLogin=1").performClick();
        MyAppointListActivity mine = Robolectric.buildActivity(MyAppointListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView lv = mine.findViewById(android.R.id.list);
        AppHost.runUntil(() -> lv.getChildCount() == 1);
        View row = lv.getChildAt(0);
        assertEquals("朝阳中医医院", text(row.findViewById(R.id.tv_hospitalName)));
        assertEquals("2030/05/06 09:30:00", text(row.findViewById(R.id.tv_appointTime)));
        // A home-visit booking shows 上门 as its type, and its address is drawn in the lr_grayD3
        // color.
        assertEquals("上门", text(row.findViewById(R.id.btn_appointType)));
        assertEquals("东四十条3号", text(row.findViewById(R.id.tv_address)));
        assertEquals(mine.getResources().getColor(R.color.lr_grayD3), ((TextView) row.findViewById(R.id.tv_address)).getCurrentTextColor());
    }
}
