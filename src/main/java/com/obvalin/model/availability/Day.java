/*
 * Serializable day of the schedule. dateTime and slots describe the day, and the blocked state is
 * kept as an int but exposed as a boolean. isEdit, isView and isAvailableStatusChanged are plain
 * flags that only their setters change, and they read false until set.
 */
package com.obvalin.model.availability;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One day of the schedule: its 96 quarter-hour slots and its flags. isDayBlocked is 1 for a day
 * switched off entirely.
 */
public class Day implements Serializable {

    private ArrayList<Slot> slots;
    private String dateTime;
    /**
     * isDayBlocked() compares with 1, so any other value, e.g. 0 or 2, reads as not blocked.
     */
    private int isDayBlocked;
    private boolean isEdit;
    private boolean isView;
    private boolean isAvailableStatusChanged;

    public ArrayList<Slot> getSlots() {
        return slots;
    }

    /**
     * Replaces the list reference; the caller's list is kept, not copied.
     */
    public void setSlots(ArrayList<Slot> slots) {
        this.slots = slots;
    }

    public String getDateTime() {
        return dateTime;
    }

    public boolean isDayBlocked() {
        return isDayBlocked == 1;
    }

    public void setIsDayBlocked(int isDayBlocked) {
        this.isDayBlocked = isDayBlocked;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    public boolean isView() {
        return isView;
    }

    public void setView(boolean view) {
        isView = view;
    }

    public boolean isAvailableStatusChanged() {
        return isAvailableStatusChanged;
    }

    public void setAvailableStatusChanged(boolean availableStatusChanged) {
        isAvailableStatusChanged = availableStatusChanged;
    }
}
