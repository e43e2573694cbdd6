/*
 * Chains the platform DatePickerDialog and TimePickerDialog: picking a date opens the time dialog,
 * and setting the time reports the result as three zero-padded strings. Both dialogs start at the
 * current moment, read once when show is called. Cancelling either dialog reports nothing. The
 * listener is read only at the end, so it may be set after show.
 */
package com.eltario.picker.wheel.widget.dialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * 日期+时间选择：先选日期再选时间，选完回调 yyyyMMdd、时、分
 */
public class WheelDatePickerDialog {
    private final Context context;
    private OnDateSelectedListener onDateSelectedListener;

    public interface OnDateSelectedListener {
        /**
         * date is yyyyMMdd, hour is 00-23 and minute is 00-59.
         */
        void onDateSelected(String date, String hour, String minute);
    }

    public WheelDatePickerDialog(Context context) {
        this.context = context;
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.onDateSelectedListener = listener;
    }

    public void show() {
        final Calendar now = Calendar.getInstance();
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int month, final int dayOfMonth) {
                // The last argument, true, puts the time dialog in 24-hour mode, which matches the
                // 00-23 hour range the listener receives.
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        if (onDateSelectedListener != null) {
                            // Calendar months start at 0, hence month + 1, e.g. month index 2 and
                            // day 5 give MM 03 and dd 05. Locale.US keeps the digits ASCII
                            // whatever the device locale is.
                            onDateSelectedListener.onDateSelected(
                                    String.format(Locale.US, "%04d%02d%02d", year, month + 1, dayOfMonth),
                                    String.format(Locale.US, "%02d", hourOfDay),
                                    String.format(Locale.US, "%02d", minute));
                        }
                    }
                }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
    }
}
