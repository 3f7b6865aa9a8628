/*
 * The context and intent are ignored, so any broadcast reaching this receiver stops the current
 * sound, whichever notification was dismissed.
 */
package com.obvalin.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Gets the delete intent of a push notification: dismissing it stops the tone and vibration
 * MyFirebaseMessagingService plays for it.
 */
class OnNotificationCancelReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        MyFirebaseMessagingService.cancelNotificationSound()
    }
}
