/*
 * Checks that NestedScrollingXListView inside a NestedScrollView reacts to drags. Pulling down
 * past the top opens the header and fires onRefresh, and pulling up fires onLoadMore.
 */
package com.lorrazo.hlth_common.ui.view;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrazo.app_common.ui.Screen;
import com.lorrazo.common.ui.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NestedScrollingXListViewTest {
    /**
     * Collects the text of visible TextViews depth first, each followed by a space. A view that is
     * not VISIBLE adds nothing, and neither do its children, so the footer's label alone gives
     * "上拉加载更多 ".
     */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        String s = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    @Test
    public void pullsShowTheHeaderAndFireRefreshAndLoadMore() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().visible().get();
        NestedScrollView parent = new NestedScrollView(act);
        NestedScrollingXListView list = new NestedScrollingXListView(act);
        list.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));
        list.setPullLoadEnable(true);
        List<String> fired = new ArrayList<>();
        list.setXListViewListener(new XListView.IXListViewListener() {
            public void onRefresh() { fired.add("refresh"); }
            public void onLoadMore() { fired.add("more"); }
        });
        parent.addView(list);
        act.setContentView(parent);
        // Idling the main looper lets layout and posted work finish before the header and footer
        // are measured.
        shadowOf(Looper.getMainLooper()).idle();
        View header = list.getChildAt(0), footer = list.getChildAt(list.getChildCount() - 1);
        // The header starts collapsed, at zero height.
        assertEquals(0, header.getHeight());
        assertEquals("上拉加载更多 ", texts(footer));
        // the list is as tall as its rows (fullHeight): a drag on it only overscrolls, and its
        // nested-scroll reports pull the header down, or the footer up
        Screen.drag(parent, 100, 200);
        // The frames let the pull animation settle. One downward drag fires onRefresh exactly once
        // and leaves the header open, showing its loading text.
        Screen.frames(parent, 500);
        assertEquals(Arrays.asList("refresh"), fired);
        assertTrue(header.getHeight() > 0);
        assertEquals("正在加载... ", texts(header));
        // stopRefresh, followed by frames, collapses the header back to zero height.
        list.stopRefresh();
        Screen.frames(parent, 500);
        assertEquals(0, header.getHeight());
        // An upward drag from 150 to 50 fires onLoadMore, and the footer switches to its loading
        // text.
        Screen.drag(parent, 150, 50);
        assertEquals(Arrays.asList("refresh", "more"), fired);
        assertEquals("正在加载... ", texts(footer));
    }
}
