/*
 * Turns a list of type maps into pager tabs. Each page is a HomeListFragment created for the map's
 * ID and titled with its NAME.
 */
package com.lorrazo.health.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorrazo.ba.ct.StringCodec;

import java.util.List;
import java.util.Map;

public class HomePagerAdapter extends FragmentStatePagerAdapter {

    private List<Map<String, Object>> items;
    public HomePagerAdapter(FragmentManager fm, List<Map<String, Object>> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        return HomeListFragment
                .newInstance(StringCodec.toStr(items.get(position).get("ID")));
    }

    @Override
    public int getCount() {
        // A null list yields a count of zero, so the pager asks for no pages or titles.
        return items == null ? 0 : items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return StringCodec.toStr(items.get(position).get("NAME"));
    }

}
