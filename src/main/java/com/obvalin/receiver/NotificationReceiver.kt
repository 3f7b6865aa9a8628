/*
 * Handles the action buttons of a task notification. onReceive reads an AppNotification parcelled
 * under this receiver's class name. For accept, decline, acknowledge or ok it dismisses the
 * notification and sends the matching task status for that job to the server, together with the
 * device's stored coordinates. Any other action dismisses the notification and opens HomeActivity
 * instead, and an intent without the extra does nothing. The context is stored in a field first,
 * because changeTaskStatus relies on it for system services, request parameters and the failure
 * toast.
 */
package com.obvalin.receiver

import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.util.Log
import android.widget.Toast

import com.obvalin.HomeActivity
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.location.LocationUtils
import com.obvalin.model.AppNotification
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class NotificationReceiver : BroadcastReceiver() {
    private var appNotification: AppNotification? = null
    var context: Context? = null
    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        // The presence check and the read both use the class's full name as the extra key, so the
        // sender must parcel the notification under exactly that key.
        if (intent.extras != null && intent.extras!!.getParcelable<Parcelable>(NotificationReceiver::class.java.name) != null) {
            appNotification = intent.extras!!.getParcelable<Parcelable>(NotificationReceiver::class.java.name) as AppNotification
            // Each recognised action returns right after its status call, so only unmatched
            // actions fall through to the open-app path below.
            when (intent.action) {
                "accept" -> {
                    changeTaskStatus(appNotification!!.job_id,Constants.TaskStatus.ACCEPTED.value)
                    return
                }
                "decline" -> {
                    changeTaskStatus(appNotification!!.job_id,Constants.TaskStatus.DECLINED.value)
                    return
                }
                "acknowledge" -> {
                    changeTaskStatus(appNotification!!.job_id,Constants.TaskStatus.ACKNOWLEDGED.value)
                    return
                }
                "ok" -> {
                    changeTaskStatus(appNotification!!.job_id,Constants.TaskStatus.OK.value)
                    return
                }
                else -> {
                }
            }
            // Reached for any other action: dismiss the notification (id 0, as posted), close
            // the shade and bring the app forward.
            val notificationManager = context.getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(0)
            context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            val intentToRun = Intent(context, HomeActivity::class.java)
            intentToRun.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intentToRun)
        }
    }

    /**
     * notificationId is sent as the job id; the notification cancelled is always id 0, the one
     * MyFirebaseMessagingService posts every push under.
     */
    private fun changeTaskStatus(notificationId: Int, intendedStatus: Int) {
        Log.e("changeTaskStatus: ",""+intendedStatus)
        //cancel notification
        val notificationManager = context!!.getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is cancelled before the request is sent, so it disappears even if the
        // call later fails.
        notificationManager.cancel(0)
        //call api
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(context))
                .add("job_status", intendedStatus)
                .add("job_id", notificationId)
                .add("reason", null)
                .add("lat", LocationUtils.getLATITUDE(context))
                .add("version","v2")
                .add("lng", LocationUtils.getLONGITUDE(context))
                .build()

        // The parameters carry the stored access token, the new status, the job id, a null reason,
        // a fixed version of v2, and the stored latitude and longitude. The call is enqueued
        // asynchronously, so onReceive returns before any reply arrives.
        RestClient.getApiInterface(context).changeJobStatus(params.map).enqueue(object : ResponseResolver<CommonResponse>(null, false, false) {
            // A successful reply is ignored, since the notification has already been dismissed.
            override fun success(commonResponse: CommonResponse?) {}

            override fun failure(error: APIError<*>) {
                // The toast uses the context saved by onReceive, because the callback runs after
                // onReceive has returned.
                Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
