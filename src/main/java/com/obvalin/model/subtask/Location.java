/*
 * Carries a place between components in a Parcel and turns it into a Maps LatLng for drawing.
 * writeToParcel and the Parcel constructor both use the order add, lat, lng. If one of them
 * changes and the other does not, values are read into the wrong fields.
 */
package com.obvalin.model.subtask;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A picked place: its address ("add") and coordinates ("lat", "lng"), as a table location cell
 * stores it.
 */
public class Location implements Parcelable {
    private String add;
    private double lat;
    private double lng;

    /**
     * This constructor leaves add null.
     */
    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    protected Location(Parcel in) {
        add = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
    }

    public String getAdd() {
        return add;
    }

    /**
     * Makes a new LatLng from the stored doubles on each call.
     */
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(add);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
}
