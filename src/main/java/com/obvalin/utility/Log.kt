/*
 * Forwards log calls to android.util.Log under the given tag and level.
 */
package com.obvalin.utility

/**
 * The app's log calls, written to android.util.Log.
 */
object Log {
    @JvmStatic
    fun e(tag: String?, message: String?) {
        // A null message is logged as the text null rather than passed on as null.
        android.util.Log.e(tag, message.toString())
    }

    @JvmStatic
    fun i(tag: String?, message: String?) {
        android.util.Log.i(tag, message.toString())
    }

    @JvmStatic
    fun d(tag: String?, message: String?) {
        android.util.Log.d(tag, message.toString())
    }

    @JvmStatic
    fun v(tag: String?, message: String?) {
        android.util.Log.v(tag, message.toString())
    }

    @JvmStatic
    fun w(tag: String?, message: String?) {
        android.util.Log.w(tag, message.toString())
    }
}
