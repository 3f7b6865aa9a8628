/*
 * The fields form the picker's setup: the constructor fills in today's date, setters overwrite it,
 * and onCreateDialog reads all of them once to build a DatePickerDialog whose choice goes to
 * listener. The dialog copies the values when it is built, so setters must run before it is shown;
 * later changes do not reach it.
 */
package com.obvalin.fragment.picker;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.obvalin.utility.UiManager;

import java.util.Calendar;

/**
 * Dialog fragment whose day, month (zero-based) and year default to today; callers may overwrite
 * them, the listener and the earliest and latest selectable dates (in milliseconds; 0 leaves that
 * end open) before the dialog is created.
 */
public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener listener;
    private int day;
    private int month;
    private int year;
    private long minDate;
    private long maxDate;

    /**
     * Calendar.getInstance uses the device's default time zone, so the default is the local date
     * at construction, not at display.
     */
    public DatePickerFragment() {
        Calendar c = Calendar.getInstance();
        day = c.get(Calendar.DAY_OF_MONTH);
        month = c.get(Calendar.MONTH);
        year = c.get(Calendar.YEAR);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Holo dark or light theme follows the app's dark mode flag when the dialog is built.
        int theme = UiManager.INSTANCE.isDarkModeEnabled() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT;
        // A null listener is accepted, and a picked date is then reported to nobody.
        DatePickerDialog dialog = new DatePickerDialog(requireActivity(), theme, listener, year, month, day);
        if (minDate != 0) {
            // The picker's days start at midnight, and a minimum later in the day than its shown
            // day makes the platform's calendar throw: the earliest day is taken from its start.
            Calendar min = Calendar.getInstance();
            min.setTimeInMillis(minDate);
            min.set(Calendar.HOUR_OF_DAY, 0);
            min.set(Calendar.MINUTE, 0);
            min.set(Calendar.SECOND, 0);
            min.set(Calendar.MILLISECOND, 0);
            // Example: a minDate at 15:30 on some day becomes 00:00:00.000 of that same local day,
            // so the whole day stays selectable.
            dialog.getDatePicker().setMinDate(min.getTimeInMillis());
        }
        // maxDate is passed on unchanged, and the two checks are independent, so either bound may
        // be set alone.
        if (maxDate != 0) dialog.getDatePicker().setMaxDate(maxDate);
        return dialog;
    }

    public DatePickerDialog.OnDateSetListener getListener() {
        return listener;
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public long getMinDate() {
        return minDate;
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    public long getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }
}
