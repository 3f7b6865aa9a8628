/*
 * Realm-stored copy of one task. taskId identifies it, task holds the whole task as one string,
 * and isPending flags changes not yet synced, alongside the pickupDeliveryRelationship and date
 * strings. Reading the task means parsing that string, and updating it means replacing the whole
 * string.
 */
package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A task kept for offline use: the task as JSON, and whether it has changes still to sync.
 */
public class RealmTask extends RealmObject {
    private String taskId;
    private String task;
    /**
     * Defaults to false, so a newly stored task counts as synced until setPending(true) is called.
     */
    private boolean isPending;
    private String pickupDeliveryRelationship;
    private String date;

    /**
     * Required by Realm, as for every RealmObject subclass.
     */
    public RealmTask() {
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean pending) {
        isPending = pending;
    }

    public String getPickupDeliveryRelationship() {
        return pickupDeliveryRelationship;
    }

    public void setPickupDeliveryRelationship(String pickupDeliveryRelationship) {
        this.pickupDeliveryRelationship = pickupDeliveryRelationship;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
