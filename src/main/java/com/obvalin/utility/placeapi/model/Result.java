package com.obvalin.utility.placeapi.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * One place of the details reply; geometry.location holds its coordinates.
 */
public class Result {

    private Geometry geometry;

    public Geometry getGeometry() {
        return geometry;
    }

    public static class Geometry {
        private Point location;

        public Point getLocation() {
            return location;
        }
    }

    public static class Point {
        private double lat;
        private double lng;

        public LatLng getLatLng() {
            return new LatLng(lat, lng);
        }
    }
}
