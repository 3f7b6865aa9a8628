/*
 * Serializable quarter-hour slot. Its start time has no setter and only availableStatus can change
 * after creation, so a status change is made on the existing Slot object.
 */
package com.obvalin.model.availability;

import java.io.Serializable;

/**
 * A quarter hour of a day's schedule ("HH:mm" start in slotTimming); availableStatus is a
 * Constants.AvailableStatus code.
 */
public class Slot implements Serializable {

    private String slotTimming;
    private int availableStatus;

    public String getSlotTimming() {
        return slotTimming;
    }

    public int getAvailableStatus() {
        return availableStatus;
    }

    public void setAvailableStatus(int availableStatus) {
        this.availableStatus = availableStatus;
    }
}
