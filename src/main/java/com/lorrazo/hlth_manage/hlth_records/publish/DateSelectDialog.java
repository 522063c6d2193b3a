/*
 * Shows a date picker in a dialog. When OK is tapped, it hands the picked year, month and day to a
 * DateSelectListener and then closes; Cancel just closes. The views exist only after onCreate sets
 * the layout, so binding the views, applying the optional lower bound and attaching the click
 * handlers all happen there, in that order.
 */
package com.lorrazo.hlth_manage.hlth_records.publish;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.lorrazo.hlth_manage.R;

public class DateSelectDialog extends AlertDialog {

    private DatePicker datePicker;
    private Button okButton;
    private Button cancelButton;
    private DateSelectListener listener;

    private long minDate = 0L;
    private long maxDate = 0L;

    public interface DateSelectListener {
        /**
         * The month arrives 1-based here, with January as 1.
         */
        void onDateSet(int year, int month, int dayOfMonth);
    }

    public DateSelectDialog(Context context) {
        super(context, R.style.TimePickTransparentDialog);
    }

    public void setListener(DateSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before bindViews, because findViewById finds views from this layout only
        // after it is set.
        setContentView(R.layout.dialog_date);

        bindViews();
        applyMinDate();
        bindListeners();
    }

    private void applyMinDate(){
        // Zero means no lower bound, which leaves the picker's default range. Otherwise the bound
        // is moved back 1000 ms, to one second before minDate.
        if(minDate!=0){
            datePicker.setMinDate(minDate-1000);
        }
    }

    private void bindViews() {
        datePicker = (DatePicker) findViewById(R.id.datepicker);
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
    }

    private void bindListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // DatePicker.getMonth is 0-based, so March (2) is reported as 3.
                    listener.onDateSet(
                            datePicker.getYear(),
                            datePicker.getMonth() + 1,
                            datePicker.getDayOfMonth()
                    );
                }
                // The dialog is dismissed even when no listener is set, so OK always closes it.
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
