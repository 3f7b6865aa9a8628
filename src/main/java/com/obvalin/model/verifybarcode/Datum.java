/*
 * Gson reads each barcode entry from the server's reply, mapping the snake_case keys to these
 * fields. Only fleetData and isVerified have setters, so a scan can update those two while data
 * and displayName stay as received.
 */
package com.obvalin.model.verifybarcode;

import com.google.gson.annotations.SerializedName;

/**
 * One barcode to verify: the expected code (data), its label, the scanned code (fleet_data) and
 * is_verified 1 once scanned.
 */
public class Datum {
    private String data;
    @SerializedName("display_name")
    private String displayName;
    @SerializedName("fleet_data")
    private String fleetData;
    @SerializedName("is_verified")
    private int isVerified;

    public String getData() {
        return data;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFleetData() {
        return fleetData;
    }

    public void setFleetData(String fleetData) {
        this.fleetData = fleetData;
    }

    public int getIsVerified() {
        return isVerified;
    }

    public void setIsVerified(int isVerified) {
        this.isVerified = isVerified;
    }
}
