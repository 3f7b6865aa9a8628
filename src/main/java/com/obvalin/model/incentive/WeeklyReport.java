/*
 * Read-only day entry; creationDatetime is raw text, and incentives is a whole number, unlike the
 * double amounts of IncentiveData.
 */
package com.obvalin.model.incentive;

/**
 * One day of the incentive history.
 */
public class WeeklyReport {

    private String creationDatetime;
    private int taskCompletedToday;
    private int incentives;

    public String getCreationDatetime() {
        return creationDatetime;
    }

    public int getTaskCompletedToday() {
        return taskCompletedToday;
    }

    public int getIncentives() {
        return incentives;
    }
}
