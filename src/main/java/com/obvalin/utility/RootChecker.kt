/*
 * Decides whether the device shows signs of root by joining four independent checks with OR. The
 * checks are a build-tag test, a scan for known `su` and Superuser paths, a `which su` lookup and
 * a direct attempt to run `su`. `isDeviceRooted` can also show a non-cancelable dialog whose OK
 * button finishes the calling activity. `getStatusOfRootedDevice` runs the same checks and reports
 * the result as "Yes" or "No".
 */
package com.obvalin.utility

import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import com.obvalin.R
import com.obvalin.appdata.Restring
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

object RootChecker {

    fun isDeviceRooted(context: Activity, showPopup: Boolean): Boolean {
        // Short-circuit order means the process-spawning checks run only when the cheaper
        // build-tag and file checks find nothing.
        val isRooted = checkRootMethod1() || checkRootMethod2() || checkRootMethod3() || checkRootMethod4()
        if (isRooted && showPopup) {
            // The dialog cannot be dismissed except through OK, which finishes the activity. The
            // method returns at once rather than waiting for the button.
            AlertDialog.Builder(context)
                .setTitle(R.string.rooted_device_found)
                .setMessage(
                    context.getString(R.string.app_name) + " " +
                            context.getString(R.string.rooted_device_message)
                )
                .setPositiveButton(
                    Restring.getString(
                        context,
                        R.string.ok_text
                    )
                ) { _, _ -> context.finish() }
                .setCancelable(false)
                .show()
        }
        return isRooted
    }

    fun getStatusOfRootedDevice(): String {
        return if (checkRootMethod1() || checkRootMethod2() || checkRootMethod3() || checkRootMethod4()) "Yes" else "No"
    }

    private fun checkRootMethod1(): Boolean {
        // True when the build tags contain "test-keys".
        return Build.TAGS != null && Build.TAGS.contains("test-keys")
    }

    private fun checkRootMethod2(): Boolean {
        val paths = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su"
        )
        // Returns on the first path that exists.
        for (path in paths) if (File(path).exists()) return true
        return false
    }

    private fun checkRootMethod3(): Boolean {
        var process: Process? = null
        return try {
            // Any line of output from `which` counts as finding `su`; any failure, including exec
            // throwing, yields false. The process is destroyed in every case.
            process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            val br = BufferedReader(InputStreamReader(process.inputStream))
            br.readLine() != null
        } catch (t: Throwable) {
            false
        } finally {
            process?.destroy()
        }
    }

    private fun checkRootMethod4(): Boolean {
        return try {
            // Only whether exec throws matters; the started process is never read or waited on.
            Runtime.getRuntime().exec("su")
            true
        } catch (exception: Exception) {
            false
        }
    }
}
