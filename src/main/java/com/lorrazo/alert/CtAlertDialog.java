package com.lorrazo.alert;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's alert dialog: a light device-default dialog theme.
 */
public class CtAlertDialog extends AlertDialog {

    public static final int THEME = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;

    public CtAlertDialog(Context context) {
        super(context, THEME);
    }

    public CtAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** Builds alert dialogs with the app's dialog theme. */
    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context, THEME);
        }

        public Builder(Context context, int themeResId) {
            super(context, themeResId);
        }
    }
}
