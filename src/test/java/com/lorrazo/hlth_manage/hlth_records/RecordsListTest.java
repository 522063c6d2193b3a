/*
 * Robolectric tests of the records list screen itself: the member header, the tab titles and rows,
 * pull-to-refresh and load-more paging, and switching members through the picker. Each test opens
 * the list with Screens.openList against the backend that Screens starts, and reads screens back
 * as text. pickMember serves two callers, the list and the new-record form. pullUp fakes the
 * gesture that asks the refresh layout for the next page.
 */
package com.lorrazo.hlth_manage.hlth_records;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.ct.UserApp;
import com.lorrazo.hlth_manage.R;
import com.lorrazo.hlth_manage.hlth_records.publish.AddCustHlthRecordActivity;
import com.lorrazo.hlth_manage.hlth_records.publish.SwitchUserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URL;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordsListTest extends Screens {

    /**
     * The header is the parent of the portrait view, read as all its texts in order.
     */
    static String header(Activity list) {
        return texts((View) list.findViewById(R.id.userPatrat).getParent());
    }

    /** Header, one tab per record type, pull to refresh and load more. */
    @Test
    public void listShowsTheMembersRecordsByTab() throws Exception {
        HlthRecordsListActivity list = openList().get();
        assertEquals("张伟 男 40岁 切换成员 ", header(list));
        assertEquals("全部 自查档案 红外读图 自建档案 ", texts(list.tabLayout));
        // The double space in each row comes from an empty TextView between the date and the
        // number, since texts adds a space after every TextView, even an empty one.
        String c1 = "自查 体质自查 2024-03-25  ZC202403250003 \n", c2 = "红外 红外读图报告 2024-03-20  HW202403200001 \n",
                c3 = "自建 体检报告 2024-03-22  ZJ202403220002 \n";
        // Tab 0 shows every type, newest date first: 03-25, 03-22, 03-20.
        assertEquals(c1 + c3 + c2, rows(tab(list, 0)));
        // Tabs 1 to 3 each hold the one record of their type.
        assertEquals(c1 + c2 + c3, rows(tab(list, 1)) + rows(tab(list, 2)) + rows(tab(list, 3)));

        // Each request makes a record on the backend; the response itself is discarded.
        for (int i = 0; i < 10; i++)
            new URL(UserApp.getServerUrl() + "ct/utf8cv.nx?cvId=114080&ctAction=NewAndSave&main.%E6%82%A3%E8%80%85%E7%BC%96%E5%8F%B7=2001")
                    .openStream().close(); // ten more self-built records of 张伟
        list.tabLayout.getTabAt(3).select();
        // The fragment behind tab 3, whose list and refresh layout the paging steps drive.
        RecordListFragment f = (RecordListFragment) list.pagerAdapter.getItem(3);
        ListView lv = f.getListView();
        // the pull down ends in the layout's refresh listener (its spinner animation never ends here)
        Field l = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The field name must match the support library's private field; if it does not,
        // getDeclaredField throws NoSuchFieldException.
        l.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) l.get(f.refreshLayout)).onRefresh();
        // There are now eleven self-built records, and only 10 rows show, so the first page stops
        // short of them all.
        until(() -> lv.getCount() == 10);
        assertEquals(10, lv.getCount());
        // Selecting the last row puts the list at its end, where an upward pull asks for more.
        lv.setSelection(9);
        idle();
        pullUp(f.refreshLayout);
        until(() -> lv.getCount() == 12);
        // The second page brings the remaining record, the original one, then the no-more row; 12
        // counts that row too.
        assertTrue(rows(lv).endsWith(c3 + "没有更多内容 \n"));
    }

    /** A finger pulling the list up. */
    static void pullUp(View v) {
        // All three events share one down time. The finger goes down at y=500 and moves and lifts
        // at y=100, a 400-pixel drag upward.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /** Opens the member picker from caller (request 1001) and hands row back as the user's pick. */
    static void pickMember(Activity caller, int row, String shown) throws Exception {
        // The caller's button carries the picker link with request code 1001.
        caller.getWindow().getDecorView().findViewWithTag(
                "act://com.lorrazo.hlth_manage.hlth_records.publish.SwitchUserActivity/?requestCode=1001").performClick();
        // Peeking keeps the intent queued, so next() below can still build the picker from it.
        assertEquals(1001, shadowOf(caller).peekNextStartedActivityForResult().requestCode);
        SwitchUserActivity p = next(caller, SwitchUserActivity.class);
        ListView lv = p.findViewById(R.id.lv_user);
        until(() -> lv.getCount() > 0);
        // The picker's title, then one line per member.
        assertEquals(shown, text(p, R.id.middle_title) + "\n" + rows(lv));
        // Clicking the row's view sets the picker's result.
        lv.getAdapter().getView(row, null, lv).performClick();
        // Robolectric does not deliver results itself. receiveResult passes the picker's code and
        // intent to the caller's onActivityResult, matched by the intent that started it.
        shadowOf(caller).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    /** The member picked comes back; the list, then the new-record form, show that member. */
    @Test
    public void switchMemberForListAndForm() throws Exception {
        // The controller is kept so the test can pause and resume the list around the picker.
        ActivityController<HlthRecordsListActivity> ctl = openList();
        HlthRecordsListActivity list = ctl.get();
        String shown = "切换\n张伟 男 40岁 \n李芳 女 38岁 \n张小明 男 13岁 \n";
        // The list pauses while the picker is in front and resumes after the result, which is the
        // order Android uses on return.
        ctl.pause();
        pickMember(list, 1, shown);
        ctl.resume();
        // Self-check tab 1 ends as the empty row once the picked member's records have loaded.
        until(() -> rows(tab(list, 1)).startsWith("没有"));
        assertEquals("李芳 女 38岁 切换成员 ", header(list));
        assertEquals("自建 病历 2024-03-26  ZJ202403260004 \n", rows(tab(list, 0)));
        assertEquals("没有相关内容 \n", rows(tab(list, 1)));

        // The form opens with the logged-in member, so a pick on the list does not carry over to
        // it.
        AddCustHlthRecordActivity form = tap(list, ADD, AddCustHlthRecordActivity.class);
        assertEquals("张伟", text(form, R.id.tv_username));
        // Row 2 is the third member in the picker.
        pickMember(form, 2, shown);
        assertEquals("张小明", text(form, R.id.tv_username));
    }
}
