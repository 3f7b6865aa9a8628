/*
 * Subclasses implement the two callbacks and call getID. getID reads the stored id on the caller's
 * thread and delivers it through a post to the main looper, so onRetrievedID always runs after
 * getID has returned.
 */
package com.obvalin.utility

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

/**
 * Hands the install's advertising id to onRetrievedID on the main thread. Without Play services the
 * id is the one stored under "advertising_id", or a new random one for an install that has none
 * yet (the callback is expected to store it). Ad tracking is reported as not limited, and as an
 * id is always at hand, onFailedToRetrieveID is not called.
 */
abstract class AndroidAdvertisingIDUtil {

    abstract fun onRetrievedID(androidAdvertisingID: String, isLimitAdTrackingEnabled: Boolean)

    abstract fun onFailedToRetrieveID()

    fun getID(context: Context) {
        val prefs = Prefs.with(context)
        Handler(Looper.getMainLooper()).post {
            // A missing or empty stored value yields a fresh UUID on each call until some caller
            // saves one.
            onRetrievedID(prefs.getString("advertising_id", "").orEmpty().ifEmpty { UUID.randomUUID().toString() }, false)
        }
    }
}
