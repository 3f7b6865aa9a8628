/*
 * Serializable, so Day and Slot must be as well, since Java serialization needs every object in
 * the graph to be. isEdit treats every editStatus other than 1, including 0, as read-only.
 */
package com.obvalin.model.availability;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The week's schedule; editStatus 1 means the agent may change it.
 */
public class AvailabilityData implements Serializable {

    private ArrayList<Day> days;
    private int editStatus;

    public ArrayList<Day> getDays() {
        return days;
    }

    public boolean isEdit() {
        return editStatus == 1;
    }

    public void setEditStatus(int editStatus) {
        this.editStatus = editStatus;
    }
}
