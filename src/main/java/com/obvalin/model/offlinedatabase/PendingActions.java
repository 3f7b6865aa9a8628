/*
 * Realm-stored record of one status change made offline: the job id, the status code wanted, an
 * optional reason, and the time stamp and coordinates, all as strings except the status. Within
 * this class, records are built with the no-arg constructor and setters and read back through
 * getters.
 */
package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A status change made offline, kept with where and when it was made until it is synced.
 */
public class PendingActions extends RealmObject {
    private String jobId;
    /**
     * Reads 0 if never set.
     */
    private int intendedStatus;
    private String reason;
    private String timeStamp;
    /**
     * Coordinates are strings, so a change made without a location can store null, which a double
     * could not.
     */
    private String latitude;
    private String longitude;

    /**
     * Realm needs a public no-argument constructor to create and read its objects.
     */
    public PendingActions() {
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public int getIntendedStatus() {
        return intendedStatus;
    }

    public void setIntendedStatus(int intendedStatus) {
        this.intendedStatus = intendedStatus;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
