package com.lorrazo.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that hold support fragments. Fragments declared in the layout are found by
 * the id of their view.
 */
public class CtFragmentActivity extends FragmentActivity {

    /**
     * The fragment whose view has this id (a layout's &lt;fragment android:id&gt;), or null.
     */
    public Fragment findFragment(int viewId) {
        return getSupportFragmentManager().findFragmentById(viewId);
    }
}
