package com.lorrazo.fragment;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab screen whose tabs are whole activities. The layout holds a frame with id "tabcontent" and a
 * tab bar found by its tag (tabHostTag); inside the bar each tab button is found by the tag given
 * to addTab. A tab's activity runs in this group's LocalActivityManager and its window's decor
 * view is shown in "tabcontent".
 */
public class CtTabActivity extends ActivityGroup {
    /**
     * Tag of the view that holds the tab buttons.
     */
    public String tabHostTag = "cttabhost";
    /**
     * Tab button tag → activity class, in tab order.
     */
    public Map<String, Class<?>> tabClasses = new LinkedHashMap<String, Class<?>>();

    protected List<String> tabTags = new ArrayList<String>();
    protected List<View> tabButtons = new ArrayList<View>();
    protected ViewGroup tabContent;
    protected int currentTab = -1;

    public void addTab(String tag, Class<?> activityClass) {
        tabClasses.put(tag, activityClass);
    }

    /**
     * Binds the tab buttons to the tabs added so far and shows the first tab; call it after the
     * last addTab.
     */
    public void initTabs() {
        View host = getWindow().getDecorView().findViewWithTag(tabHostTag);
        tabContent = findTabContent();
        tabTags = new ArrayList<String>(tabClasses.keySet());
        tabButtons.clear();
        for (int i = 0; i < tabTags.size(); i++) {
            View btn = host.findViewWithTag(tabTags.get(i));
            final int index = i;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(index);
                }
            });
            tabButtons.add(btn);
        }
        currentTab = -1;
        showTab(0);
    }

    /**
     * Starts (or brings back) the activity of tab index and shows its window in "tabcontent".
     */
    protected void showTab(int index) {
        if (index == currentTab)
            return;
        String tag = tabTags.get(index);
        Intent intent = new Intent(this, tabClasses.get(tag));
        Window window = getLocalActivityManager().startActivity(tag, intent);
        View decor = window.getDecorView();
        tabContent.removeAllViews();
        tabContent.addView(decor, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < tabButtons.size(); i++)
            tabButtons.get(i).setSelected(i == index);
        currentTab = index;
    }

    protected ViewGroup findTabContent() {
        return (ViewGroup) findViewById(getResources().getIdentifier("tabcontent", "id", getPackageName()));
    }
}
