/*
 * Reacts to activity transition broadcasts from Play services while the user is logged in. Only
 * the newest event in each batch decides the outcome. Entering STILL queues a StillEnterWorker to
 * run after five minutes and records the still flag as true. Any other newest event cancels that
 * pending work, records false and reapplies the current fleet status. Scheduling and cancelling
 * share the unique work name, which ties the two paths together.
 */
package com.obvalin.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.utility.Log

import java.util.concurrent.TimeUnit

class UserActivityRecognitionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (ActivityTransitionResult.hasResult(intent)) {
            val result = ActivityTransitionResult.extractResult(intent)
            Log.e(TAG, "onReceive:: Activity Recognition")
            if (AppManager
                            .getInstance().isLoggedIn(context) && result != null) {
                // An empty or absent event list leaves the flag and the pending work untouched.
                if (result!!.transitionEvents != null && result!!.transitionEvents.size > 0) {
                    // Builds a summary such as "Vehicle-Exit,Still-Enter,"; a transitionType of 0
                    // reads as enter, and any other value reads as exit.
                    val stringBuilder = StringBuilder()
                    for (event in result.transitionEvents) {
                        stringBuilder
                                .append(getEventName(event))
                                .append(if (event.transitionType == 0) "-Enter," else "-Exit,")
                    }
                    // The last element is treated as the newest, so this relies on the list being
                    // in time order.
                    val latestEvent = result.transitionEvents
                            .get(result.transitionEvents.size - 1)
                    if (latestEvent.activityType == DetectedActivity.STILL && latestEvent.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                        scheduleWorkerToStopTracking()
                        Dependencies.saveActivityStillStatus(context, true)
                    } else {
                        Log.e(TAG, "onReceive:: Cancel Unique Work")
                        // Cancelling under the same name drops a stop request still waiting out
                        // its five-minute delay.
                        WorkManager.getInstance().cancelUniqueWork(UNIQUE_KEY)
                        Dependencies.saveActivityStillStatus(context, false)
                        // Writes back the fleet status it just read, so setFleetStatus runs again
                        // with an unchanged value.
                        AppManager.getInstance().setFleetStatus(context, AppManager.getInstance().getFleetStatus(context))
                    }
                }
            }
        }
    }

    private fun scheduleWorkerToStopTracking() {
        Log.e(TAG, "Schedule Worker to stop Tracking")
        val still = OneTimeWorkRequest.Builder(StillEnterWorker::class.java)
                .setInitialDelay(INITIAL_DELAY.toLong(), TimeUnit.MINUTES)
                .build()
        // With KEEP, a new request is discarded while one named "709" is still pending, so
        // repeated STILL entries do not push the five minutes back.
        WorkManager.getInstance().enqueueUniqueWork(UNIQUE_KEY, ExistingWorkPolicy.KEEP, still)
    }

    /**
     * Activity types outside the six listed, such as TILTING or UNKNOWN, are labelled "Unknown".
     */
    private fun getEventName(event: ActivityTransitionEvent): String {
        when (event.activityType) {
            DetectedActivity.IN_VEHICLE -> return "Vehicle"
            DetectedActivity.ON_BICYCLE -> return "Cycle"
            DetectedActivity.ON_FOOT -> return "Foot"
            DetectedActivity.STILL -> return "Still"
            DetectedActivity.WALKING -> return "Walking"
            DetectedActivity.RUNNING -> return "Running"
            else -> return "Unknown"
        }
    }

    companion object {
        const val UNIQUE_KEY = "709"
        private const val INITIAL_DELAY = 5
        private const val TAG = "UserActivityRecognitionReceiver"
    }
}
