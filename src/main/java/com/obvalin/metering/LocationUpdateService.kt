/*
 * onStartCommand runs on every start, so each start puts the service in the foreground again,
 * starts the calculator and registers the still-activity transitions again. The broadcast
 * PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so repeated registrations target the
 * same receiver intent. onDestroy stops the calculator. START_STICKY asks the system to restart
 * the service after it is killed; the intent is then null, which this code does not read.
 */
package com.obvalin.metering

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.obvalin.R
import com.obvalin.receiver.UserActivityRecognitionReceiver

/**
 * Location tracking of the logged-in agent: while it runs, GpsDistanceCalculator takes fixes and
 * records the path. Started again (AppManager.restartLocationUpdateService) the calculator
 * reconnects with the current location mode and keeps its totals; stopped (logout, off duty,
 * standing still) it ends the track. Runs in the foreground with an ongoing notification, as
 * Android requires for tracking.
 */
class LocationUpdateService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground comes first because Android requires a service started as foreground to
        // call it soon after starting, or the service is stopped with an error.
        startForeground(NOTIFICATION_ID, buildNotification())
        GpsDistanceCalculator.getInstance(this).start()
        // Standing still and moving again come from Play services to UserActivityRecognitionReceiver, which stops and resumes tracking.
        ActivityRecognition.getClient(this).requestActivityTransitionUpdates(ActivityTransitionRequest(listOf(ActivityTransition.ACTIVITY_TRANSITION_ENTER, ActivityTransition.ACTIVITY_TRANSITION_EXIT)
            .map { ActivityTransition.Builder().setActivityType(DetectedActivity.STILL).setActivityTransition(it).build() }),
            PendingIntent.getBroadcast(this, 0, Intent(this, UserActivityRecognitionReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
        return START_STICKY
    }

    override fun onDestroy() {
        GpsDistanceCalculator.getInstance(this).stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(): android.app.Notification {
        // Notification channels exist only from Android 8.0; on earlier versions
        // NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists is allowed, so doing it on every start does
            // no harm.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_notif)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.location_tracking_text))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "location_tracking"
        private const val NOTIFICATION_ID = 4182
    }
}
