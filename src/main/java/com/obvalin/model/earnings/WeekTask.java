/*
 * Parcelable task row of the weekly earnings report. Its only constructor reads a Parcel, so other
 * instances must be filled reflectively, and they are read back through getters. job_status stays
 * a raw int; getTaskStatus turns it into a Constants.TaskStatus on demand, and
 * getTaskStatusDescription then into a string resource. linkedLineStatus is the only field with a
 * setter, so it can be adjusted after the task is built.
 */
package com.obvalin.model.earnings;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.appdata.Constants;

/**
 * A task of the week's earnings report. linkedLineStatus (a Constants.TASK_LINKING_STATUS value)
 * places the task in its chain of linked tasks.
 */
public class WeekTask implements Parcelable {

    private String job_id;
    private String job_type;
    private int job_status;
    private String time;
    private String date;
    private String total;
    private String distance;
    private String duration;
    private String order_id;
    private int linkedLineStatus;

    /**
     * Private, so instances come from CREATOR or reflective creation. Reads fields in exactly the
     * order writeToParcel writes them, with ints third and tenth; inserting a field on one side
     * only shifts every later read.
     */
    private WeekTask(Parcel in) {
        job_id = in.readString();
        job_type = in.readString();
        job_status = in.readInt();
        time = in.readString();
        date = in.readString();
        total = in.readString();
        distance = in.readString();
        duration = in.readString();
        order_id = in.readString();
        linkedLineStatus = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so unset string fields come back as null.
        dest.writeString(job_id);
        dest.writeString(job_type);
        dest.writeInt(job_status);
        dest.writeString(time);
        dest.writeString(date);
        dest.writeString(total);
        dest.writeString(distance);
        dest.writeString(duration);
        dest.writeString(order_id);
        dest.writeInt(linkedLineStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeekTask> CREATOR = new Creator<WeekTask>() {
        @Override
        public WeekTask createFromParcel(Parcel in) {
            return new WeekTask(in);
        }

        @Override
        public WeekTask[] newArray(int size) {
            return new WeekTask[size];
        }
    };

    public String getJob_id() {
        return job_id;
    }

    public String getJob_type() {
        return job_type;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    public String getTotal() {
        return total;
    }

    public String getDistance() {
        return distance;
    }

    public String getDuration() {
        return duration;
    }

    public String getOrder_id() {
        return order_id;
    }

    /**
     * Converted on every call rather than stored, so the parcel carries only the raw int.
     */
    public Constants.TaskStatus getTaskStatus() {
        return Constants.TaskStatus.getTaskStatusByValue(job_status);
    }

    /** String resource naming the task's status. */
    public int getTaskStatusDescription() {
        // Two steps: job_status becomes a TaskStatus, whose passiveResourceId is returned for the
        // caller to resolve, e.g. with getString.
        return getTaskStatus().passiveResourceId;
    }

    /**
     * Returns the same field as getLinkedLineStatus.
     */
    public int getLinkedStatus() {
        return linkedLineStatus;
    }

    public int getLinkedLineStatus() {
        return linkedLineStatus;
    }

    public void setLinkedLineStatus(int linkedLineStatus) {
        this.linkedLineStatus = linkedLineStatus;
    }
}
