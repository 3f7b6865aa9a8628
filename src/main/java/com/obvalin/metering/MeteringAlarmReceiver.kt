/*
 * Cancels the alarm notification for location not updating through the system NotificationManager,
 * by the fixed NOTIFICATION_ID; when the service is unavailable, nothing happens.
 */
package com.obvalin.metering

import android.app.NotificationManager
import android.content.Context

/**
 * The metering alarm notification (location not updating); cancelled as soon as a fix arrives.
 */
object MeteringAlarmReceiver {

    private const val NOTIFICATION_ID = 4183

    @JvmStatic
    fun cancelNotification(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.cancel(NOTIFICATION_ID)
    }
}
