/*
 * Covers the settings screen reached from Home's side menu: the vehicle sheet saved to the
 * backend, the toggles, navigation app, map style and tone kept across leaving and reopening, a
 * language change, and a rights request. Tests move between Settings and Home through leave() and
 * settings(), and leave() hands Settings' result to Home. Checks read both the screen and the
 * backend's stored agent record. Turning dark mode on recreates the activity, so the test picks up
 * the new instance from the top of the stack.
 */
package com.obvalin

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Keys
import com.obvalin.appdata.Restring
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest : MenuTest() {
    /**
     * Reflection reaches AppCompat's private static so its value can be saved here and put back by
     * dayMode.
     */
    private val nightMode = AppCompatDelegate::class.java.getDeclaredField("sDefaultNightMode").apply { isAccessible = true }
    /**
     * Read when the test instance is built, before the test body runs; JUnit builds a new instance
     * for each test.
     */
    private val night = nightMode.getInt(null)

    /** The night theme the dark-mode switch sets is a static of AppCompat's: the next test starts with the one this one found. */
    @After
    fun dayMode() = nightMode.setInt(null, night)

    /**
     * Clicks the localized settings entry and waits until SettingsActivity is on top.
     */
    private fun settings(home: HomeActivity): SettingsActivity {
        open(home, R.string.settings)
        waitFor("the settings") { top() is SettingsActivity }
        return top() as SettingsActivity
    }

    /**
     * Clicks each id in the order given.
     */
    private fun tap(s: SettingsActivity, vararg ids: Int) = ids.forEach { s.findViewById<View>(it).performClick() }
    private fun text(s: SettingsActivity, id: Int) = s.findViewById<TextView>(id).text.toString()
    /**
     * Sheets are treated as open or closed by their visibility alone.
     */
    private fun shown(s: SettingsActivity, id: Int) = s.findViewById<View>(id).visibility == View.VISIBLE

    /** Leaves settings by its back arrow; Home (recreated if the theme changed) gets the result. */
    private fun leave(s: SettingsActivity): HomeActivity {
        tap(s, R.id.llBack)
        waitFor("Home") { top() is HomeActivity }
        return (top() as HomeActivity).also { handBack(s, it) }
    }

    @Test
    fun theVehicleIsSavedAndASaveWithNothingChangedSendsNothing() {
        val home = logIn()
        var s = settings(home)
        tap(s, R.id.rlEditVehicle)
        waitFor("the vehicle sheet") { shown(s, R.id.layout_settings_vehicle) }
        tap(s, R.id.rlCar)
        mapOf(R.id.etModel to "Corolla", R.id.etLicensePlate to "AB-123", R.id.etColor to "Blue").forEach { (id, v) -> s.findViewById<TextView>(id).text = v }
        tap(s, R.id.btnSubmitVehicleType)
        // The same object is read again after the save, so the test relies on the backend updating
        // it in place.
        val fleet = held()["fleet"].asJsonObject
        // The license changing is taken as the save having reached the backend, after which the
        // other fields are checked.
        waitFor("the save") { fleet["license"].asString == "AB-123" }
        // Choosing rlCar is stored as transport_type "1".
        assertEquals(listOf("1", "Corolla", "Blue"), listOf("transport_type", "transport_desc", "color").map { fleet[it].asString })
        assertEquals(Restring.getString(s, R.string.car_text), text(s, R.id.tvVehicleName))

        s = settings(leave(s))
        // Changes the stored license behind the app's back, so a submit that sent the form would
        // overwrite it with AB-123.
        fleet.addProperty("license", "held")
        tap(s, R.id.rlEditVehicle)
        waitFor("the vehicle sheet") { shown(s, R.id.layout_settings_vehicle) }
        assertEquals("AB-123", text(s, R.id.etLicensePlate))
        tap(s, R.id.btnSubmitVehicleType)
        waitFor("the sheet to close") { !shown(s, R.id.layout_settings_vehicle) }
        // The unchanged form closes the sheet but leaves "held" stored, so nothing was sent.
        assertEquals("held", fleet["license"].asString)
    }

    @Test
    fun switchesNavigationAppMapStyleAndToneAreKeptAndReadBack() {
        val home = logIn()
        var s = settings(home)
        val switches = listOf(R.id.chkToggleMapTraffic, R.id.chkToggleKeepScreenOn, R.id.chkRepeatNotifications, R.id.chkAlwaysOnNotifications, R.id.switchDarkMode)
        // All five switches start off.
        assertEquals(switches.map { false }, switches.map { s.findViewById<CompoundButton>(it).isChecked })
        // Taps the rows, not the switches themselves.
        tap(s, R.id.rlToggleMapTraffic, R.id.rlToggleKeepScreenOn, R.id.rlRepeatNotifications, R.id.rlAlwaysOnNotifications, R.id.rlDarkMode)
        val day = s
        // Turning dark mode on recreates Settings, so the test waits for a different instance on
        // top.
        waitFor("the night theme") { top() !== day }
        s = top() as SettingsActivity
        // Only dark mode is checked here; the other switches are checked after reopening.
        assertTrue(s.findViewById<CompoundButton>(R.id.switchDarkMode).isChecked)
        tap(s, R.id.llSelectApp)
        waitFor("the navigation apps") { shown(s, R.id.layout_settings_navigation) }
        tap(s, R.id.rlWaze)
        waitFor("the map styles") { !shown(s, R.id.layout_settings_navigation) }
        tap(s, R.id.llMapStyle)
        waitFor("the map styles") { shown(s, R.id.layout_settings_map_style) }
        tap(s, R.id.rlDarkMap)
        tap(s, R.id.rlToggleNotificationSound)
        val tones = s.findViewById<RecyclerView>(R.id.rvRingtone)
        waitFor("the tones") { shown(s, R.id.layout_settings_ringtone) && tones.at(0) != null }
        tones.at(0)!!.findViewById<View>(R.id.rlRingtone).performClick()
        // Row 0 is expected to be the default tone.
        val tone = AppManager.getInstance().getNotificationToneName(s)
        assertEquals(Restring.getString(s, R.string.default_text), tone)

        waitFor("the sheets to close") { !shown(s, R.id.layout_settings_ringtone) && !shown(s, R.id.layout_settings_map_style) }
        s = settings(leave(s))
        // After leaving and reopening, all five switches must read back on.
        assertEquals(switches.map { true }, switches.map { s.findViewById<CompoundButton>(it).isChecked })
        // Traffic is also checked in the stored setting, not only on the switch.
        assertTrue(AppManager.getInstance().getSetting(s, Keys.Setting.TRAFFIC_ON_MAP))
        assertEquals(listOf(Restring.getString(s, R.string.waze), Restring.getString(s, R.string.night_view), tone),
            listOf(R.id.tvNavigationApp, R.id.tvMapStyle, R.id.tvNotificationsTone).map { text(s, it) })
    }

    @Test
    fun aNewLanguagesTranslationsReplaceTheStringsAndARightsRequestNeedsAReason() {
        val home = logIn()
        val s = settings(home)
        tap(s, R.id.llChangeLanguage)
        val languages = s.findViewById<RecyclerView>(R.id.rvLanguage)
        waitFor("the languages") { shown(s, R.id.layout_settings_language) && languages.at(2) != null }
        assertEquals(listOf("English", "Français", "Español"), texts(languages))
        languages.at(1)!!.findViewById<View>(R.id.layout_language_row).performClick()
        // Choosing row 1 loads the French translations; the changed label is taken as the load
        // having finished.
        waitFor("the translations") { text(s, R.id.tvChangeLanguage) == "Français" }
        // Restring now returns the translated string for the same resource.
        assertEquals("Se déconnecter", Restring.getString(s, R.string.logout))

        tap(s, R.id.rlRights)
        val rights = s.findViewById<RecyclerView>(R.id.settings_rv_rights)
        waitFor("the rights") { rights.at(1) != null }
        rights.at(1)!!.findViewById<View>(R.id.parent_layout).performClick()
        waitFor("the reason") { dialog()?.findViewById<View>(R.id.etMessage) != null }
        val reason = dialog()!!
        reason.findViewById<View>(R.id.btnOk).performClick()
        // OK with an empty reason must keep the dialog open.
        assertTrue(reason.isShowing)
        reason.findViewById<TextView>(R.id.etMessage).text = "Please erase my data"
        reason.findViewById<View>(R.id.btnOk).performClick()
        // getAsJsonArray gives null until the array exists, so the safe call keeps the wait
        // polling instead of throwing.
        waitFor("the request") { held().getAsJsonArray("right_requests")?.size() == 1 }
        val request = held().getAsJsonArray("right_requests")[0].asJsonObject
        // The request is stored with the row's right_type and the typed reason as comments.
        assertEquals(listOf("2", "Please erase my data"), listOf(request["right_type"].asString, request["comments"].asString))

        val back = leave(s)
        // Home, reached again, must show the translated logout entry in its menu.
        waitFor("Home's menu in French") { "Se déconnecter" in texts(back.findViewById(R.id.llMenu)) }
    }
}
