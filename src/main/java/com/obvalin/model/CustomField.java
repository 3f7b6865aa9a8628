/*
 * Access rules come from parsing app_side and required. isInComplete combines them with the live
 * status from the attached Listener and with the current value to decide whether the field blocks
 * completion. For nested conditional fields, setConditionalValues and setConditionalLevel record
 * the parent and the depth. The two getParamsAccordingToLevel overloads use that depth to shape
 * the request entry, in a CommonParamJson builder or in a JSONObject. toString and parcelling
 * share one Gson JSON form, and that form leaves out the transient parent and listener.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.obvalin.appdata.Constants;
import com.obvalin.retrofit2.CommonParamJson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A custom field of a task or of the signup template. app_side says what the agent may do with it:
 * "0" read it, "1" read and write it, "2" nothing (hidden), "3" read and write it, a table also
 * row by row. required "1" makes it mandatory. data is the template's value and fleet_data the
 * agent's; updatedValue, needsUpdate, needsSync and updatedTimestamp track a change not yet sent.
 * A field inside a conditional field knows its parent, the parent's label (parentLabel), the
 * option it hangs under (childLabel) and its nesting depth (conditionalLevel).
 */
public class CustomField implements Parcelable {
    private String label;
    /**
     * Maps the JSON key display_name; the other fields use their own names as JSON keys.
     */
    @SerializedName("display_name")
    private String displayName;
    private String data_type;
    private String app_side;
    private String required;
    private String data;
    private String fleet_data;
    private String input;
    private String value;
    private String template_id;
    private String appCheck;
    /**
     * Only 1 makes isBeforeStart true; any other value, including an absent one, means false.
     */
    private int before_start;
    private int attribute;
    private String expiry_date;
    private ArrayList<CustomFieldDropDownItem> dropdown;
    private ArrayList<ChildItem> childItemList;
    private ArrayList<Caption> caption;

    /**
     * Each of the four sync fields changes only through its own setter; no method here sets them
     * together.
     */
    private String updatedValue;
    private boolean needsUpdate;
    private boolean needsSync;
    private String updatedTimestamp;
    /**
     * When this is true, isReadOnly is true whatever app_side says.
     */
    private boolean isReadableFromProfile;

    private String parentLabel;
    private String childLabel;
    private int conditionalLevel;
    /**
     * transient keeps the parent out of Gson's JSON, so a copy read back from JSON or from a
     * parcel has no parent until setConditionalValues runs on it again.
     */
    private transient CustomField parentCustomField;
    /**
     * Also transient: a deserialized copy has no listener, so getView and getStatus return null
     * for it.
     */
    private transient Listener listener;

    /**
     * The view that shows a custom field and reports on it.
     */
    public interface Listener {
        View render(CustomField customField);

        /**
         * The view object itself, so the screen can reach it through its field.
         */
        Object getView();

        View getItemView();

        /**
         * Where the field's pending action (upload, update) stands, or null.
         */
        Constants.ActionEvent getStatus();

        /**
         * Points the view at this copy of its field.
         */
        void reflect(CustomField customField);
    }

    /**
     * The caption the agent gave one image of the field.
     */
    public static class Caption {
        private String image_url;
        private String caption_data;

        public Caption(String image_url, String caption_data) {
            this.image_url = image_url;
            this.caption_data = caption_data;
        }

        public String getImage_url() {
            return image_url;
        }

        public String getCaption_data() {
            return caption_data;
        }
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The name shown for the field: its display name, else its label with underscores as spaces.
     */
    public String getLabelName(Context context) {
        // A display name of only whitespace falls through to the label. A label first_name shows
        // as "first name", and a null label shows as an empty string.
        if (displayName != null && !displayName.trim().isEmpty()) return displayName;
        return label == null ? "" : label.replace('_', ' ');
    }

    public String getData_type() {
        return data_type;
    }

