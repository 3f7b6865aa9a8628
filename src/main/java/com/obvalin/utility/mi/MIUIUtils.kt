package com.obvalin.utility.mi

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * MIUI (Xiaomi) keeps apps from showing windows over other apps until the user allows it in its own
 * permission editor.
 */
object MIUIUtils {

    private const val KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name"

    /**
     * On MIUI without the overlay permission, opens MIUI's permission editor for this app and
     * returns true, so the caller stops; otherwise returns false.
     */
    @JvmStatic
    fun checkForMIUIPermission(context: Context): Boolean {
        if (!isMIUI() || Settings.canDrawOverlays(context)) return false
        val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
            .putExtra("extra_pkgname", context.packageName)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName)))
        }
        return true
    }

    private fun isMIUI(): Boolean {
        return try {
            BuildProperties.newInstance().containsKey(KEY_MIUI_VERSION_NAME)
        } catch (e: Exception) {
            false
        }
    }
}
