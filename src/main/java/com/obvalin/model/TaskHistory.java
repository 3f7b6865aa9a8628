/*
 * Holds one history entry, made either empty and filled through setters or from id, type,
 * description and time. Latitude and longitude have no setter or constructor parameter here, so
 * this class's own code never sets them. nowInUtc gives the time text in the format entries
 * record.
 */
package com.obvalin.model;

/**
 * One entry of a task's history: a note, barcode or image added, updated or deleted (type, e.g.
 * "text_added"; an image's caption in extra_fields), with where and when (UTC) it happened. Entries made offline carry an id that
 * starts with "offline" until they are synced.
 */
public class TaskHistory {
    private String id;
    private String type;
    private String description;
    private String latitude;
    private String longitude;
    private String creation_datetime;
    private String extra_fields;

    public TaskHistory() {
    }

    /**
     * Leaves latitude, longitude and extra_fields null.
     */
    public TaskHistory(String id, String type, String description, String creation_datetime) {
        this.id = id;
        this.type = type;
        this.description = description;
        this.creation_datetime = creation_datetime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getCreation_datetime() {
        return creation_datetime;
    }

    public String getExtra_fields() {
        return extra_fields;
    }

    public void setExtra_fields(String extra_fields) {
        this.extra_fields = extra_fields;
    }

    /**
     * The current time in UTC, as history entries record it, e.g. 2024-01-05T09:30:00.000Z.
     */
    static String nowInUtc() {
        // A new formatter is made per call because SimpleDateFormat keeps mutable state and is not
        // thread-safe. Locale.ENGLISH keeps the digits ASCII whatever the device language is.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.ENGLISH);
        // The trailing 'Z' in the pattern is a literal, so the text is correct only because the
        // zone is set to UTC here.
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date());
    }
}
