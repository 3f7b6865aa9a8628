/*
 * Holds one week of earnings: a total string, an offset, per-day WeekReport entries, hourly
 * earnings and meal data. It is passed between components as a Parcelable. The Parcel constructor
 * and writeToParcel handle the fields in the same order: total, offset, report list, hourly
 * earnings, meals. Any change to one of them must be matched in the other.
 */
package com.obvalin.model.earnings;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.utility.Utils;

import java.util.List;

public class Earnings implements Parcelable {

    private String week_total;
    /**
     * Boxed so that null can be told apart from 0. A flag byte in the Parcel records which case
     * applies.
     */
    private Integer offset;
    private List<WeekReport> week_report;
    private List<List<WeekTask>> week_tasks = null;
    private WeekHourlyEarnings week_hourly_earnings;
    private AgentMealData week_agent_meals;

    protected Earnings(Parcel in) {
        week_total = in.readString();
        if (in.readByte() == 0) {
            offset = null;
        } else {
            offset = in.readInt();
        }
        // Uses WeekReport.CREATOR to rebuild each element that writeTypedList stored.
        week_report = in.createTypedArrayList(WeekReport.CREATOR);
        // readValue needs a class loader that can find the stored class in order to rebuild the
        // object written by writeValue.
        week_hourly_earnings = (WeekHourlyEarnings) in.readValue(WeekHourlyEarnings.class.getClassLoader());
        week_agent_meals = (AgentMealData) in.readValue(AgentMealData.class.getClassLoader());
    }

    public String getWeek_total() {
        // A blank or missing total is shown as "0.00", so callers always get a displayable string.
        return Utils.isEmpty(week_total) ? "0.00" : week_total;
    }

    public Integer getOffset() {
        return offset;
    }

    public List<WeekReport> getWeek_report() {
        return week_report;
    }

    public List<List<WeekTask>> getWeek_tasks() {
        return week_tasks;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(week_total);
        // Example: an offset of 3 is written as byte 1 followed by 3, while a null offset is
        // written as byte 0 alone.
        if (offset == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(offset);
        }
        dest.writeTypedList(week_report);
        dest.writeValue(week_hourly_earnings);
        dest.writeValue(week_agent_meals);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Earnings> CREATOR = new Creator<Earnings>() {
        @Override
        public Earnings createFromParcel(Parcel in) {
            return new Earnings(in);
        }

        @Override
        public Earnings[] newArray(int size) {
            return new Earnings[size];
        }
    };

    public AgentMealData getWeek_agent_meals() {
        return week_agent_meals;
    }

    public void setWeek_agent_meals(AgentMealData week_agent_meals) {
        this.week_agent_meals = week_agent_meals;
    }

    public WeekHourlyEarnings getWeek_hourly_earnings() {
        return week_hourly_earnings;
    }
}
