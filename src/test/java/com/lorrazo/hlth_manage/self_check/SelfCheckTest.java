/*
 * Robolectric tests of the health self-check flow, run against a local backend that logIn starts
 * and logs into before each test and that stopBackend stops after it. Each test builds activities
 * with Robolectric. Because loads are asynchronous, each test uses AppHost.runUntil or idles the
 * main looper before it reads views, toasts or dialogs. The answer and result helpers chain the
 * option questionnaire into its result screen by taking the intent the previous activity started.
 * loadErrorsAreShown stops the backend first, so every request it makes fails.
 */
package com.lorrazo.hlth_manage.self_check;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorrazo.health.main.AppHost;
import com.lorrazo.health.main.MainActivity;
import com.lorrazo.hlth_manage.R;
import com.lorrazo.hlth_manage.hlth_records.HlthRecordsListActivity;
import com.lorrazo.hlth_manage.hlth_records.RecordListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelfCheckTest {
    /**
     * Set again for each test in logIn, so stopBackend and loadErrorsAreShown always stop the
     * server of the current test.
     */
    private BackendServer backend;

    @Before
    public void logIn() throws Exception {
        AppHost.allowEmbeddedActivities();
        backend = AppHost.startBackend();
        // The login has to come after startBackend, because it is sent to the server that call
        // just started.
        AppHost.login("zhangwei", "123456");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * findViewById gives null for an id the view lacks, so a missing view fails the test with a
     * NullPointerException.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static void tap(Activity a, String tag) {
        a.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    /** Loads the option questionnaire and picks the rows given, one question after the other. */
    private static SelfCheckActivity answer(Intent it, int... rows) throws Exception {
        SelfCheckActivity sc = Robolectric.buildActivity(SelfCheckActivity.class, it).setup().get();
        // The questions come from the backend, so the question view is absent until the load
        // returns.
        AppHost.runUntil(() -> sc.findViewById(R.id.tv_question) != null);
        assertEquals("您容易疲乏吗？", text(sc, R.id.tv_question));
        // Pressing 下一题 before choosing an option must not advance; the toast names the current
        // question instead.
        sc.findViewById(R.id.btn_next).performClick();
        assertEquals("请选择您容易疲乏吗？", ShadowToast.getTextOfLatestToast());
        // Each row is the option's position in the current question, so rows 0, 2, 1, 0 pick the
        // 1st, 3rd, 2nd and 1st options of items 601 to 604, which the expected JSON shows as
        // option ids 6011, 6023, 6032 and 6041.
        for (int row : rows) {
            ((ListView) sc.findViewById(R.id.lv_question_option)).performItemClick(null, row, row);
            sc.findViewById(R.id.btn_next).performClick();
            // Idling runs the posted work, so the next question is on screen before the next click
            // and the last click has already started the result activity.
            shadowOf(sc.getMainLooper()).idle();
        }
        return sc;
    }

    private static SelfCheckResultActivity result(Activity from) throws Exception {
        // The intent is the one the questionnaire started, carrying the answers in the JSONSTR
        // extra; the result text stays empty until the backend's verdict arrives.
        Intent it = shadowOf(from).getNextStartedActivity();
        SelfCheckResultActivity r = Robolectric.buildActivity(SelfCheckResultActivity.class, it).setup().get();
        AppHost.runUntil(() -> text(r, R.id.result).length() > 0);
        return r;
    }

    @Test
    public void optionQuestionnaireFromHomeGate() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home tab is an embedded activity held by MainActivity's LocalActivityManager under
        // the id "lv_tab1", so its views are reached through that manager.
        main.getLocalActivityManager().getActivity("lv_tab1").findViewById(cn.netted.health.R.id.selfcheck).performClick();
        SelfCheckActivity sc = answer(shadowOf(main).getNextStartedActivity(), 0, 2, 1, 0);
        Intent it = shadowOf(sc).getNextStartedActivity();
        assertEquals(SelfCheckResultActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("{\"list\":[{\"自查项ID\":\"601\",\"选项ID\":\"6011\"},{\"自查项ID\":\"602\",\"选项ID\":\"6023\"},"
                + "{\"自查项ID\":\"603\",\"选项ID\":\"6032\"},{\"自查项ID\":\"604\",\"选项ID\":\"6041\"}]}", it.getStringExtra("JSONSTR"));
        // Once the result screen is started, the questionnaire finishes itself.
        assertTrue(sc.isFinishing());
    }

    @Test
    public void fivePointQuestionnaireFromMine() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getWindow().getDecorView().findViewWithTag("lv_tab4").performClick();
        tap(main.getLocalActivityManager().getActivity("lv_tab4"), "act://com.lorrazo.hlth_manage.self_check.SelfInspectActivity/?checkLogin=1");
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(SelfInspectActivity.class.getName(), it.getComponent().getClassName());
        SelfInspectActivity si = Robolectric.buildActivity(SelfInspectActivity.class, it).setup().get();
        AppHost.runUntil(() -> text(si, R.id.tv_count).length() > 0);
        assertEquals("1/10题 您精力充沛吗？", text(si, R.id.tv_count) + " " + text(si, R.id.tv_question));
        // On the first question the previous-question command is refused with a toast.
        tap(si, "cmd://last_question/");
        assertEquals("当前是第一题！", ShadowToast.getTextOfLatestToast());
        tap(si, "cmd://next_question/");
        assertEquals("请选择答案", ShadowToast.getTextOfLatestToast());
        ((RadioButton) si.findViewById(R.id.rb_02)).setChecked(true);
        tap(si, "cmd://next_question/");
        assertEquals("2/10题 您容易气短（呼吸短促，接不上气）吗？", text(si, R.id.tv_count) + " " + text(si, R.id.tv_question));
        // A -1 id means no button is checked, so a new question starts unanswered.
        assertEquals(-1, ((android.widget.RadioGroup) si.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        tap(si, "cmd://last_question/");
        assertEquals("1/10题 您精力充沛吗？", text(si, R.id.tv_count) + " " + text(si, R.id.tv_question));
        // Going back shows the answer that was already given, not a cleared group.
        assertTrue(((RadioButton) si.findViewById(R.id.rb_02)).isChecked());
        tap(si, "cmd://next_question/");
        tap(si, "cmd://return/");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示 您正在健康自查，确定要退出当前界面？", shadowOf(ask).getTitle() + " " + shadowOf(ask).getMessage());
        // The negative button cancels the exit, so the questionnaire stays open at question 2.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(si.isFinishing());
        // Questions 2 to 10 get the first button, except question 5, which gets the fifth; the
        // click after question 10 ends the questionnaire.
        for (int i = 2; i <= 10; i++) {
            ((RadioButton) si.findViewById(i == 5 ? R.id.rb_05 : R.id.rb_01)).setChecked(true);
            tap(si, "cmd://next_question/");
        }
        assertTrue(si.isFinishing());
        // 705 (阴虚质) answered 5 outscores 701 (平和质) answered 2: the backend got the answers
        assertEquals("阴虚质", text(result(si), R.id.result));
    }

    @Test
    public void resultIsShownAndKeptAsSelfCheckRecord() throws Exception {
        // A null intent starts the questionnaire with no extras. The same answers as the home-gate
        // test then give 阳虚质.
        SelfCheckResultActivity r = result(answer(null, 0, 2, 1, 0));
        assertEquals("阳虚质 调养", text(r, R.id.result) + " " + text(r, R.id.content_title));
        assertTrue(text(r, R.id.content).startsWith("阳气不足，畏寒怕冷，手足不温。"));
        HlthRecordsListActivity list = Robolectric.buildActivity(HlthRecordsListActivity.class).setup().get();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The records list holds one fragment per record type; the one whose "type" argument is
        // "1" lists self-check records.
        Fragment selfChecks = list.getSupportFragmentManager().getFragments().stream()
                .filter(f -> "1".equals(f.getArguments().getString("type"))).findFirst().get();
        ListView lv = ((RecordListFragment) selfChecks).getListView();
        // The list fills asynchronously, so the test waits until exactly two rows are loaded
        // before it reads the first one.
        AppHost.runUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        View row = lv.getAdapter().getView(0, null, lv); // newest first
        assertEquals("自查 体质自查", text(row, R.id.tv_type) + " " + ((TextView) row.findViewWithTag("${档案名称}")).getText());
        // Row text comes from the template in the tag. The record code is ZC followed by the check
        // date with its dashes removed, so a date of yyyy-MM-dd gives a code that begins
        // ZCyyyyMMdd.
        assertTrue(((TextView) row.findViewWithTag("${检查日期}  ${档案编码}")).getText().toString()
                .startsWith(today + "  ZC" + today.replace("-", "")));
    }

    @Test
    public void loadErrorsAreShown() throws Exception {
        // With the server stopped, every load fails and the connection error becomes the shown
        // message; stopBackend stops it again after the test.
        backend.stop();
        SelfCheckActivity sc = Robolectric.buildActivity(SelfCheckActivity.class).setup().get();
        // The questionnaire reports the failed load in an alert titled 错误.
        AppHost.runUntil(() -> "错误".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("Connection refused", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Intent it = new Intent(sc, SelfCheckResultActivity.class).putExtra("JSONSTR", "{\"list\":[]}");
        Robolectric.buildActivity(SelfCheckResultActivity.class, it).setup();
        // The result screen reports the same failure as a toast rather than a dialog.
        AppHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
        // with no five-point questions loaded, an answer and 下一题 change nothing
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        SelfInspectActivity si = Robolectric.buildActivity(SelfInspectActivity.class).setup().get();
        AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        ((RadioButton) si.findViewById(R.id.rb_01)).setChecked(true);
        tap(si, "cmd://next_question/");
        // With no questions loaded, the counter stays empty after the answer and the next-question
        // tap.
        assertEquals("", text(si, R.id.tv_count));
    }
}
