/*
 * Holds one day of a weekly earnings report: the day, the date, a total, and nested
 * hourly-earnings and meal data. It is passed as a Parcelable. Its constructor is private, so
 * instances are built only through CREATOR. The two nested getters never return null.
 */
package com.obvalin.model.earnings;

import android.os.Parcel;
import android.os.Parcelable;

public class WeekReport implements Parcelable {

    private String day;
    private String date;
    private double total;
    private WeekHourlyEarnings hourly_earnings_data;
    private AgentMealData agent_meals_data;

    private WeekReport(Parcel in) {
        day = in.readString();
        date = in.readString();
        total = in.readDouble();
        // Read in the same order writeToParcel uses: day, date, total, hourly data, meal data.
        hourly_earnings_data = (WeekHourlyEarnings) in.readValue(WeekHourlyEarnings.class.getClassLoader());
        agent_meals_data = (AgentMealData) in.readValue(AgentMealData.class.getClassLoader());
    }

    public static final Creator<WeekReport> CREATOR = new Creator<WeekReport>() {
        @Override
        public WeekReport createFromParcel(Parcel in) {
            return new WeekReport(in);
        }

        @Override
        public WeekReport[] newArray(int size) {
            return new WeekReport[size];
        }
    };

    public String getDay() {
        return day;
    }

    public double getTotal() {
        return total;
    }

    public String getDate() {
        return date;
    }

    public WeekHourlyEarnings getHourly_earnings_data() {
        // When the value is null, each call returns a new empty object, so changes made to that
        // default are not kept on this report.
        return hourly_earnings_data == null ? new WeekHourlyEarnings() : hourly_earnings_data;
    }

    public AgentMealData getAgent_meals_data() {
        // As with hourly data, a missing value gives a new AgentMealData with 0 meals and amount
        // 0.
        return agent_meals_data == null ? new AgentMealData() : agent_meals_data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(day);
        dest.writeString(date);
        dest.writeDouble(total);
        dest.writeValue(hourly_earnings_data);
        dest.writeValue(agent_meals_data);
    }
}
