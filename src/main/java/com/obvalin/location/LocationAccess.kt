/*
 * The single static entry point returns nothing to its caller; the outcome arrives later, only
 * through onActivityResult. Because the dialog cannot be cancelled, one of the two buttons must be
 * pressed, so the activity can handle both answers in one place.
 */
package com.obvalin.location

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.provider.Settings
import com.obvalin.appdata.Codes

/**
 * Asks the agent to turn location on: OK opens the system location settings, whose result comes
 * back to the activity's onActivityResult under Codes.Request.LOCATION_ACCESS_REQUEST (502).
 * Cancel delivers RESULT_CANCELED under the same code, so the activity hears the refusal.
 */
object LocationAccess {

    @JvmStatic
    fun showImproveAccuracyDialog(activity: Activity) {
        // A finishing activity gets neither the dialog nor any result.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle("Location Settings")
            .setMessage("Turn on location (GPS) for accurate positions.")
            .setCancelable(false)
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
                activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    Codes.Request.LOCATION_ACCESS_REQUEST)
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
                // createPendingResult returns a PendingIntent aimed back at this activity. Sending
                // it with RESULT_CANCELED makes onActivityResult run under the same request code,
                // and FLAG_ONE_SHOT lets it fire only once.
                activity.createPendingResult(Codes.Request.LOCATION_ACCESS_REQUEST, Intent(),
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
                    .send(Activity.RESULT_CANCELED)
            }
            .show()
    }
}
