package com.obvalin.model.availability;

import java.io.Serializable;

/**
 * A quarter hour of a day's schedule; availableStatus is a Constants.AvailableStatus code.
 */
public class Slot implements Serializable {

    private int availableStatus;

    public int getAvailableStatus() {
        return availableStatus;
    }

    public void setAvailableStatus(int availableStatus) {
        this.availableStatus = availableStatus;
    }
}
