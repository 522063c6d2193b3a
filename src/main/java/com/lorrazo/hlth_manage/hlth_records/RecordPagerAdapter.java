/*
 * Serves the fragment list built by HlthRecordsListActivity to the ViewPager. getItem returns the
 * prebuilt instance at each position, getCount treats a null list as zero pages, and getPageTitle
 * reads the titleTag argument set by newInstance, which setupWithViewPager uses for the tab
 * labels.
 */
package com.lorrazo.hlth_manage.hlth_records;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class RecordPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<RecordListFragment> fragments;
    public RecordPagerAdapter(FragmentManager fm,ArrayList<RecordListFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return (fragments == null) ? 0 : fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).getArguments().getString("titleTag", "");
    }
}
