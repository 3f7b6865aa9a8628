/*
 * Stores the app's light or dark choice in preferences under the key "obvalin_app_theme_mode" and
 * applies it through AppCompatDelegate. configureAppTheme either seeds that key from the system
 * night setting or re-applies the stored value through changeAppTheme. changeAppTheme sets the
 * night mode and rewrites the key. isDarkModeEnabled reads the same key.
 */
package com.obvalin.utility

import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import com.obvalin.structure.BaseApplication

object UiManager {
    fun configureAppTheme() {
        // Masking uiMode keeps only the night bits, so a device in system dark mode yields
        // UI_MODE_NIGHT_YES.
        val nightMode = BaseApplication.get().getResources().getConfiguration().uiMode and Configuration.UI_MODE_NIGHT_MASK
        val isSystemNightModeEnabled = nightMode == Configuration.UI_MODE_NIGHT_YES
        // 0 means no theme has been stored yet
        if (getAppThemeMode() == 0) {
            // On this first call the mode is only stored, not applied; setDefaultNightMode runs
            // only when a later call finds a non-zero value.
            if (isSystemNightModeEnabled) {
                Prefs.with(BaseApplication.get())?.save("obvalin_app_theme_mode", AppCompatDelegate.MODE_NIGHT_YES)
            } else {
                Prefs.with(BaseApplication.get())?.save("obvalin_app_theme_mode", AppCompatDelegate.MODE_NIGHT_NO)
            }
        } else {
            changeAppTheme(getAppThemeMode())
        }
    }

    fun isDarkModeEnabled(): Boolean {
        return getAppThemeMode() == AppCompatDelegate.MODE_NIGHT_YES
    }

    /**
     * Any value other than MODE_NIGHT_YES applies MODE_NIGHT_NO, but the raw themeMode is stored,
     * so isDarkModeEnabled follows the stored number.
     */
    fun changeAppTheme(themeMode: Int) {
        if (themeMode == AppCompatDelegate.MODE_NIGHT_YES) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        Prefs.with(BaseApplication.get())?.save("obvalin_app_theme_mode", themeMode)
    }

    private fun getAppThemeMode(): Int {
        // The default 0 marks an unset key; the !! throws if Prefs.with returns null.
        return Prefs.with(BaseApplication.get())?.getInt("obvalin_app_theme_mode", 0)!!
    }
}
