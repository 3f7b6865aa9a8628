// Stand-in for the maps utility library's com.google.maps.android.heatmaps.HeatmapTileProvider: keeps its points and settings; draws no tiles.
package com.google.maps.android.heatmaps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HeatmapTileProvider implements TileProvider {
    private final List<LatLng> data;
    private final int radius;
    private final Gradient gradient;
    private final double opacity;

    private HeatmapTileProvider(Builder builder) {
        data = builder.data;
        radius = builder.radius;
        gradient = builder.gradient;
        opacity = builder.opacity;
    }

    public List<LatLng> getData() {
        return data;
    }

    public int getRadius() {
        return radius;
    }

    public Gradient getGradient() {
        return gradient;
    }

    public double getOpacity() {
        return opacity;
    }

    public static class Builder {
        private List<LatLng> data;
        private int radius = 20;
        /**
         * Null unless set, unlike the library's builder, which starts from its default gradient.
         */
        private Gradient gradient;
        private double opacity = 0.7;

        public Builder data(Collection<LatLng> latLngs) {
            if (latLngs.isEmpty()) {
                throw new IllegalArgumentException("No input points.");
            }
            data = new ArrayList<>(latLngs);
            return this;
        }

        /**
         * Any radius is kept; the library's builder throws unless it is from 10 to 50.
         */
        public Builder radius(int radius) {
            this.radius = radius;
            return this;
        }

        public Builder gradient(Gradient gradient) {
            this.gradient = gradient;
            return this;
        }

        /**
         * Any opacity is kept; the library's builder throws outside 0 to 1.
         */
        public Builder opacity(double opacity) {
            this.opacity = opacity;
            return this;
        }

        public HeatmapTileProvider build() {
            if (data == null) {
                throw new IllegalStateException("No input data: you must use either .data or .weightedData before building");
            }
            return new HeatmapTileProvider(this);
        }
    }
}
