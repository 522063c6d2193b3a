package com.lorrazo.fragment.list;

/**
 * The list helper under its second name; list.CtListFragment uses it like CtListHelper.
 */
public class ListDataHelper extends CtListHelper {
}
