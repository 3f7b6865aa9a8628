package com.obvalin.model;

/**
 * One cell of the month grid: its day, whether it belongs to the previous or next month, and the
 * day's task count once fetched.
 */
public class DateInfo {
    private DateItem dateItem;
    private boolean isExtra;
    private DateTasks dateTasks;

    public DateTasks getDateTasks() {
        return dateTasks;
    }

    public void setDateTasks(DateTasks dateTasks) {
        this.dateTasks = dateTasks;
    }

    public DateItem getDateItem() {
        return dateItem;
    }

    public void setDateItem(DateItem dateItem) {
        this.dateItem = dateItem;
    }

    public boolean isExtra() {
        return isExtra;
    }

    public void setIsExtra(boolean isExtra) {
        this.isExtra = isExtra;
    }
}
