/*
 * One cell of a table custom field. val is typed Object, so it holds whatever the JSON gave: text,
 * a number or structured data, which getVal(String) renders as text. position and updatedValue are
 * transient, so Gson leaves them out in both directions and they hold only local editing state.
 */
package com.obvalin.model.subtask;

import com.google.gson.Gson;

/**
 * A cell of a table custom field: its column (head), value, and for location cells the address
 * shown (loc). updatedValue holds an edit not yet committed; position is the row index.
 */
public class Body {
    private String id;
    private String head;
    private Object val;
    private String loc;
    private boolean editable;
    private transient int position;
    private transient String updatedValue;

    public String getId() {
        return id;
    }

    public String getHead() {
        return head;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object val) {
        this.val = val;
    }

    /**
     * The value as text: "" when unset, text as is, whole numbers without a fraction (JSON numbers
     * arrive as doubles, so a status 1 reads "1"), and anything else, such as a location or a list
     * of images, as JSON.
     */
    public String getVal(String type) {
        if (val == null) return "";
        if (val instanceof String) return (String) val;
        if (val instanceof Number) {
            // Gson reads JSON numbers into val as doubles, so an integer status arrives as 1.0.
            double number = ((Number) val).doubleValue();
            // Math.rint returns the nearest whole number, so equality means there is no fraction:
            // 3.0 becomes "3" through the long cast, while 2.5 fails the test and gives "2.5".
            if (number == Math.rint(number)) return String.valueOf((long) number);
            return String.valueOf(number);
        }
        // Maps and lists, which Gson produces for JSON objects and arrays, are written back as
        // JSON text, using a new Gson for each call.
        return new Gson().toJson(val);
    }

    public String getLoc() {
        return loc;
    }

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Returns the same field as isEditable.
     */
    public boolean getEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getUpdatedValue() {
        return updatedValue;
    }

    /**
     * Holds the edited text apart from val, so the cell's value changes only when setVal is
     * called.
     */
    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }
}
