/*
 * Base class for the records tests: it starts the backend before each test and stops it after. Its
 * static helpers walk the app as a user does and read back what screens show. openList, tap and
 * next build each screen from the intent the previous one queued in Robolectric. rows and texts
 * flatten views into strings with a space after each TextView. until and idle move asynchronous
 * work forward.
 */
package com.lorrazo.hlth_manage.hlth_records;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.health.main.AppHost;
import com.lorrazo.health.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** The backend, the way to the records screens as the user goes, and what they show. */
abstract class Screens {
    /**
     * The link tag on the button that opens the new-record form.
     */
    static final String ADD = "act://com.lorrazo.hlth_manage.hlth_records.publish.AddCustHlthRecordActivity/";
    /**
     * A new server for each test; RecordViewsTest also locks on it to hold back a response.
     */
    BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // Done before any activity is built, since MainActivity hosts its tabs as embedded
        // activities.
        AppHost.allowEmbeddedActivities();
        backend = AppHost.startBackend();
    }

    @After
    public void stopBackend() {
        // Stopped after each test so the next test gets its own server.
        backend.stop();
    }

    /** Logs in as zhangwei and opens the records list from the home gate, its four tabs loaded. */
    static ActivityController<HlthRecordsListActivity> openList() throws Exception {
        AppHost.login("zhangwei", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The records entry sits in the first tab's embedded activity, and its id comes from
        // another package's R class.
        main.getLocalActivityManager().getActivity("lv_tab1").findViewById(cn.netted.health.R.id.hlth_record).performClick();
        ActivityController<HlthRecordsListActivity> list =
                Robolectric.buildActivity(HlthRecordsListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // The product of the four tabs' text lengths is above 0 only when every tab shows at least
        // one row; lengths 120, 40, 40 and 0 give 0, so the wait goes on.
        until(() -> rows(tab(list.get(), 0)).length() * rows(tab(list.get(), 1)).length()
                * rows(tab(list.get(), 2)).length() * rows(tab(list.get(), 3)).length() > 0);
        return list;
    }

    /** Taps the view that carries url and builds the screen it starts. */
    static <T extends Activity> T tap(Activity a, String url, Class<T> c) {
        // A NullPointerException here means no view under the window carries that tag.
        a.getWindow().getDecorView().findViewWithTag(url).performClick();
        return next(a, c);
    }

    static <T extends Activity> T next(Activity a, Class<T> c) {
        // getNextStartedActivity removes the intent from the queue, so each started screen is
        // built once.
        return Robolectric.buildActivity(c, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    static ListView tab(HlthRecordsListActivity a, int i) {
        return ((RecordListFragment) a.pagerAdapter.getItem(i)).getListView();
    }

    /** A list's rows (footer included) as the user reads them, one line each. */
    static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        // The adapter check runs on every pass, so a list with no adapter yet reads as "". Each
        // row is built fresh with getView, so rows that are off screen are read as well.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
            sb.append(texts(lv.getAdapter().getView(i, null, lv))).append('\n');
        return sb.toString();
    }

    static void tapRow(ListView lv, int i) {
        // The position and the id are both i.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
    }

    /** The texts under v, in order, each with a space after it. */
    static String texts(View v) {
        // Recursion stops at a TextView, buttons included. A group holding TextViews "A" and "B"
        // gives "A B ". Views that are neither add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        AppHost.runUntil(done);
    }

    static void idle() {
        // Runs the tasks already queued on the main looper, but does not wait for background
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
