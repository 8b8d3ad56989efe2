// Stand-in for Android-PickerView's TimePickerView.Builder (obfuscated name a_2), which no
// registry serves, over Android's DatePickerDialog and TimePickerDialog: a(Type) the fields,
// c(title), a(Date) the start value, a(startYear, endYear) the year range, a() build, d() show.
// The look setters (texts, colours, sizes, labels, cyclic) are taken and not applied.
package com.bigkoo.pickerview.b_2;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class a_2 {
    private final Context context;
    private final b_3 listener;
    private c_2 type = c_2.YEAR_MONTH_DAY_HOUR_MIN;
    private String title;
    private Date date;
    private int startYear;
    private int endYear;

    public a_2(Context context, b_3 listener) {
        this.context = context;
        this.listener = listener;
    }

    public a_2 a(c_2 type) { this.type = type; return this; }
    public a_2 c(String title) { this.title = title; return this; }
    public a_2 a(Date date) { this.date = date; return this; }
    public a_2 a(int startYear, int endYear) { this.startYear = startYear; this.endYear = endYear; return this; }
    public a_2 a(String submitText) { return this; }
    public a_2 b(String cancelText) { return this; }
    public a_2 b(boolean cancelable) { return this; }
    public a_2 a(boolean cyclic) { return this; }
    public a_2 f(int contentSize) { return this; }
    public a_2 a(int color) { return this; }
    public a_2 b(int color) { return this; }
    public a_2 c(int color) { return this; }
    public a_2 d(int color) { return this; }
    public a_2 e(int color) { return this; }
    public a_2 a(String y, String mo, String d, String h, String mi, String s) { return this; }
    public a_2 a() { return this; }

    /** Shows the picker; a confirmed value reaches the listener. */
    public void d() {
        final Calendar cal = Calendar.getInstance();
        if (date != null) {
            cal.setTime(date);
        }
        // For HOURS_MINS only a time dialog opens, for YEAR_MONTH_DAY only a date dialog, and for
        // any other type a date dialog and then a time dialog, so the listener is called only
        // after both are confirmed; the library's picker instead shows all of the type's wheels
        // together in one view.
        if (type == c_2.HOURS_MINS) {
            showTime(cal);
            return;
        }
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                cal.set(year, month, day);
                if (type == c_2.YEAR_MONTH_DAY) {
                    listener.a(cal.getTime(), view);
                } else {
                    showTime(cal);
                }
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        if (startYear > 0 && endYear >= startYear) {
            Calendar min = Calendar.getInstance();
            min.set(startYear, Calendar.JANUARY, 1, 0, 0, 0);
            Calendar max = Calendar.getInstance();
            max.set(endYear, Calendar.DECEMBER, 31, 23, 59, 59);
            dialog.getDatePicker().setMinDate(min.getTimeInMillis());
            dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
        }
        dialog.setTitle(title);
        dialog.show();
    }

    private void showTime(final Calendar cal) {
        TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, 0);
                listener.a(cal.getTime(), view);
            }
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
        dialog.setTitle(title);
        dialog.show();
    }
}
