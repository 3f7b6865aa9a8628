/*
 * Plain mutable holder filled field by field through setters. Every setter stores its argument
 * unchanged except setTaskType, which maps an integer layout code onto a Constants.TaskType. Two
 * getters also differ from a bare read: getDate and getEndDate turn an unset value into an empty
 * string. Other unset fields read null, and linkedLineStatus reads 0 until set.
 */
package com.obvalin.model;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.appdata.Constants;

/**
 * A task the agent is putting together on the create-task screen, before it is sent.
 */
public class TaskCreated {
    private String address;
    private String name;
    private LatLng latlng;
    private String phone;
    private String templateName;
    private String description;
    private String date;
    private String endDate;
    private String email;
    /**
     * Starts at NONE, and setTaskType assigns a constant on every path, so getTaskType never
     * returns null.
     */
    private Constants.TaskType taskType = Constants.TaskType.NONE;
    private int linkedLineStatus;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LatLng getLatlng() {
        return latlng;
    }

    public void setLatlng(LatLng latlng) {
        this.latlng = latlng;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        // Callers get "" for a date that was never set or was set to null, so they can test
        // isEmpty without a null check first.
        return date == null ? "" : date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getEndDate() {
        // Same null-to-empty rule as getDate, e.g. a task with no end date reads "".
        return endDate == null ? "" : endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Constants.TaskType getTaskType() {
        return taskType;
    }

    /**
     * Takes the fleet's layout type: 0 and 3 make a pickup, 4 a delivery, 1 an appointment and 2 a
     * field-workforce task.
     */
    public void setTaskType(int layoutType) {
        // Codes 0 and 3 fall through to the same PICK_UP case. Any unlisted code, negative ones
        // included, resets the type to NONE rather than keeping the previous one: setTaskType(4)
        // then setTaskType(7) leaves NONE, not DELIVERY.
        switch (layoutType) {
            case 0:
            case 3:
                taskType = Constants.TaskType.PICK_UP;
                break;
            case 4:
                taskType = Constants.TaskType.DELIVERY;
                break;
            case 1:
                taskType = Constants.TaskType.APPOINTMENT;
                break;
            case 2:
                taskType = Constants.TaskType.MOBILE_WORKFORCE;
                break;
            default:
                taskType = Constants.TaskType.NONE;
        }
    }

    /**
     * Returns the same field as getLinkedLineStatus, so the two are interchangeable.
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
