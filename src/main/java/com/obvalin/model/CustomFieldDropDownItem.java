/*
 * Read-only after parsing: nothing here sets id or value, so they stay null when the server omits
 * them.
 */
package com.obvalin.model;

/**
 * One option of a Dropdown or Conditional-Dropdown custom field, as the server sends it.
 */
public class CustomFieldDropDownItem {
    private String id;
    private String value;

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
