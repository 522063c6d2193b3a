/*
 * Shows the screen built from the act_settings_detail layout, with no other behaviour.
 */
package com.lorrazo.hlth_account;

import com.lorrazo.ba.ctact.CvActivity;

public class SettingsDetailActivity extends CvActivity {
    @Override
    protected void doOnCreate() {
        doCreateWithLayout("act_settings_detail");
    }
}
