package com.lorrazo.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the project's plain (non-list) support fragments.
 */
public class BaseFragment extends Fragment {
}
