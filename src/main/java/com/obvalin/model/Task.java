/*
 * Models one task as read by Gson and turns its raw strings into what screens need: the status and
 * type constants, a point on the map, formatted times, and the rules for editing custom fields.
 * All status checks go through getTaskStatus. All time text goes through timeOfTask, parse and
 * format, which read server times in English and return "" when a time is missing or unreadable.
 * absorb refreshes an existing object in place from a newer copy. The whole object travels as its
 * Gson JSON, both for storage and in parcels, so transient fields are dropped on the way.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A task (job) of the agent, as the server sends it. Times are "yyyy-MM-dd HH:mm:ss": a pickup
 * happens at job_pickup_datetime, a delivery at job_delivery_datetime, and an appointment or
 * field-workforce task runs from the first to the second. job_status is a Constants.TaskStatus
 * value and job_type a Constants.TaskType value. Tasks with the same pickup_delivery_relationship
 * are linked; tasks with a route_id belong to that route. vertical 1 is a taxi ride. The task is
 * stored in Realm as its JSON (toString) and parsed back.
 */
public class Task implements Parcelable {
    /**
     * The one pattern every stored time is read with; format also uses it to write a time back in
     * server form.
     */
    private static final String SERVER_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private String job_id;
    private String fleet_id;
    private String job_status;
    /**
     * Stays -1 until the reply sets a type, so an absent job_type is never read as type 0.
     */
    private int job_type = -1;
    private String job_description;
    private String customer_username;
    private String customer_email;
    private String customer_phone;
    private String job_address;
    private String job_latitude;
    private String job_longitude;
    private String job_pickup_datetime;
    private String job_delivery_datetime;
    private String barcode;
    private String order_id;
    private String tags;
    private String pickup_delivery_relationship;
    private int has_pickup;
    private int has_delivery;
    private int vertical;
    private String route_id;
    private int route_number;
    private int parent_route_number;
    private boolean is_last_route_task;
    private int related_job_count;
    private ArrayList<Integer> related_job_indexes;
    private int more_task_count;
    private boolean is_delivery_disable;
    private int otp_verified;
    private int images_caption;
    private Fields fields;
    /**
     * Starts empty, so a reply that omits the history still gives an empty list here.
     */
    private ArrayList<TaskHistory> task_history = new ArrayList<>();
    /**
     * Not transient, so it goes into the JSON and the parcel; absorb leaves it as it is.
     */
    private int linkedLineStatus;
    /**
     * Transient, so Gson leaves it out of toString and the parcel; a task read back always has it
     * false.
     */
    private transient boolean isFilterEnabled;

    /**
     * The task's custom fields and extras (the invoice).
     */
    public static class Fields {
        private ArrayList<CustomField> custom_field;
        private Extras extras;

        public ArrayList<CustomField> getCustom_field() {
            return custom_field;
        }

        public Extras getExtras() {
            return extras;
        }

        public void setExtras(Extras extras) {
            this.extras = extras;
        }
    }

    public String getJob_id() {
        return job_id;
    }

    public String getFleet_id() {
        return fleet_id;
    }

    public String getJobStatus() {
        return job_status;
    }

    public String getJob_status() {
        return job_status;
    }

    public void setJob_status(String job_status) {
        this.job_status = job_status;
    }

    public int getJobType() {
        return job_type;
    }

    public Constants.TaskStatus getTaskStatus() {
        // Integer.parseInt throws NumberFormatException for null as well as for bad text, so both
        // a missing and a non-numeric status give NONE.
        try {
            return Constants.TaskStatus.getTaskStatusByValue(Integer.parseInt(job_status));
        } catch (NumberFormatException e) {
            return Constants.TaskStatus.NONE;
        }
    }

    /**
     * The label of the status the task has reached.
     */
    public int getTaskStatusDescription() {
        // Reached through getTaskStatus, as are the marker icons below, so a missing status gives
        // NONE's label and icons.
        return getTaskStatus().passiveResourceId;
    }

    public int getMarkerIcon() {
        return getTaskStatus().markerResourceId;
    }

    public int getSelectedMarkerIcon() {
        return getTaskStatus().selectedMarkerResourceId;
    }

