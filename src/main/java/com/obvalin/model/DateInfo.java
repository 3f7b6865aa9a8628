package com.obvalin.model;

/**
 * One cell of the month grid: its day, and whether it belongs to the previous or next month.
 */
public class DateInfo {
    private DateItem dateItem;
    private boolean isExtra;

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
