/*
 * Checks how Config picks the server URL from the saved app mode. Manual mode returns its own
 * saved URL, or the app URL when none is saved; any other mode returns the app URL and reports its
 * name as "APP".
 */
package com.obvalin.appdata

import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.obvalin.AppTest
import com.obvalin.utility.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)

class ConfigTest : AppTest() {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun manualModeUsesItsOwnUrlAndFallsBackToTheAppUrl() {
        // Manual mode with no saved URL falls back to the app URL.
        Prefs.with(context).save("obvalin_app_mode", "MANUAL")
        assertEquals(Config.AppMode.APP.serverUrl, Config.getServerUrl(context))
        Prefs.with(context).save("obvalin_app_manual_mode", "http://127.0.0.1:8080/")
        assertEquals("http://127.0.0.1:8080/", Config.getServerUrl(context))
    }

    @Test
    fun otherModesResolveToTheAppUrlInThisReleaseBuild() {
        // A saved BETA mode still resolves, by URL and by name, to APP.
        Prefs.with(context).save("obvalin_app_mode", "BETA")
        assertEquals(Config.AppMode.APP.serverUrl, Config.getServerUrl(context))
        assertEquals("APP", Config.getCurrentAppModeName(context))
    }
}
