package com.lorrazo.hlth_account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.health.main.AppHost;
import com.lorrazo.health.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the account tests do on the screens, as the user does it. */
class Ui {
    static void tap(Activity a, String tag) {
        a.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types name and password and taps login. */
    static void login(Activity a, String name, String password) {
        type(a, R.id.account_name, name);
        type(a, R.id.account_password, password);
        tap(a, "cmd://doLogin/");
    }

    /** The user's name as the screen shows it. */
    static String name(Activity a) {
        return ((TextView) a.getWindow().getDecorView().findViewWithTag("${REALNAME}")).getText().toString();
    }

    /** The next screen the app started. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Builds the next screen started, which must be c. */
    static <T extends Activity> T open(Class<T> c) throws Exception {
        AppHost.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent it = started();
        assertEquals(c.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(c, it).setup().get();
    }

    /** Finished screen s hands its result back. */
    static void back(Activity s, Activity to) {
        shadowOf(to).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    }

    /** Waits for the toast s (then forgets it). */
    static void toast(String s) throws Exception {
        AppHost.runUntil(() -> s.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(s, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    /** Waits for the alert titled title. */
    static ShadowAlertDialog alert(String title) throws Exception {
        AppHost.runUntil(() -> title.equals(titleOf(ShadowAlertDialog.getLatestAlertDialog())));
        assertEquals(title, titleOf(ShadowAlertDialog.getLatestAlertDialog()));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Waits for the member popup and returns its list. */
    static ListView popup() throws Exception {
        AppHost.runUntil(() -> popupWindow() != null && popupWindow().isShowing());
        return popupWindow().getContentView().findViewById(R.id.listview);
    }

    static PopupWindow popupWindow() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The names in the member popup, as the user reads them. */
    static String rows(ListView l) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            sb.append(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.tv_name)).getText()).append(' ');
        return sb.toString().trim();
    }

    static void pick(ListView l, int i) {
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
    }

    private static String titleOf(AlertDialog d) {
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : String.valueOf(shadowOf(d).getTitle());
    }

    /** The last six-digit SMS code in text. */
    static String code(String text) {
        Matcher m = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)").matcher(text);
        String c = null;
        while (m.find()) c = m.group();
        return c;
    }

    /** The phone's SMS inbox: what the backend's SMS stand-in prints from now on. */
    static ByteArrayOutputStream sms() {
        final PrintStream out = System.out;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) { out.write(b); log.write(b); }
        }, true));
        return log;
    }

    /** The tab screen with tab t shown. */
    static Activity tab(MainActivity main, String t) {
        main.getWindow().getDecorView().findViewWithTag("cttabhost").findViewWithTag(t).performClick();
        return main.getLocalActivityManager().getActivity(t);
    }

    /** What the backend serves at path (below the server URL). */
    static byte[] served(String path) throws Exception {
        try (InputStream in = new URL(UserApp.getServerUrl() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A picture the test made, written as JPEG to path. */
    static Bitmap picture(int color, String path) throws Exception {
        Bitmap b = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return b;
    }
}
