/*
 * Dialog with a date picker and a 24-hour time picker that reports the chosen date and time
 * through a listener when OK is pressed. onCreate inflates the layout, finds the views, applies an
 * optional minimum date, and then attaches the button listeners. This order matters because the
 * later steps use the views that bindViews finds. Both buttons dismiss the dialog, but only OK
 * calls the listener.
 */
package com.lorrazo.hlth_manage.hlth_appoint;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.lorrazo.hlth_manage.R;

public class DateTimePickDialog extends AlertDialog {

    private DatePicker datePicker;
    private TimePicker timePicker;
    private Button okButton;
    private Button cancelButton;
    private OnDateTimeSetListener listener;

    //限制选择的时间 毫秒的时间戳
    private long minTime = 0;
    /**
     * A value of zero means no limit; setMinDateLimit only checks minTime.
     */
    private long maxTime = 0;

    public DateTimePickDialog(Context context) {
        super(context, R.style.TimePickTransparentDialog);
    }

    /**
     * Must be set before the user presses OK; with no listener, OK only dismisses the dialog.
     */
    public void setListener(OnDateTimeSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_time);
        bindViews();
        setMinDateLimit();
        bindListeners();
    }

    private void setMinDateLimit() {
        if (minTime != 0) {
            // Sets the picker's lower bound one second before minTime.
            datePicker.setMinDate(minTime - 1000);
        }
    }

    private void bindViews() {
        datePicker = (DatePicker) findViewById(R.id.datepicker);
        timePicker = (TimePicker) findViewById(R.id.timepicker);
        timePicker.setIs24HourView(true);
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
    }

    private void bindListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DateTimePickDialog.this.listener != null) {
                    // DatePicker months are 0-based, so adding 1 reports 1 to 12; for example,
                    // March has getMonth 2 and is passed as 3. The hour is 0 to 23 because the
                    // picker uses the 24-hour view.
                    DateTimePickDialog.this.listener.onDateTimeSet(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(), timePicker.getCurrentHour(),timePicker.getCurrentMinute());
                }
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

    /**
     * Receives a 1-based month, an hour from 0 to 23 and a minute from 0 to 59.
     */
    public interface OnDateTimeSetListener {
        public void onDateTimeSet(int year, int month, int day, int hour, int minute);
    }
}
