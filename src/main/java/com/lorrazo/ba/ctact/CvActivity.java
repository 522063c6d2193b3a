package com.lorrazo.ba.ctact;

import android.os.Bundle;

/**
 * CtActivity whose subclasses build the screen in doOnCreate, e.g. with doCreateWithLayout.
 */
public class CvActivity extends CtActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreate();
    }

    /** Creation hook, run after the "layout" extra (if any) has been applied. */
    protected void doOnCreate() {
    }
}
