package com.lorrazo.fragment.adapter;

import com.lorrazo.fragment.pglist.PgListAdapter;

/**
 * Base of the app's row adapters: the item layout bound to each row's map, as PgListAdapter does.
 * It fits both SwipeRefreshPgListFragment.listAdapter and list.CtListFragment.listAdapter.
 */
public class CtListAdapter extends PgListAdapter {
}
