// Stand-in for Play services' com.google.android.gms.common.GooglePlayServicesUtil: Play services are always present.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always success in this stub; Play services checks the device.
        return ConnectionResult.SUCCESS;
    }
}