    public Constants.TaskType getTaskType() {
        return Constants.TaskType.getTaskByValue(job_type);
    }

    /**
     * Successful, failed, partial, cancelled or declined: nothing more is done on it.
     */
    public boolean isCompleted() {
        // Built on getTaskStatus, so a task with a missing or unreadable status counts as none of
        // completed, in progress or next-start.
        Constants.TaskStatus status = getTaskStatus();
        return status == Constants.TaskStatus.SUCCESSFUL || status == Constants.TaskStatus.FAILED
                || status == Constants.TaskStatus.PARTIAL || status == Constants.TaskStatus.CANCELED
                || status == Constants.TaskStatus.DECLINED;
    }

    /**
     * Started or arrived.
     */
    public boolean isInProgress() {
        Constants.TaskStatus status = getTaskStatus();
        return status == Constants.TaskStatus.STARTED || status == Constants.TaskStatus.ARRIVED;
    }

    /**
     * Assigned or accepted, so its next step is to start.
     */
    public boolean isNextStatusIsStart() {
        Constants.TaskStatus status = getTaskStatus();
        return status == Constants.TaskStatus.ASSIGNED || status == Constants.TaskStatus.ACCEPTED;
    }

    /**
     * Only vertical 1 counts; 0, the default when the reply omits it, does not.
     */
    public boolean isTaxiTask() {
        return vertical == 1;
    }

    public int getVertical() {
        return vertical;
    }

    public String getJob_description() {
        return job_description;
    }

    public String getCustomerName() {
        // Null becomes "" here and in getJobAddress, so views can show it directly; email and
        // phone come back as sent.
        return customer_username == null ? "" : customer_username;
    }

    public String getCustomer_email() {
        return customer_email;
    }

    public String getPhoneNumber() {
        return customer_phone;
    }

    public String getJobAddress() {
        return job_address == null ? "" : job_address;
    }

