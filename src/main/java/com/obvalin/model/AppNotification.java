/*
 * Getters expose the parsed push as it came. format turns the server's date, or failing that the
 * arrival stamp, into display text. The save methods hand the object either to
 * NotificationOperations for the list or to Prefs under a single key. Parcelling goes through Gson
 * both ways, so every field, jobs included, crosses as one JSON string.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.obvalin.appdata.Constants;
import com.obvalin.database.NotificationOperations;
import com.obvalin.utility.Prefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A push from the server, sent as JSON in the message's "message" entry. flag says what happened
 * (e.g. 1 new task, 2 task updated, 4 task deleted, 14 location mode changed, 15 registration
 * status changed, 16 reset); accept_button picks the notification's action (0 acknowledge,
 * 1 accept, 2 ok). The device stamps arrived_at (epoch milliseconds) when it arrives.
 */
public class AppNotification implements Parcelable {
    /**
     * saveToSharedPreferences and resetNotification share this key, so the reset removes exactly
     * what the save stored.
     */
    private static final String PREFS_KEY = "app_notification";

    private int flag;
    private int job_id;
    private List<Integer> job_ids;
    /**
     * Stays -1 when a push read through Gson lacks job_type, because Gson then uses the no-arg
     * constructor and keeps field initializers for keys that are absent.
     */
    private int job_type = -1;
    private String message;
    private String cust_name = "";
    private String address = "";
    private String date;
    private String arrived_at;
    /**
     * Also -1 when absent, which matches none of the button codes 0, 1 or 2.
     */
    private int accept_button = -1;
    private int is_available;
    private int battery_usage;
    private int registration_status;
    private String admin_action_message;
    /**
     * Starts empty, so a push without jobs gives an empty list rather than null.
     */
    private ArrayList<NewTask> jobs = new ArrayList<>();

    public int getFlag() {
        return flag;
    }

    public int getJob_id() {
        return job_id;
    }

    public List<Integer> getJob_ids() {
        return job_ids;
    }

    public Constants.TaskType getJob_type() {
        // The raw code, -1 when missing, is never returned; callers only get what
        // Constants.TaskType.getTaskByValue maps it to.
        return Constants.TaskType.getTaskByValue(job_type);
    }

    public String getMessage() {
        return message;
    }

    public String getCust_name() {
        return cust_name;
    }

    public String getAddress() {
        return address;
    }

    public String getArrived_at() {
        return arrived_at;
    }

    /**
     * Expects epoch milliseconds as decimal digits, because format reads this value with
     * Long.parseLong when it falls back to it.
     */
    public void setArrived_at(String arrived_at) {
        this.arrived_at = arrived_at;
    }

    public int getAccept_button() {
        return accept_button;
    }

    public int getIs_available() {
        return is_available;
    }

    public int getBattery_usage() {
        return battery_usage;
    }

    public int getRegistration_status() {
        return registration_status;
    }

    public String getAdmin_action_message() {
        return admin_action_message;
    }

    public ArrayList<NewTask> getJobs() {
        return jobs;
    }

    /**
     * When it happened, as "12 Mar 2021, Friday": the server's date ("yyyy-MM-dd HH:mm:ss") if it
     * sent one, else the arrival time; "" when neither is known.
     */
    public String getDate(Context context) {
        return format(context, "dd MMM yyyy, EEEE");
    }

    /**
     * The time of day it happened, e.g. "09:30 AM", or "" when not known.
     */
    public String getTime(Context context) {
        return format(context, "hh:mm a");
    }

    /**
     * getDate and getTime both use this one choice of instant, so the date and the time of a
     * notification always describe the same moment.
     */
    private String format(Context context, String pattern) {
        Date when = null;
        if (date != null && !date.isEmpty()) {
            try {
                // The date is parsed with English rules in the device's default time zone. A
                // malformed date is ignored and leaves when null, so the arrival time is tried
                // next.
                when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(date);
            } catch (ParseException ignored) {
            }
        }
        if (when == null && arrived_at != null && !arrived_at.isEmpty()) {
            when = new Date(Long.parseLong(arrived_at));
        }
        // When neither source gives an instant, both getters return an empty string.
        if (when == null) return "";
        // Output follows the first locale of the app's configuration, so month, weekday and AM/PM
        // text appear in the agent's language. In an English locale, a server time of 13:05:00
        // with the pattern hh:mm a becomes 01:05 PM.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return new SimpleDateFormat(pattern, locale).format(when);
    }

    /**
     * Keeps it in the notifications list on the device.
     */
    public void saveToDatabase(Context context) {
        // A new NotificationOperations is opened for each call and closed right after its single
        // insert.
        NotificationOperations operations = new NotificationOperations(context);
        operations.insert(this);
        operations.close();
    }

    /**
     * Keeps it as the latest notification in the preferences.
     */
    public void saveToSharedPreferences(Context context) {
        Prefs.with(context).save(PREFS_KEY, this);
    }

    /**
     * Forgets the latest notification kept in the preferences.
     */
    public static void resetNotification(Context context) {
        Prefs.with(context).remove(PREFS_KEY);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object is written as one Gson JSON string, and createFromParcel reads exactly
        // one string back, so the two sides must stay in step.
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppNotification> CREATOR = new Creator<AppNotification>() {
        @Override
        public AppNotification createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), AppNotification.class);
        }

        @Override
        public AppNotification[] newArray(int size) {
            return new AppNotification[size];
        }
    };
}
