package com.lorrazo.fragment;

import android.support.v4.app.ListFragment;

/**
 * Base of the project's list fragments (support ListFragment). Subclasses such as
 * SwipeRefreshPgListFragment supply the layout, the loader and the adapter.
 */
public class CtListFragment extends ListFragment {
}
