/*
 * Stores a job's custom field in Realm for offline use, with labels, data, type, and a link to a
 * parent field that forms a hierarchy. getParamsAccordingToLevel turns one stored field into
 * request parameters. It uses conditionalLevel, adjusted for conditional data types, to choose
 * between a flat entry, a one-level nested entry, or an entry that wraps this field inside its
 * parent's labels.
 */
package com.obvalin.model.offlinedatabase;

import com.obvalin.retrofit2.CommonParamJson;

import io.realm.RealmObject;

/**
 * Realm needs the public no-arg constructor below to create managed instances.
 */
public class RealmCustomFields extends RealmObject {
    private String serverInsertId;
    private String insertId;

    private String label;
    private String jobId;
    private String data;
    private String type;
    private String caption;
    private String childLabel;
    private String parentLabel;
    private String data_type;
    /**
     * Link to the enclosing field. Level-2 parameter building reads its labels, so it must be set
     * for those fields.
     */
    private RealmCustomFields parentCustomField;
    /**
     * Nesting depth of the field; it selects the parameter layout in getParamsAccordingToLevel.
     */
    private int conditionalLevel;
    private int attribute;

    public RealmCustomFields() {
    }

    public String getServerInsertId() {
        return serverInsertId;
    }

    public void setServerInsertId(String serverInsertId) {
        this.serverInsertId = serverInsertId;
    }

    public String getInsertId() {
        return insertId;
    }

    public void setInsertId(String insertId) {
        this.insertId = insertId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getChildLabel() {
        return childLabel;
    }

    public void setChildLabel(String childLabel) {
        this.childLabel = childLabel;
    }

    public String getParentLabel() {
        return parentLabel;
    }

    public void setParentLabel(String parentLabel) {
        this.parentLabel = parentLabel;
    }

    public RealmCustomFields getParentCustomField() {
        return parentCustomField;
    }

    public void setParentCustomField(RealmCustomFields parentCustomField) {
        this.parentCustomField = parentCustomField;
    }

    public int getConditionalLevel() {
        return conditionalLevel;
    }

    public void setConditionalLevel(int conditionalLevel) {
        this.conditionalLevel = conditionalLevel;
    }

    public int getAttribute() {
        return attribute;
    }

    public void setAttribute(int attribute) {
        this.attribute = attribute;
    }

    public String getData_type() {
        return data_type;
    }

    public void setData_type(String data_type) {
        this.data_type = data_type;
    }


    /**
     * Adds entries to the given builder and returns that same builder. The separate mBuilder is
     * used only to build the inner map for level 2.
     */
    public CommonParamJson.Builder getParamsAccordingToLevel(CommonParamJson.Builder builder, Object data) {
        CommonParamJson.Builder mBuilder = new CommonParamJson.Builder();

        // Conditional checkbox and dropdown fields are shifted down one level. Example: a
        // "Conditional-Dropdown" at level 2 takes case 1, and a plain field at level 2 takes case
        // 2. getData_type is only called when conditionalLevel is above 0, so a null type at level
        // 0 is never read.
        int level = getConditionalLevel() > 0 && (getData_type().equalsIgnoreCase("Conditional-Checkbox") || getData_type().equalsIgnoreCase("Conditional-Dropdown")) ? getConditionalLevel() - 1 : getConditionalLevel();

        // Levels outside 0 to 2 match no case, and the builder is returned without new entries.
        switch (level) {
            case 0:
                builder.add("custom_field_label", getLabel())
                        .add("data", data);
                break;

            case 1:
                // At level 1 the parent label becomes custom_field_label and this field's own
                // label becomes item_label.
                builder.add("custom_field_label", getParentLabel())
                        .add("child_label", getChildLabel())
                        .add("item_label", getLabel())
                        .add("data", data);
                break;

            case 2:
                // Builds this field's child label, item label and data as an inner map.
                mBuilder.add("child_label", getChildLabel())
                        .add("item_label", getLabel())
                        .add("data", data);

                // The outer entry takes its labels from the parent field, and the inner map is
                // placed in "data". If parentCustomField is null, this throws
                // NullPointerException.
                builder.add("custom_field_label", getParentCustomField().getParentLabel())
                        .add("child_label", getParentCustomField().getChildLabel())
                        .add("item_label", getParentCustomField().getLabel())
                        .add("data", mBuilder.build().getMap());
                break;
        }

        return builder;
    }
}
