/*
 * Immutable row for one day: date and onDutyTime are kept as the strings given, not parsed, and
 * earning as a double, so no rounding or formatting happens here.
 */
package com.obvalin.model.earnings;

/**
 * One day's row of hourly earnings.
 */
public class HourlyEarningData {

    private final String date;
    private final String onDutyTime;
    private final double earning;

    public HourlyEarningData(String date, String onDutyTime, double earning) {
        this.date = date;
        this.onDutyTime = onDutyTime;
        this.earning = earning;
    }

    public String getDate() {
        return date;
    }

    public String getOnDutyTime() {
        return onDutyTime;
    }

    public double getEarning() {
        return earning;
    }
}
