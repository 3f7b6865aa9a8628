/*
 * Date parsing, formatting and calendar helpers. Parsing always goes through parse in English and
 * yields null on bad input, while output takes a locale. Week helpers turn an app-form string into
 * a Calendar, shift it, and write it back in the same form; an unreadable input is returned
 * unchanged. Every call makes its own SimpleDateFormat, which is not thread-safe, so none is
 * shared.
 */
package com.obvalin.utility;

import android.content.Context;

import com.obvalin.model.DateItem;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Today's date and the week arithmetic use the app's date form "yyyy-MM-dd hh:mm aa"
 * (English AM/PM), which the screens split at the first space or parse back with the same pattern.
 * Months are zero-based, as in Calendar.
 */
public class DateUtils {

    /**
     * 86,400,000 ms; the L suffix makes the product a long.
     */
    public static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * hh is 12-hour and aa the AM/PM marker, so a time reads as "03:15 PM", not "15:15".
     */
    private static final String APP_DATE_FORMAT = "yyyy-MM-dd hh:mm aa";
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Z is a quoted literal, so no zone is read and the time is taken as the device's local wall
     * clock.
     */
    private static final String UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static final DateUtils instance = new DateUtils();

    private DateUtils() {
    }

    public static DateUtils getInstance() {
        return instance;
    }

    /**
     * Relative time of a past moment, e.g. "5 minutes ago".
     */
    public static String getTimeAgo(Context context, long time) {
        // Minute resolution, so a moment seconds ago reads in minutes; a future time reads as "In
        // 5 minutes".
        return android.text.format.DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public String getTodaysDate() {
        // English keeps the AM/PM marker in the form parse expects when it is read back.
        return new SimpleDateFormat(APP_DATE_FORMAT, Locale.ENGLISH).format(new Date());
    }

    public String getTodaysDate(String format, Locale locale) {
        return new SimpleDateFormat(format, locale).format(new Date());
    }

    public String getTodayDateInUTC(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Reads date in fromFormat and writes it in toFormat; null if it does not parse.
     */
    public String parseDateAs(String date, String fromFormat, String toFormat) {
        return parseDateAs(date, fromFormat, toFormat, Locale.getDefault());
    }

    public String parseDateAs(String date, String fromFormat, String toFormat, Locale locale) {
        Date parsed = parse(date, fromFormat);
        // Input is read in English while the output uses the given locale, so month names may be
        // translated.
        return parsed == null ? null : new SimpleDateFormat(toFormat, locale).format(parsed);
    }

    /**
     * Writes a date in the app's form ("yyyy-MM-dd hh:mm aa") in toFormat, in the device locale.
     */
    public String parseDateAs(String date, String toFormat, Context context) {
        return parseDateAs(date, APP_DATE_FORMAT, toFormat, context.getResources().getConfiguration().locale);
    }

    /**
     * Writes a "yyyy-MM-dd HH:mm:ss" date in toFormat and the given locale.
     */
    public String parseDateAs(String date, String toFormat, Locale locale, Context context) {
        return parseDateAs(date, SERVER_DATE_FORMAT, toFormat, locale);
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" date; null if it does not parse.
     */
    public Date getDate(String date, Context context) {
        return parse(date, SERVER_DATE_FORMAT);
    }

    /**
     * Formats with English names and digits, for values that are sent or parsed again.
     */
    public String getFormattedDate(Date date, String format) {
        return getFormattedDate(date, format, Locale.ENGLISH);
    }

    public String getFormattedDate(Date date, String format, Locale locale) {
        // A null date gives an empty string rather than an exception.
        return date == null ? "" : new SimpleDateFormat(format, locale).format(date);
    }

    /**
     * Reads a server time ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", UTC) as a wall-clock time and moves it
     * by the zone offset, so that formatting the result shows the local time; null if it does not
     * parse.
     */
    public Date convertTimeIntoTimezone(String utcDateTime, long timeZoneInMinutes, Context context) {
        Date date = parse(utcDateTime, UTC_DATE_FORMAT);
        // With an offset of 330 minutes, 10:00 read from the string becomes 15:30; a negative
        // offset moves the time back.
        return date == null ? null : new Date(date.getTime() + timeZoneInMinutes * 60 * 1000L);
    }

    public String getTimeIn12Hours(int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are set; the date is today's, and the marker follows the device
        // locale, so the text is for display only.
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        return new SimpleDateFormat("hh:mm aa", Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * The Monday of the week (Monday to Sunday) holding date, at the same time of day.
     */
    public String getMondayDate(String date) {
        Calendar calendar = toCalendar(date);
        // An unreadable date is returned unchanged, as in addDays.
        if (calendar == null) return date;
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so Monday 2 gives 0, Saturday 7 gives 5
        // and Sunday 1 gives 6, which puts Sunday at the end of the previous Monday's week.
        int daysSinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Calendar.add carries across month and year ends and keeps the time of day.
        calendar.add(Calendar.DATE, -daysSinceMonday);
        return new SimpleDateFormat(APP_DATE_FORMAT, Locale.ENGLISH).format(calendar.getTime());
    }

    public String getPostSevenDate(String date) {
        return addDays(date, 7);
    }

    public String getPreSevenDate(String date) {
        return addDays(date, -7);
    }

    public String getPostSixDate(String date) {
        return addDays(date, 6);
    }

    public String getPreSixDate(String date) {
        return addDays(date, -6);
    }

    public String getNextDate(String date) {
        return addDays(date, 1);
    }

    public String getPostDate(String date) {
        return addDays(date, 1);
    }

    public String getPreviousDate(String date) {
        return addDays(date, -1);
    }

    /**
     * Short month name of a date in the app's form, e.g. "Mar".
     */
    public String getMonthByDate(String date) {
        return parseDateAs(date, APP_DATE_FORMAT, "MMM", Locale.getDefault());
    }

    public String getYearByDate(String date) {
        return parseDateAs(date, APP_DATE_FORMAT, "yyyy", Locale.getDefault());
    }

    /**
     * Full month name of a zero-based month, e.g. "March" for 2.
     */
    public String getMonthForInt(int month) {
        // month must be 0 to 11, as Calendar.MONTH gives.
        return new DateFormatSymbols(Locale.getDefault()).getMonths()[month];
    }

    public int getCurrentDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public int getCurrentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    public int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public int get(Calendar calendar, int field) {
        return calendar.get(field);
    }

    /**
     * Number of days in a zero-based month.
     */
    public int getDaysCount(int month, int year) {
        // Day 1 of the month is used only to ask for its length; February (1) in a leap year gives
        // 29.
        return new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public ArrayList<DateItem> getAllDatesInMonth(int month, int year) {
        ArrayList<DateItem> dates = new ArrayList<>();
        int count = getDaysCount(month, year);
        for (int day = 1; day <= count; day++) {
            // One item per day, from 1 to the month's length, in order.
            dates.add(new DateItem(day, month, year));
        }
        return dates;
    }

    private String addDays(String date, int days) {
        Calendar calendar = toCalendar(date);
        // Unreadable input is passed back as it was, so a chain of shifts leaves it unchanged.
        if (calendar == null) return date;
        calendar.add(Calendar.DATE, days);
        return new SimpleDateFormat(APP_DATE_FORMAT, Locale.ENGLISH).format(calendar.getTime());
    }

    private Calendar toCalendar(String date) {
        Date parsed = parse(date, APP_DATE_FORMAT);
        if (parsed == null) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parsed);
        return calendar;
    }

    private Date parse(String date, String format) {
        try {
            return new SimpleDateFormat(format, Locale.ENGLISH).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
