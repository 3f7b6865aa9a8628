/*
 * Fetches the Firebase Cloud Messaging device token, saves it through Dependencies and reports it
 * once to the callback given to setCallback. A 20-second timer reports failure to the callback if
 * no token has arrived by then. When the device is offline, setCallback does nothing and the
 * callback is never called.
 */
package com.obvalin.fcm

import android.content.Context
import android.os.Handler
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.obvalin.appdata.Dependencies
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils

object MyFirebaseInstanceId {
    private const val FCM_CALL_TIMEOUT = 20000
    /**
     * Created on first use of the object, so it posts to the looper of that thread.
     */
    private val handlerOs: Handler = Handler()
    private var fcmTokenCallback: FCMTokenInterface? = null
    fun setCallback(callback: FCMTokenInterface, context: Context) {
        if (NetworkUtils.isDeviceOnline(context)) {
            FirebaseApp.initializeApp(context)
            fcmTokenCallback = callback
            startHandler()
            checkFCMToken(context)
        }
    }

    private fun startHandler() {
        // After 20000 ms, onFailure runs unless a token arrived first and cleared the callback;
        // this path leaves the callback set.
        handlerOs.postDelayed({
            if (fcmTokenCallback != null) {
                fcmTokenCallback!!.onFailure()
            }
        }, FCM_CALL_TIMEOUT.toLong())
    }

    private fun clearHandler() {
        handlerOs.removeCallbacksAndMessages(null)
    }

    private fun checkFCMToken(context: Context?) {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                val token: String
                // A failed fetch yields "Not Found" and a null result an empty string; either
                // value is still saved and delivered like a real token.
                if (!task.isSuccessful()) {
                    Log.e("getInstanceId failed", task.getException()?.toString() ?: task.toString())
                    token = "Not Found"
                } else if (task.getResult() != null) {
                    token = task.getResult() as String
                } else {
                    token = ""
                }
                Log.e("Device Token>>>>>>>>>>>>  ", token)
                context?.also {
                    Dependencies.saveDeviceToken(it, token)
                }
                if (fcmTokenCallback != null) {
                    fcmTokenCallback!!.onTokenReceived(token)
                    // Clearing the callback makes delivery one-shot for this request.
                    fcmTokenCallback = null

                    //clear handler
                    clearHandler()
                }
            }
    }
}
