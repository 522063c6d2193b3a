package com.lorrazo.fragment.list;

import com.lorrazo.fragment.pglist.PgListAdapter;

/**
 * Row adapter of list.CtListFragment: the item layout bound to each row's map, as PgListAdapter
 * does. Subclasses decorate the rows in getView after super.getView.
 */
public class CtListAdapter extends PgListAdapter {
}
