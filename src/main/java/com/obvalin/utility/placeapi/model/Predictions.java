package com.obvalin.utility.placeapi.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obvalin.model.subtask.Location;

/**
 * One place found by the search (or by reverse geocoding). The coordinates come with the search
 * result or later from the place details call.
 */
public class Predictions {

    private String placeID;
    private String name;
    private String address;
    private LatLng latLng;

    public String getPlaceID() {
        return placeID;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    /**
     * The place as a location value: the same address/lat/lng shape the table fields store.
     */
    public Location getLocation() {
        JsonObject json = new JsonObject();
        json.addProperty("add", address);
        json.addProperty("lat", latLng == null ? "" : String.valueOf(latLng.latitude));
        json.addProperty("lng", latLng == null ? "" : String.valueOf(latLng.longitude));
        return new Gson().fromJson(json, Location.class);
    }
}
