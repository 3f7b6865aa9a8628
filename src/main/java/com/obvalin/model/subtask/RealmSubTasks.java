/*
 * Each instance is a record in the local Realm store that keeps one edited table cell. Realm needs
 * the public no-argument constructor and the plain getters and setters to work with the object.
 * row, col and timestamp are stored as text, so any numeric ordering must parse them.
 */
package com.obvalin.model.subtask;

import io.realm.RealmObject;

/**
 * One cell of a table custom field changed offline: its job, field label, row, column and value.
 */
public class RealmSubTasks extends RealmObject {
    private String jobId;
    private String label;
    private String value;
    private String row;
    private String col;
    /**
     * Kept as text; nothing in this class fills or checks its format.
     */
    private String timestamp;

    public RealmSubTasks() {
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