    /**
     * "3" gives 3. null, empty or non-numeric text all give 0, the read-only code, so a field with
     * a malformed app_side is shown but is never writable.
     */
    public int getApp_side() {
        try {
            return Integer.parseInt(app_side);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getApp_sideString() {
        return app_side;
    }

    public String getRequired() {
        return required;
    }

    public void setRequired(String required) {
        this.required = required;
    }

    public boolean isMandatory() {
        // Only the exact string "1" counts; null, "0" and "true" all leave the field optional.
        return "1".equals(required);
    }

    public boolean isShow() {
        // Hidden only for code 2, so a field whose app_side cannot be parsed reads as 0 and stays
        // visible.
        return getApp_side() != 2;
    }

    /**
     * Whether the agent may change the field at all (app_side "1" or "3").
     */
    public boolean isWritable() {
        return getApp_side() == 1 || getApp_side() == 3;
    }

    public boolean isReadOnly() {
        // A field with app_side "1" but readable from the profile is read-only, and a field with
        // app_side "0" is read-only in every case.
        return isReadableFromProfile || !isWritable();
    }

    public boolean isReadableFromProfile() {
        return isReadableFromProfile;
    }

    public void setReadableFromProfile(boolean readableFromProfile) {
        isReadableFromProfile = readableFromProfile;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFleet_data() {
        return fleet_data;
    }

    public void setFleet_data(String fleet_data) {
        this.fleet_data = fleet_data;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getValue() {
        return value;
    }

    public String getTemplate_id() {
        return template_id;
    }

    public String getAppCheck() {
        return appCheck;
    }

    /**
     * Whether the agent may fill the field before starting the task.
     */
    public boolean isBeforeStart() {
        return before_start == 1;
    }

    public int getAttribute() {
        return attribute;
    }

    public String getExpiry_date() {
        return expiry_date;
    }

    public void setExpiry_date(String expiry_date) {
        this.expiry_date = expiry_date;
    }

    public ArrayList<CustomFieldDropDownItem> getDropdown() {
        return dropdown;
    }

    public ArrayList<ChildItem> getChildItemList() {
        return childItemList;
    }

    public ArrayList<Caption> getCaption() {
        return caption;
    }

    /**
     * Takes the captions from the field's images: one per image that has a caption, keyed by its
     * url (or local path before upload).
     */
    public void setImageListItems(ArrayList<ImageListItem> imageListItems) {
        // Builds a fresh list and swaps it in at the end, so the old captions are dropped even
        // when no image has a caption; an empty input leaves an empty list, not null.
        ArrayList<Caption> captions = new ArrayList<>();
        for (ImageListItem item : imageListItems) {
            if (item.getCaption() == null || item.getCaption().isEmpty()) continue;
            // The server url wins once it is set; an image not yet uploaded is keyed by its local
            // path instead.
            String url = item.getServerUrl() != null && !item.getServerUrl().isEmpty() ? item.getServerUrl() : item.getImageUrl();
            captions.add(new Caption(url, item.getCaption()));
        }
        caption = captions;
    }

    public String getUpdatedValue() {
        return updatedValue;
    }

    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }

    public boolean needsUpdate() {
        return needsUpdate;
    }

    public boolean getNeedsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public boolean isNeedsSync() {
        return needsSync;
    }

    public boolean getNeedsSync() {
        return needsSync;
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    public String getUpdatedTimestamp() {
        return updatedTimestamp;
    }

    public void setUpdatedTimestamp(String updatedTimestamp) {
        this.updatedTimestamp = updatedTimestamp;
    }

    public String getParentLabel() {
        return parentLabel;
    }

    public String getChildLabel() {
        return childLabel;
    }

    public int getConditionalLevel() {
        return conditionalLevel;
    }

    /**
     * A conditional field sits one level below its parent's, and at 1 when it has no parent.
     */
    public void setConditionalLevel() {
        // Reads the parent's level at the time of the call, so the parent's level must be set
        // first; a parent at 2 gives 3.
        conditionalLevel = parentCustomField == null ? 1 : parentCustomField.conditionalLevel + 1;
    }

    /**
     * Hangs this field under a conditional parent: the parent's label, the chosen option and the
     * parent's level.
     */
    public void setConditionalValues(CustomField parentCustomField, String parentLabel, String childLabel) {
        this.parentCustomField = parentCustomField;
        this.parentLabel = parentLabel;
        this.childLabel = childLabel;
        // Copies the parent's level unchanged, or 0 when there is no parent; setConditionalLevel
        // is the method that adds one on top.
        this.conditionalLevel = parentCustomField == null ? 0 : parentCustomField.conditionalLevel;
    }

    public CustomField getParentCustomField() {
        return parentCustomField;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The view showing the field, or null when none has been rendered.
     */
    public Object getView() {
        return listener == null ? null : listener.getView();
    }

    public Constants.ActionEvent getStatus() {
        // Null when no view is attached, and isInComplete treats null as not busy.
        return listener == null ? null : listener.getStatus();
    }

    /**
     * A shown, writable field is incomplete while its view is still busy with it (uploading,
     * updating, deleting, retrying), or when it is mandatory and has no value.
     */
    public boolean isInComplete() {
        // Hidden or read-only fields never block, even when they are mandatory and empty.
        if (!isShow() || isReadOnly()) return false;
        Constants.ActionEvent status = getStatus();
        if (status != null && status.isProcessing()) return true;
        // A non-empty fleet_data wins. A mandatory field with an empty fleet_data and a data of
        // "abc" counts as complete; when both are null or empty, it is incomplete.
        String current = fleet_data != null && !fleet_data.isEmpty() ? fleet_data : data;
        return isMandatory() && (current == null || current.isEmpty());
    }

    /**
     * The level a field's value is sent at: conditional fields sit one level below the level they
     * store.
     */
    private int sendingLevel() {
        // The match ignores case. A null data_type matches neither name and counts as
        // non-conditional.
        boolean conditional = "Conditional-Checkbox".equalsIgnoreCase(data_type) || "Conditional-Dropdown".equalsIgnoreCase(data_type);
        // A Conditional-Dropdown stored at level 2 is sent at 1, while a text field at level 2 is
        // sent at 2; a conditional field at 0 stays at 0.
        return conditionalLevel > 0 && conditional ? conditionalLevel - 1 : conditionalLevel;
    }

    /**
     * Adds this field's label and value to the builder, shaped by nesting depth as in
     * RealmCustomFields, and returns the builder. Level 2 needs the parent field.
     */
    public CommonParamJson.Builder getParamsAccordingToLevel(CommonParamJson.Builder builder, Object data) {
        // The inner map filled only for level 2.
        CommonParamJson.Builder mBuilder = new CommonParamJson.Builder();
        // A level outside 0 to 2 matches no case, so the builder comes back unchanged.
        switch (sendingLevel()) {
            case 0:
                builder.add("custom_field_label", label)
                        .add("data", data);
                break;
            case 1:
                // Level 1 names the parent field by parentLabel and the chosen option by
                // childLabel, then this field as the item with its data.
                builder.add("custom_field_label", parentLabel)
                        .add("child_label", childLabel)
                        .add("item_label", label)
                        .add("data", data);
                break;
            case 2:
                // Level 2 nests. This field's option, label and data go into an inner map, and the
                // outer entry describes the parent one level up through the parent's own
                // parentLabel, childLabel and label.
                mBuilder.add("child_label", childLabel)
                        .add("item_label", label)
                        .add("data", data);
                builder.add("custom_field_label", parentCustomField.parentLabel)
                        .add("child_label", parentCustomField.childLabel)
                        .add("item_label", parentCustomField.label)
                        .add("data", mBuilder.build().getMap());
                break;
        }
        return builder;
    }

    /**
     * The same labels and value as the builder form, put into a JSON object, which is returned.
     */
    public JSONObject getParamsAccordingToLevel(JSONObject json, String data) throws JSONException {
        // Same level choice and shape as the builder overload. Android's JSONObject.put removes
        // the key when the value is null, so a null label or data leaves that key out.
        switch (sendingLevel()) {
            case 0:
                json.put("custom_field_label", label).put("data", data);
                break;
            case 1:
                json.put("custom_field_label", parentLabel).put("child_label", childLabel)
                        .put("item_label", label).put("data", data);
                break;
            case 2:
                JSONObject inner = new JSONObject().put("child_label", childLabel)
                        .put("item_label", label).put("data", data);
                json.put("custom_field_label", parentCustomField.parentLabel)
                        .put("child_label", parentCustomField.childLabel)
                        .put("item_label", parentCustomField.label).put("data", inner);
                break;
        }
        return json;
    }

    @Override
    public String toString() {
        // writeToParcel relies on this string, so changing toString changes the parcel format.
        return new Gson().toJson(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CustomField> CREATOR = new Creator<CustomField>() {
        @Override
        public CustomField createFromParcel(Parcel in) {
            // Gson rebuilds the field through the implicit no-arg constructor, and the parent and
            // listener come back null.
            return new Gson().fromJson(in.readString(), CustomField.class);
        }

        @Override
        public CustomField[] newArray(int size) {
            return new CustomField[size];
        }
    };
}
