/*
 * Gson fills head and body from the field's JSON, and both stay null when their keys are absent.
 * Neither getter copies its list, so callers share these lists.
 */
package com.obvalin.model.subtask;

import com.obvalin.model.BodyList;

import java.util.ArrayList;

/**
 * A table custom field: its columns and its rows.
 */
public class TableData {
    private ArrayList<Head> head;
    private ArrayList<BodyList> body;

    public ArrayList<Head> getHead() {
        return head;
    }

    public ArrayList<BodyList> getBody() {
        return body;
    }
}
