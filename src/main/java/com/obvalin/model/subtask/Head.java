/*
 * Describes one table column as Gson reads it from the server's table data: display_name fills
 * displayName, and every other field keeps its JSON key. All flags are strings, and isEditable and
 * isMandatory compare them with "1", so a missing key or "0" reads as false.
 */
package com.obvalin.model.subtask;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A column of a table custom field: its label and shown name, cell type (e.g. "text", "number",
 * "dropdown", "image", "location", "status") and options, whether the agent may edit it (app_side
 * "1") and whether it is required ("1").
 */
public class Head {
    private String id;
    private String label;
    @SerializedName("display_name")
    private String displayName;
    private String type;
    private String arth;
    private String show;
    private String app_side;
    private String required;
    /**
     * Choices for a dropdown column; Gson leaves it null when the JSON has no dropdown list.
     */
    private List<String> dropdown;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public String getArth() {
        return arth;
    }

    public String getShow() {
        return show;
    }

    public String getApp_side() {
        return app_side;
    }

    public String getRequired() {
        return required;
    }

    public List<String> getDropdown() {
        return dropdown;
    }

    /**
     * Only the exact string "1" counts: "true", "01" and null all give false.
     */
    public boolean isEditable() {
        return "1".equals(app_side);
    }

    public boolean isMandatory() {
        return "1".equals(required);
    }
}
