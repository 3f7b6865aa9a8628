/*
 * Builds a crash report when an uncaught exception reaches this handler and offers to send it by
 * e-mail. The throwable, its stack, its direct cause and a map of device and app details are
 * combined into one plain-text body. A share chooser is then opened from the stored activity.
 * Finally the handler that was the default when the singleton was built is invoked. The companion
 * keeps a single instance, and the activity passed on the first `getInstance` call is the one used
 * for every report.
 */
package com.obvalin.utility

import android.app.Activity
import android.content.Intent
import com.obvalin.appdata.Dependencies
import com.obvalin.location.LocationUtils

class ObvalinExceptionHandler private constructor(activity: Activity) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        val arr = e.stackTrace
        // Starts with the throwable's own string, followed by blank lines, before the stack
        // section.
        val trace = StringBuilder("""
    $e
    
    
    """.trimIndent())
        trace.append("--------- Stack trace ---------\n\n")
        for (aStackTrace in arr) {
            trace.append("    ").append(aStackTrace.toString()).append("\n")
        }
        trace.append("-------------------------------\n\n")

        // Only the direct cause is written; a cause nested inside the cause is not followed. When
        // the cause is null, the section stays empty between its two rules.
        trace.append("--------- Cause ---------\n\n")
        val cause = e.cause
        if (cause != null) {
            trace.append(cause.toString()).append("\n\n")
            for (aStackTrace in cause.stackTrace) {
                trace.append("    ").append(aStackTrace.toString()).append("\n")
            }
        }
        trace.append("-------------------------------\n\n")


        // Each value here is rendered through `Utils.prettyJson` into the mail body. Location
        // comes from whatever `LocationUtils` holds at crash time.
        val Config = HashMap<String, Any?>()
        Config["device_type"] = Dependencies.getDeviceType(app).toString()
        Config["latitude"] = LocationUtils.LATITUDE
        Config["longitude"] = LocationUtils.LONGITUDE
        Config["app_version"] = Dependencies.getAppVersionCode(app)
        Config["device_os"] = Dependencies.getDeviceOSVersion()
        Config["device_desc"] = Dependencies.deviceName
        Config["imei_number"] = Dependencies.getDeviceId(app)
        Config["package_name"] = "com.example.driver"
        Config["store_version"] = Dependencies.getAppVersionName(app)
        Config["bat_lvl"] = Utils.getBatteryLevel(app)
        Config["version"] = "v2"

        // Let the user send the crash report by e-mail
        val i = Intent(Intent.ACTION_SEND)
        // The fleet part is added only when a fleet ID exists, so the subject reads either "Crash
        // Report" or, for example, "Crash Report Fleet ID:42".
        val fleetId = if (Dependencies.getFleetId(app) == null) "" else " Fleet ID:" + Dependencies.getFleetId(app)
        val subject = "Crash Report$fleetId"
        val body = """
            Crash Logs: 
            ${Utils.prettyJson(Config)}
            
            $trace
            
            """.trimIndent()
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf("crash-reports@mail.example"))
        i.putExtra(Intent.EXTRA_TEXT, body)
        i.putExtra(Intent.EXTRA_SUBJECT, subject)
        i.type = "text/plain"
        // The chooser is started from the activity stored at construction, not from the thread
        // that crashed.
        app.startActivity(Intent.createChooser(i, "Send Crash To:"))
        // Passes the exception on so the previous default handling still runs; if no default
        // existed, nothing further happens.
        defaultUEH?.uncaughtException(t, e)
    }

    init {
        // Captures the default handler in place at creation time, before anything replaces it, so
        // it can be chained later.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler()
        ObvalinExceptionHandler.app = activity
    }

    companion object {
        private var defaultUEH: Thread.UncaughtExceptionHandler? = null
        private lateinit var app: Activity
        private var obvalinExceptionHandler: ObvalinExceptionHandler? = null

        /**
         * Later calls return the first instance and ignore their activity argument.
         */
        fun getInstance(activity: Activity): ObvalinExceptionHandler {
            if (obvalinExceptionHandler == null) {
                obvalinExceptionHandler = ObvalinExceptionHandler(activity)
            }
            return obvalinExceptionHandler!!
        }
    }
}