    /**
     * Where the task is, or null when the server sent no coordinates.
     */
    public LatLng getLatLng() {
        // Double.parseDouble throws NullPointerException on null and NumberFormatException on
        // blank or bad text, and both give null. Example: "12.97" and "77.59" give LatLng(12.97,
        // 77.59), while "" gives null.
        try {
            return new LatLng(Double.parseDouble(job_latitude), Double.parseDouble(job_longitude));
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    public void setLatLng(LatLng latLng) {
        // Stores the point back as text, so getLatLng parses the same numbers again.
        job_latitude = String.valueOf(latLng.latitude);
        job_longitude = String.valueOf(latLng.longitude);
    }

    public String getJobPickupDatetime() {
        return job_pickup_datetime;
    }

    public void setJobPickupDatetime(String jobPickupDatetime) {
        this.job_pickup_datetime = jobPickupDatetime;
    }

    public String getJobDeliverDatetime() {
        return job_delivery_datetime;
    }

    public void setJobDeliveryDatetime(String jobDeliveryDatetime) {
        this.job_delivery_datetime = jobDeliveryDatetime;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getTags() {
        return tags;
    }

    public String getPickupDeliveryRelationship() {
        return pickup_delivery_relationship;
    }

    /**
     * The flags arrive as ints, and only 1 means true.
     */
    public boolean hasPickup() {
        return has_pickup == 1;
    }

    public boolean hasDelivery() {
        return has_delivery == 1;
    }

    public boolean isRoutedTask() {
        // An empty route_id counts the same as none.
        return route_id != null && !route_id.isEmpty();
    }

    public String getRoute_id() {
        return route_id;
    }

    public int getRouteNumber() {
        return route_number;
    }

    public int getParentRouteNumber() {
        return parent_route_number;
    }

    public boolean isLastRouteTask() {
        return is_last_route_task;
    }

    public int getRelated_job_count() {
        return related_job_count;
    }

    public ArrayList<Integer> getRelated_job_indexes() {
        return related_job_indexes;
    }

    public int getMoreTaskCount() {
        return more_task_count;
    }

    public boolean isDeliveryDisable() {
        return is_delivery_disable;
    }

    public int getOtpVerified() {
        return otp_verified;
    }

    public void setOtpVerified(int otpVerified) {
        this.otp_verified = otpVerified;
    }

    /**
     * Whether images added to the task's fields ask for a caption.
     */
    public boolean hasImagesCaption() {
        return images_caption == 1;
    }

    public Fields getFields() {
        return fields;
    }

    public ArrayList<TaskHistory> getTask_history() {
        return task_history;
    }

    public int getLinkedStatus() {
        return linkedLineStatus;
    }

    public int getLinkedLineStatus() {
        return linkedLineStatus;
    }

    public void setLinkedLineStatus(int linkedLineStatus) {
        this.linkedLineStatus = linkedLineStatus;
    }

    /**
     * Whether the list showing the task is filtered, so its route links are not drawn.
     */
    public boolean isFilterEnabled() {
        return isFilterEnabled;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        isFilterEnabled = filterEnabled;
    }

    public boolean hasCustomFields() {
        // Checks each level for null, so a task without fields, or with an empty list, gives
        // false.
        return fields != null && fields.custom_field != null && !fields.custom_field.isEmpty();
    }

    private boolean hasHistory(String prefix) {
        // A null list or an entry with a null type counts as no match. The prefix is matched only
        // at the start of the type, so "text_" finds "text_added" but not "note_text_".
        if (task_history == null) return false;
        for (TaskHistory history : task_history) {
            if (history.getType() != null && history.getType().startsWith(prefix)) return true;
        }
        return false;
    }

    public boolean hasNotes() {
        return hasHistory("text_");
    }

    public boolean hasBarcode() {
        return hasHistory("barcode_");
    }

    /**
     * The agent may change the field when it is writable and the task allows it: always on the
     * edit-task screen; otherwise only while the task is not completed, and either in progress
     * or for fields that may be filled before the start.
     */
    public boolean isEditable(CustomField customField, boolean isEditTask) {
        // The checks run in order: an unwritable field stops first, the edit screen then allows
        // everything left, and a completed task stops next. Example: a writable field not marked
        // before-start on an ASSIGNED task gives false, and true once the task is STARTED.
        if (customField == null || !customField.isWritable()) return false;
        if (isEditTask) return true;
        if (isCompleted()) return false;
        return isInProgress() || customField.isBeforeStart();
    }

    /**
     * The required mark shows on a mandatory field the agent can still fill and that has no
     * value yet.
     */
    public boolean isShowRequired(CustomField customField, boolean isEditTask) {
        if (customField == null || !customField.isMandatory() || !isEditable(customField, isEditTask)) return false;
        // fleet_data is read first and data is the fallback, so a value in either one hides the
        // mark.
        String value = customField.getFleet_data();
        if (value == null || value.isEmpty()) value = customField.getData();
        return value == null || value.isEmpty();
    }

    /**
     * When the task starts: the delivery time for a delivery, the pickup time otherwise.
     */
    String timeOfTask() {
        // Every type but DELIVERY uses the pickup time, appointments included; getTimeOfTask adds
        // their end time itself.
        return getTaskType() == Constants.TaskType.DELIVERY ? job_delivery_datetime : job_pickup_datetime;
    }

    private static Date parse(String dateTime) {
        // Uses a fresh SimpleDateFormat per call, since one instance must not be shared across
        // threads; null and unparseable text both give null.
        if (dateTime == null) return null;
        try {
            // The English locale keeps the parse independent of the device language.
            return new SimpleDateFormat(SERVER_DATE_TIME, Locale.ENGLISH).parse(dateTime);
        } catch (ParseException e) {
            return null;
        }
    }

    static String format(String dateTime, String pattern, Locale locale) {
        Date date = parse(dateTime);
        // Always returns text, never null: "" for a missing or unreadable time. Example: a pickup
        // at 14:30:00 with the pattern "hh:mm a" gives "02:30 PM".
        return date == null ? "" : new SimpleDateFormat(pattern, locale).format(date);
    }

    /**
     * The task's time in the fleet's time format; for an appointment or field-workforce task its
     * start and end, e.g. "09:00 AM - 10:30 AM".
     */
    public String getTimeOfTask(Context context) {
        String pattern = Dependencies.getTimeFormat(context);
        Locale locale = Dependencies.getLocale(context);
        Constants.TaskType type = getTaskType();
        // Both ends are formatted separately, so an unreadable end still gives the start followed
        // by " - ".
        if (type == Constants.TaskType.APPOINTMENT || type == Constants.TaskType.MOBILE_WORKFORCE) {
            return format(job_pickup_datetime, pattern, locale) + " - " + format(job_delivery_datetime, pattern, locale);
        }
        return format(timeOfTask(), pattern, locale);
    }

    /**
     * The task's time in the fleet's date-and-time format with English names, which is how the
     * task lists parse it back to sort.
     */
    public String getTimeOfTaskForSorting(Context context) {
        // English names keep month and day names parseable whatever the fleet's locale.
        return format(timeOfTask(), Dependencies.getDateAndTimeFormat(context), Locale.ENGLISH);
    }

    /**
     * Midnight of the task's day.
     */
    public Date getOnlyDateOfTask(Context context) {
        // Starts from now, so a missing or unreadable time yields today's midnight.
        Calendar calendar = Calendar.getInstance();
        Date date = parse(timeOfTask());
        if (date != null) calendar.setTime(date);
        // Clearing every field below the day makes tasks of the same day compare equal.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The task's day, "yyyy-MM-dd".
     */
    public String getDateAsString() {
        return format(timeOfTask(), "yyyy-MM-dd", Locale.ENGLISH);
    }

    /**
     * The start (pickup time) as "yyyy-MM-dd HH:mm:ss", the form the edit screen parses and sends
     * back.
     */
    public String getStartDateTime(Context context) {
        // Parsing and reformatting with one pattern gives "" for unreadable text rather than
        // passing that text on.
        return format(job_pickup_datetime, SERVER_DATE_TIME, Locale.ENGLISH);
    }

    /**
     * The end (delivery time) as "yyyy-MM-dd HH:mm:ss".
     */
    public String getEndDateTime(Context context) {
        return format(job_delivery_datetime, SERVER_DATE_TIME, Locale.ENGLISH);
    }

    public String getTaskTypeText(Context context) {
        // The label comes through Restring from the type's resource id.
        return Restring.getString(context, getTaskType().resourceId);
    }

    /**
     * Takes over everything the server or another screen now says about this task.
     */
    public void absorb(Task task) {
        // Copies every field the server sends, taking the lists and fields by reference, so this
        // object and the given one share them afterwards. linkedLineStatus and isFilterEnabled
        // keep this object's values.
        job_id = task.job_id;
        fleet_id = task.fleet_id;
        job_status = task.job_status;
        job_type = task.job_type;
        job_description = task.job_description;
        customer_username = task.customer_username;
        customer_email = task.customer_email;
        customer_phone = task.customer_phone;
        job_address = task.job_address;
        job_latitude = task.job_latitude;
        job_longitude = task.job_longitude;
        job_pickup_datetime = task.job_pickup_datetime;
        job_delivery_datetime = task.job_delivery_datetime;
        barcode = task.barcode;
        order_id = task.order_id;
        tags = task.tags;
        pickup_delivery_relationship = task.pickup_delivery_relationship;
        has_pickup = task.has_pickup;
        has_delivery = task.has_delivery;
        vertical = task.vertical;
        route_id = task.route_id;
        route_number = task.route_number;
        parent_route_number = task.parent_route_number;
        is_last_route_task = task.is_last_route_task;
        related_job_count = task.related_job_count;
        related_job_indexes = task.related_job_indexes;
        more_task_count = task.more_task_count;
        is_delivery_disable = task.is_delivery_disable;
        otp_verified = task.otp_verified;
        images_caption = task.images_caption;
        fields = task.fields;
        task_history = task.task_history;
    }

    /**
     * The task as JSON, the form the server sends and Realm keeps.
     */
    @Override
    public String toString() {
        // Gson skips transient fields, so this JSON holds every other field, linkedLineStatus
        // included.
        return new Gson().toJson(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel carries the single JSON string, so its reader needs only one readString.
        dest.writeString(toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Task> CREATOR = new Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            // Rebuilt by Gson from that JSON, so every field Gson can fill returns, and transient
            // ones come back at their defaults.
            return new Gson().fromJson(in.readString(), Task.class);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };
}
