/*
 * Parcelable holder of on-duty time and earnings, so it can be passed between Android components.
 * With no setters, the public no-arg constructor leaves the fields at null and 0.0.
 */
package com.obvalin.model.earnings;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Hourly earnings of a day or of the week: the time on duty and the amount earned for it.
 */
public class WeekHourlyEarnings implements Parcelable {

    private String onDutyTime;
    private double earnings;

    public WeekHourlyEarnings() {
    }

    /**
     * Reads in the same order writeToParcel writes, string first and then double; changing one
     * order without the other scrambles the values.
     */
    private WeekHourlyEarnings(Parcel in) {
        onDutyTime = in.readString();
        earnings = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(onDutyTime);
        dest.writeDouble(earnings);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Required by Parcelable: Android uses this to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<WeekHourlyEarnings> CREATOR = new Creator<WeekHourlyEarnings>() {
        @Override
        public WeekHourlyEarnings createFromParcel(Parcel in) {
            return new WeekHourlyEarnings(in);
        }

        @Override
        public WeekHourlyEarnings[] newArray(int size) {
            return new WeekHourlyEarnings[size];
        }
    };

    public String getOnDutyTime() {
        return onDutyTime;
    }

    public double getEarnings() {
        return earnings;
    }
}
