// Stand-in for Play services' com.google.android.gms.security.ProviderInstaller: the JVM's security provider is already current.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ProviderInstaller {
    private ProviderInstaller() {
    }

    /** Reports on the main thread that the provider is installed. */
    public static void installIfNeededAsync(Context context, ProviderInstallListener listener) {
        // Always succeeds in this stub, while Play services may call onProviderInstallFailed
        // instead.
        new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
    }

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }
}
