/*
 * Immutable header for one grid column: date and blocked flag are fixed at construction, so a
 * change in blocking needs a new instance.
 */
package com.obvalin.model.availability;

/**
 * A date header of the schedule grid.
 */
public class DateData {

    private final String date;
    private final boolean isDayBlocked;

    public DateData(String date, boolean isDayBlocked) {
        this.date = date;
        this.isDayBlocked = isDayBlocked;
    }

    public String getDate() {
        return date;
    }

    public boolean isDayBlocked() {
        return isDayBlocked;
    }
}
