/*
 * Holds meal data (meals eaten and an amount) that is read from JSON through Gson and passed
 * between components as a Parcelable. The Parcel constructor and writeToParcel must keep the same
 * field order: the int count first, then a flag byte and the optional double.
 */
package com.obvalin.model.earnings;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AgentMealData implements Parcelable {

    @Expose
    @SerializedName("mealsEaten")
    private int mealsEaten;
    @Expose
    @SerializedName("amount")
    private double amount;
    private String date;

    /**
     * WeekReport uses this no-arg constructor to supply an empty object with 0 meals and amount 0.
     */
    public AgentMealData() {
    }

    protected AgentMealData(Parcel in) {
        mealsEaten = in.readInt();
        // A flag of 0 means no double follows. This mirrors writeToParcel, which writes only the
        // flag byte when amount is exactly 0.
        if (in.readByte() == 0) {
            amount = 0;
        } else {
            amount = in.readDouble();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mealsEaten);
        // Example: amount 12.5 is written as byte 1 followed by 12.5, while amount 0 is written as
        // a single byte 0 and read back as 0.
        if (amount == 0) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(amount);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AgentMealData> CREATOR = new Creator<AgentMealData>() {
        @Override
        public AgentMealData createFromParcel(Parcel in) {
            return new AgentMealData(in);
        }

        @Override
        public AgentMealData[] newArray(int size) {
            return new AgentMealData[size];
        }
    };

    public AgentMealData(String date, int mealsEaten, double amount) {
        this.date=date;
        this.mealsEaten=mealsEaten;
        this.amount=amount;
    }

    public int getMealsEaten() {
        return mealsEaten;
    }

    public void setMealsEaten(int mealsEaten) {
        this.mealsEaten = mealsEaten;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

}
