// Stand-in for Play services' com.google.android.gms.common.GoogleApiAvailability: Play services are always present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * This always gives SUCCESS and ignores the context, unlike Play services, which checks the
     * device's installed services.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Services are present, so no code here is an error the user could resolve. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** Services are present, so there is no error to show a dialog for. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
