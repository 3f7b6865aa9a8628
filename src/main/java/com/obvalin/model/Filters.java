/*
 * keyword starts null and taskSorting starts at DEFAULT's code. The setters accept any int, so
 * nothing here checks the code against TaskSortingFilter.
 */
package com.obvalin.model;

import com.obvalin.appdata.Constants;

/**
 * The agent's task-list filters, kept in the preferences: a search keyword and the sort order (a
 * Constants.TaskSortingFilter code).
 */
public class Filters {
    private String keyword;
    private int taskSorting = Constants.TaskSortingFilter.DEFAULT.code;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public int getTaskSorting() {
        return taskSorting;
    }

    public void setTaskSorting(int taskSorting) {
        this.taskSorting = taskSorting;
    }
}
