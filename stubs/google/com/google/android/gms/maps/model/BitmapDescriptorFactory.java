// Stand-in for Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        // Play services throws here before maps initialisation; this stub doesn't.
        return new BitmapDescriptor(resourceId);
    }
}
