/*
 * Filled only by deserialization, with no setters. id, value and items stay null when the server
 * leaves them out, as they do for an option without nested fields.
 */
package com.obvalin.model;

import java.util.ArrayList;

/**
 * One branch of a conditional custom field: the option (id, value) and the fields shown when it is
 * chosen.
 */
public class ChildItem {
    private String id;
    private String value;
    private ArrayList<CustomField> items;

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public ArrayList<CustomField> getItems() {
        return items;
    }
}
