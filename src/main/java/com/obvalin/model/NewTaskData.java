/*
 * Holds the offered tasks as the reply groups them, one inner list per linked group; setNewTasks
 * lets the list replace the groups.
 */
package com.obvalin.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks offered to the agent, linked tasks grouped together, as the new-tasks call returns
 * them.
 */
public class NewTaskData {
    private ArrayList<List<NewTask>> newTasks;

    public ArrayList<List<NewTask>> getNewTasks() {
        return newTasks;
    }

    public void setNewTasks(ArrayList<List<NewTask>> newTasks) {
        this.newTasks = newTasks;
    }
}
