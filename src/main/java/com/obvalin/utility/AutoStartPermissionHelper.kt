/*
 * Finds and opens a vendor auto-start settings screen. The singleton's fixed list of activity
 * components is checked in order against the package manager, and the first one that resolves is
 * used both to say whether the screen exists and to launch it. It keeps no state, so the single
 * instance can be shared freely.
 */
package com.obvalin.utility

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * Opens the vendor screen where the user lets the app start on its own (auto-start), on phones
 * whose makers add one.
 */
class AutoStartPermissionHelper private constructor() {

    /**
     * List order sets priority: the first entry that resolves wins, so a second component for the
     * same package is only a fallback.
     */
    private val autoStartScreens = listOf(
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
        ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.powersaver.PowerSaverSettings")
    )

    /**
     * Resolves the same way as getAutoStartPermission, so true means a launch will at least be
     * attempted.
     */
    fun isAutoStartPermissionAvailable(context: Context): Boolean = findScreen(context) != null

    /**
     * Opens the first auto-start screen the device has; does nothing when it has none.
     */
    fun getAutoStartPermission(context: Context) {
        val intent = findScreen(context) ?: return
        // Resolving an activity does not ensure it can be started, so launch errors are caught and
        // logged.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun findScreen(context: Context): Intent? {
        // NEW_TASK lets the screen be started from a non-Activity context; MATCH_DEFAULT_ONLY
        // resolves only activities that accept an implicit default launch.
        return autoStartScreens.map { Intent().setComponent(it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            .firstOrNull { context.packageManager.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY) != null }
    }

    companion object {
        private val instance = AutoStartPermissionHelper()

        @JvmStatic
        fun getInstance(): AutoStartPermissionHelper = instance
    }
}
