/*
 * Reaches the user's info screen the way a user would: it logs in against a backend server started
 * by AppHost, then opens the main activity's fourth tab and its info entry. It then types ID
 * numbers into the edit field and reads the sex and age fields the screen fills from them. It also
 * compares the age from ValidationUtils' 15-digit parser with the age worked out for the 18-digit
 * number.
 */
package com.lorrazo.app_common.util;

import android.app.Activity;
import android.widget.TextView;

import com.lorrazo.health.main.AppHost;
import com.lorrazo.health.main.MainActivity;
import com.lorrazo.hlth_account.MyInfoActivity;
import com.lorrazo.hlth_account.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ValidationUtilsTest {
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** My info fills sex and age from a typed ID number: a lower-case x checksum, a birth month still to come this year. */
    @Test
    public void myInfoReadsSexAndAgeFromTheIdNumber() throws Exception {
        AppHost.allowEmbeddedActivities();
        BackendServer backend = AppHost.startBackend();
        AppHost.login("zhangwei", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getWindow().getDecorView().findViewWithTag("lv_tab4").performClick();
        Activity mine = main.getLocalActivityManager().getActivity("lv_tab4");
        mine.getWindow().getDecorView().findViewWithTag("cmd://event/").performClick();
        // The info screen is built from the intent that the tab's activity started, so it gets the
        // same extras a real start would pass.
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class, shadowOf(mine).getNextStartedActivity()).setup().get();
        // The test waits for the profile loaded from the backend to show its age. Only then is
        // edit mode turned on, so the loaded values cannot overwrite the typed ones.
        AppHost.runUntil(() -> text(info, R.id.et_age).equals("40"));
        info.findViewById(R.id.ll_modify).performClick();
        TextView id = info.findViewById(R.id.et_idnumber);
        id.setText("110101199012150A8x");
        assertEquals("男 40", text(info, R.id.et_sex) + " " + text(info, R.id.et_age));
        id.setText("11010119901215038x");
        Calendar now = Calendar.getInstance();
        // The birth month is December 1990. Calendar.MONTH counts from 0, so any month before
        // DECEMBER means this year's birthday is still to come and one year is taken off. For
        // example, in June of year Y the age is Y − 1990 − 1.
        int age = now.get(Calendar.YEAR) - 1990 - (now.get(Calendar.MONTH) < Calendar.DECEMBER ? 1 : 0);
        assertEquals("女 " + age, text(info, R.id.et_sex) + " " + text(info, R.id.et_age));
        // a 15-digit number of the same birthday gives the same age
        assertEquals(age, ValidationUtils.parseIdCard15("110101901215038").get("age"));
        backend.stop();
    }
}
