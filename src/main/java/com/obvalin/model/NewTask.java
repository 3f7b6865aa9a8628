/*
 * Extends Task with the offer fields that the new-tasks reply adds, and with values the offer list
 * sets for itself. The reply fields (accept_button, m, job_count, time_left_in_seconds, just_now)
 * come from Gson. The transient ones are skipped both by Gson and by Task's JSON form, so they
 * live only in this object. The snake-case getters return Task's values under the reply's names.
 * The positive and negative answers map to the status value sent back for the offer.
 */
package com.obvalin.model;

import android.content.Context;

import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;

/**
 * A task offered to the agent, with its countdown. Offers come grouped: linked tasks together, the
 * group answered through its parent job (the group's first task), which the list sets with the
 * group's size. m holds extra "label|value|label|value" pairs;
 * accept_button says how the offer is answered (0 acknowledge, 1 accept or decline, 2 ok). The
 * list adds dummy tasks as section headers (just_now 1 for the latest offers, 0 for the rest).
 */
public class NewTask extends Task {
    private String accept_button;
    private String m;
    private int job_count;
    private int parentJobID;
    private long time_left_in_seconds;
    private int just_now;
    /**
     * Gson never fills these transient flags and timers, so a task parsed from a reply starts with
     * false and 0 until the list sets them.
     */
    private transient boolean isDummyTask;
    private transient boolean isTimerExpired;
    private transient long parentJobTimer;
    private transient long push_time;

    public String getAccept_button() {
        return accept_button;
    }

    public String getM() {
        return m;
    }

    public int getJob_count() {
        return job_count;
    }

    public String getPickup_delivery_relationship() {
        return getPickupDeliveryRelationship();
    }

    public void setJob_count(int job_count) {
        this.job_count = job_count;
    }

    /**
     * The job that answers for the group (its first task).
     */
    public int getParentJobID() {
        return parentJobID;
    }

    public void setParentJobID(int parentJobID) {
        this.parentJobID = parentJobID;
    }

    public String getJob_pickup_datetime() {
        return getJobPickupDatetime();
    }

    public String getJob_delivery_datetime() {
        return getJobDeliverDatetime();
    }

    /**
     * The status an agent's yes sends: acknowledged, accepted or ok, by accept_button.
     */
    public int getNextPositiveStatusNotification() {
        // A null accept_button is read as "", so it falls to the default like "1" or any other
        // value; only "0" and "2" give other statuses. Example: "2" gives OK, and null gives
        // ACCEPTED.
        switch (accept_button == null ? "" : accept_button) {
            case "0":
                return Constants.TaskStatus.ACKNOWLEDGED.value;
            case "2":
                return Constants.TaskStatus.OK.value;
            default:
                return Constants.TaskStatus.ACCEPTED.value;
        }
    }

    /**
     * The status an agent's no sends.
     */
    public int getNextNegativeStatusNotification() {
        // Every offer is declined the same way, whatever accept_button says.
        return Constants.TaskStatus.DECLINED.value;
    }

    public long getTime_left_in_seconds() {
        return time_left_in_seconds;
    }

    public void setTime_left_in_seconds(long time_left_in_seconds) {
        this.time_left_in_seconds = time_left_in_seconds;
    }

    public int getJust_now() {
        return just_now;
    }

    public void setJust_now(int just_now) {
        this.just_now = just_now;
    }

    public boolean isDummyTask() {
        return isDummyTask;
    }

    public void setDummyTask(boolean dummyTask) {
        isDummyTask = dummyTask;
    }

    public boolean isTimerExpired() {
        return isTimerExpired;
    }

    public void setTimerExpired(boolean timerExpired) {
        isTimerExpired = timerExpired;
    }

    public long getParentJobTimer() {
        return parentJobTimer;
    }

    public void setParentJobTimer(long parentJobTimer) {
        this.parentJobTimer = parentJobTimer;
    }

    public long getPush_time() {
        return push_time;
    }

    public void setPush_time(long push_time) {
        this.push_time = push_time;
    }

    /**
     * The task's time in the fleet's date-and-time format.
     */
    public String getTimeAndDateOfTask(Context context) {
        // Uses the fleet's locale for display, unlike the English-locale sorting text of Task; an
        // unreadable time gives "".
        return format(timeOfTask(), Dependencies.getDateAndTimeFormat(context), Dependencies.getLocale(context));
    }
}
