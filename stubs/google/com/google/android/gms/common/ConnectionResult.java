// Stand-in for Play services' com.google.android.gms.common.ConnectionResult: the result codes.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    /**
     * The constructor is private here, unlike Play services, whose ConnectionResult constructors
     * are public.
     */
    private ConnectionResult() {
    }
}
