/*
 * Gson fills both nested lists from the reply: an inner list is one linked group in data and one
 * route in routed_tasks, and an absent key leaves its list null.
 */
package com.obvalin.model;

import java.util.ArrayList;

/**
 * A day's tasks as the server groups them: linked tasks together in data, and one list per route
 * in routed_tasks.
 */
public class FullDayTaskData {
    private ArrayList<ArrayList<Task>> data;
    private ArrayList<ArrayList<Task>> routed_tasks;

    public ArrayList<ArrayList<Task>> getData() {
        return data;
    }

    public ArrayList<ArrayList<Task>> getRouted_tasks() {
        return routed_tasks;
    }
}
