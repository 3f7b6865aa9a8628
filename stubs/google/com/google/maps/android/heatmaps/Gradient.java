// Stand-in for the maps utility library's com.google.maps.android.heatmaps.Gradient: heat map colours and where each starts.
package com.google.maps.android.heatmaps;

public class Gradient {
    public final int[] mColors;
    public final float[] mStartPoints;

    /**
     * Unlike the library's Gradient, no colour map size is kept and no colour map is generated.
     */
    public Gradient(int[] colors, float[] startPoints) {
        if (colors.length != startPoints.length) {
            throw new IllegalArgumentException("colors and startPoints should be same length");
        }
        if (colors.length == 0) {
            throw new IllegalArgumentException("No colors have been defined");
        }
        for (int i = 1; i < startPoints.length; i++) {
            if (startPoints[i] <= startPoints[i - 1]) {
                throw new IllegalArgumentException("startPoints should be in increasing order");
            }
        }
        mColors = colors.clone();
        mStartPoints = startPoints.clone();
    }
}
