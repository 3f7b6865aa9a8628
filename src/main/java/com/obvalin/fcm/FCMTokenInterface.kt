/*
 * onFailure carries no reason; only the success path delivers data.
 */
package com.obvalin.fcm

/**
 * Answer of MyFirebaseInstanceId.setCallback: the push token, or no token in time.
 */
interface FCMTokenInterface {
    fun onTokenReceived(token: String)

    fun onFailure()
}
