/*
 * Builds a two-level tree for the schedule grid. An hour node, made with the list constructor,
 * holds its quarter-hour children, while a leaf, made with the int constructor, holds only a
 * status. A leaf keeps an empty child list, and an hour node's status stays 0.
 */
package com.obvalin.model.availability;

import java.util.ArrayList;

/**
 * A cell of the schedule grid: an hour holding its quarter-hour cells, or one quarter hour with
 * its status.
 */
public class AvailabilityCustomData {

    private ArrayList<AvailabilityCustomData> availabilityCustomDatas = new ArrayList<>();
    private int availableStatus;

    public AvailabilityCustomData(ArrayList<AvailabilityCustomData> availabilityCustomDatas) {
        // Stores the caller's list itself, so later changes to that list show through this node.
        this.availabilityCustomDatas = availabilityCustomDatas;
    }

    public AvailabilityCustomData(int availableStatus) {
        this.availableStatus = availableStatus;
    }

    public ArrayList<AvailabilityCustomData> getAvailabilityCustomDatas() {
        return availabilityCustomDatas;
    }

    public int getAvailableStatus() {
        return availableStatus;
    }
}
