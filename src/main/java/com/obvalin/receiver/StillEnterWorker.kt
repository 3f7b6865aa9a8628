/*
 * WorkManager runs doWork on a background thread. It stops LocationUpdateService and returns
 * success, so WorkManager does not retry the work.
 */
package com.obvalin.receiver

import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.obvalin.metering.LocationUpdateService
import com.obvalin.utility.Log

/**
 * Runs when the agent has stood still for UserActivityRecognitionReceiver's delay: stops location
 * tracking. Moving again cancels it, or restarts tracking through the fleet status.
 */
class StillEnterWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        Log.e("StillEnterWorker", "Still: stop tracking")
        // If the service is not running, stopService does nothing and this still returns success.
        applicationContext.stopService(Intent(applicationContext, LocationUpdateService::class.java))
        return Result.success()
    }
}
