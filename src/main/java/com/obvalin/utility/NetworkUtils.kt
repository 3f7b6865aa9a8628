/*
 * Checks whether the device has a connected network before a server call.
 */
package com.obvalin.utility

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /**
     * True when the active network is connected.
     */
    @JvmStatic
    fun isDeviceOnline(context: Context?): Boolean {
        // A null context or a missing service gives a null manager, and the result is then false.
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        @Suppress("DEPRECATION")
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
