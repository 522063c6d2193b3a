package com.lorrazo.fragment.list;

import com.lorrazo.fragment.pglist.PgListAdapter;

/**
 * The paged list adapter under the name the list package uses.
 */
public class ListItemAdapter extends PgListAdapter {
}
