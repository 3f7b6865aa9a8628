/*
 * Checks AppManager's caching and settings rules on the launcher screen, with network state set
 * through Robolectric's connectivity shadow. `logIn` builds a login reply from JSON with only the
 * caching flag changed, then saves and parses it as the app does. The caching test walks through
 * offline, online and failed-request cases under a caching fleet and a non-caching one. The
 * settings test checks defaults, saved values, and the keep-screen-on flag reaching the window.
 */
package com.obvalin.appdata

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.WindowManager
import com.google.gson.Gson
import com.obvalin.AppTest
import com.obvalin.LauncherActivity
import com.obvalin.model.LoginData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** AppManager's caching rules (set from the fleet's flags at login) and the agent's settings, on the app's launcher screen. */
@RunWith(RobolectricTestRunner::class)
class AppManagerTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()
    private val appManager = AppManager.getInstance()
    private val launcher = Robolectric.buildActivity(LauncherActivity::class.java)

    /**
     * Online installs a connected Wi‑Fi network; offline sets no active network at all.
     */
    private fun online(isOnline: Boolean) = shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        if (isOnline) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        else null)

    /** A login reply with the fleet's app_caching flag, saved and parsed as the launcher does. */
    private fun logIn(appCaching: Int) {
        // Everything but app_caching is fixed, so only that flag differs between logins.
        val data = Gson().fromJson("""{"fleetInfo":[{"fleet_id":7,"access_token":"token","registration_status":1,"app_caching":$appCaching}],"popup":{}}""",
            LoginData::class.java)
        Dependencies.saveLoginData(launcher.get(), data)
        LoginDataParser(launcher.get()).parseLoginData2(data)
    }

    /** The fleet info logged in here stays in the in-memory AppManager, which outlives this test in Robolectric's JVM. */
    @After
    fun forgetTheFleet() = appManager.setFleetInfo(null)

    @Test
    fun tasksGoToTheOfflineCacheOnlyWhenTheFleetCachesAndTheNetworkIsMissing() {
        val activity = launcher.setup().get()
        // With no fleet logged in and no network, nothing is cached and the task is refused with
        // exactly one toast.
        online(false)
        assertFalse(appManager.isCachingRequiredForTask(activity))
        val toasts = ShadowToast.shownToastCount()
        assertFalse(appManager.isNetworkOrCacheEnableForTask(activity))
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals("Not connected to the internet", ShadowToast.getTextOfLatestToast())

        // A caching fleet while offline caches the task and lets it proceed.
        logIn(appCaching = 1)
        assertTrue(appManager.isCachingRequiredForTask(activity))
        assertTrue(appManager.isNetworkOrCacheEnableForTask(activity))
        online(true)
        // Online, nothing needs caching, yet the task still proceeds.
        assertFalse(appManager.isCachingRequiredForTask(activity))
        assertTrue(appManager.isNetworkOrCacheEnableForTask(activity))
        // A request that failed: cached only when it failed for want of network.
        assertTrue(appManager.isCachingRequiredForTask(activity, Codes.StatusCode.NETWORK_ERROR.statusCode))
        assertFalse(appManager.isCachingRequiredForTask(activity, Codes.StatusCode.REQUEST_ERROR.statusCode))
        // No further toast appeared since the first refusal, so the later checks showed none.
        assertEquals(toasts + 1, ShadowToast.shownToastCount())

        // A fleet without caching never caches, even after a network error.
        logIn(appCaching = 0)
        online(false)
        assertFalse(appManager.isCachingRequiredForTask(activity))
        assertFalse(appManager.isCachingRequiredForTask(activity, Codes.StatusCode.NETWORK_ERROR.statusCode))
    }

    @Test
    fun settingsKeepTheirDefaultsUntilSavedAndKeepScreenOnReachesTheWindowOnResume() {
        // Defaults until saved: notifications on, repeat notifications and traffic off.
        assertTrue(appManager.getSetting(context, Keys.Setting.NOTIFICATIONS))
        assertFalse(appManager.getSetting(context, Keys.Setting.REPEAT_NOTIFICATIONS))
        appManager.saveSetting(context, Keys.Setting.NOTIFICATIONS, false)
        appManager.saveSetting(context, Keys.Setting.REPEAT_NOTIFICATIONS, true)
        assertFalse(appManager.getSetting(context, Keys.Setting.NOTIFICATIONS))
        assertTrue(appManager.getSetting(context, Keys.Setting.REPEAT_NOTIFICATIONS))
        assertFalse(appManager.getSetting(context, Keys.Setting.TRAFFIC_ON_MAP))

        // Reads the launcher window's flags directly, so only what actually reached the window
        // counts.
        val keepsScreenOn = { launcher.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        launcher.setup()
        assertFalse(keepsScreenOn())
        appManager.saveSetting(context, Keys.Setting.KEEP_SCREEN_ON, true)
        // The saved setting reaches the window only on resume, so each change is followed by pause
        // and resume.
        launcher.pause().resume()
        assertTrue(keepsScreenOn())
        appManager.saveSetting(context, Keys.Setting.KEEP_SCREEN_ON, false)
        launcher.pause().resume()
        assertFalse(keepsScreenOn())
    }
}
