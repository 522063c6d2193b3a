package com.lorrazo.fragment.list;

import com.lorrazo.fragment.pglist.PgListDataLoader;

/**
 * The paged list loader under the name the list package uses.
 */
public class ListDataHolder extends PgListDataLoader {
}
