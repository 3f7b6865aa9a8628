package com.obvalin.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.utility.Log

/**
 * BootCompletedReceiver: receiver to receive broadcast upon reboot of mobile.
 * This receiver restarts the location update service after the device is rebooted
 */
class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.w(TAG, "====starting service...")
        try {
            val token = Dependencies.getAccessToken(context)
            // Restart tracking only when a non-blank access token is stored, so a logged-out
            // device does not start location updates after reboot.
            if (token.trim().isNotEmpty()) {
                Log.w(TAG, "==== service started")
                AppManager.getInstance().restartLocationUpdateService(context)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    internal val TAG = BootCompletedReceiver::class.java.name

}
