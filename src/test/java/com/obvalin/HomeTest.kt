/*
 * Logs in on the device and checks Home against the seeded backend: its task list by day, the
 * midnight cases, a task tap, the side menu and stored notifications. Most checks read the texts
 * rendered in the lists. The midnight tests move the day in two ways. One switches the default
 * time zone; the other moves the device clock a day ahead while the test's own Date() keeps the
 * earlier day.
 */
package com.obvalin

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.obvalin.activities.AgentIncentivesActivity
import com.obvalin.activities.AgentTagBasedIncentivesActivity
import com.obvalin.activities.AgentWalletActivity
import com.obvalin.activities.CapacityActivity
import com.obvalin.activities.CreateTaskActivity
import com.obvalin.activities.EarningsActivity
import com.obvalin.activities.FreeLancerTaskActivity
import com.obvalin.activities.HeatMapActivity
import com.obvalin.activities.NewTaskActivity
import com.obvalin.activities.PayoutActivity
import com.obvalin.activities.ProfileActivity
import com.obvalin.activities.ScheduleActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.device.DeviceSession
import com.obvalin.fcm.MyFirebaseMessagingService
import com.obvalin.model.AppNotification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Home's jobs: the day's tasks, a task's details, the menu and the notifications, after logging in as LauncherTest does. */
@RunWith(DeviceSession.Runner::class) // its clock: Date() and Calendar.getInstance() read the device's
class HomeTest : DeviceTest() {
    /**
     * Every visible text in the task list, so a card's line is matched as one whole string.
     */
    private fun tasks(home: HomeActivity) = texts(home.findViewById(R.id.rvTasks))

    // The jobs.

    @Test
    fun homeListsTheDaysTasksAndAnotherDaysAndAnEmptyDayShowsTheEmptyState() {
        val home = logIn()
        // containsAll waits for both of today's cards; the count below pins the list at exactly
        // two.
        waitFor("today's tasks") { tasks(home).containsAll(listOf("Market Hall, Market Hall, 12 Main St", "Dana Brooks, 7 Elm Grove")) }
        assertEquals(2, home.findViewById<RecyclerView>(R.id.rvTasks).adapter!!.itemCount)
        assertEquals(View.GONE, home.findViewById<View>(R.id.tvNoTasks).visibility)

        // Each tap moves one day: tomorrow lists one task, the day after lists none.
        home.findViewById<View>(R.id.tvNextDay).performClick()
        waitFor("tomorrow's task") { tasks(home).contains("Library, City Library, 3 Park Ln") }
        assertEquals(1, home.findViewById<RecyclerView>(R.id.rvTasks).adapter!!.itemCount)

        home.findViewById<View>(R.id.tvNextDay).performClick()
        waitFor("the empty state") { home.findViewById<View>(R.id.tvNoTasks).visibility == View.VISIBLE }
        assertEquals(0, home.findViewById<RecyclerView>(R.id.rvTasks).adapter!!.itemCount)
    }

    @Test
    fun homeLeftOnTodayShowsTheNewTodayWhenItComesBackAfterTheDateChanged() {
        val home = logIn()
        waitFor("today's tasks") { "Dana Brooks, 7 Elm Grove" in tasks(home) }
        // The test's clock can't pass midnight: the phone goes to a time zone where the date is another.
        val zone = TimeZone.getDefault()
        // Etc zones carry inverted signs: Etc/GMT+12 is UTC−12, Etc/GMT-14 is UTC+14. Being 26
        // hours apart, their dates always differ, so at least one differs from today's and first
        // always finds a zone.
        TimeZone.setDefault(listOf("Etc/GMT+12", "Etc/GMT-14").map(TimeZone::getTimeZone).first { LocalDate.now(it.toZoneId()) != LocalDate.now() })
        try {
            // Going to notifications and back makes Home resume under the new date.
            home.findViewById<View>(R.id.tvNotifications).performClick()
            waitFor("the notifications") { top() is NotificationsActivity }
            top().onBackPressed()
            // Today's task leaving the list shows Home reloaded for the other date, while its
            // label still reads Today.
            waitFor("Home on the new today") { top() === home && "Dana Brooks, 7 Elm Grove" !in tasks(home) }
            assertEquals("Today", home.findViewById<TextView>(R.id.tvSelectedDate).text.toString())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** Home left on Today, then the device's clock a day later with nothing reloading Home (a test run with Home's clock instrumented). */
    private fun homeLeftOnTodayPastMidnight(): HomeActivity {
        // The device clock starts from real time, so its day matches the test's own.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val home = logIn()
        waitFor("today's tasks") { "Dana Brooks, 7 Elm Grove" in tasks(home) }
        // 86,400,000 ms is one day: the device moves a day ahead while Home stays loaded on the
        // earlier Today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 86_400_000)
        return home
    }

    @Test
    @Config(instrumentedPackages = ["com.obvalin.HomeActivity"]) // Home's clock is the device's, which the test moves
    fun homeLeftOnTodayShowsTheNewTodayWhenAPushReloadsItAfterMidnight() {
        val home = homeLeftOnTodayPastMidnight()
        // A new task's push reloads Home, which stays in front.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("message" to """{"flag":6,"job_id":5101}""")))
        // The list now shows the task seeded for the day after the test's clock, the device's new
        // today.
        waitFor("Home on the new today") { "Library, City Library, 3 Park Ln" in tasks(home) }
        assertEquals("Today", home.findViewById<TextView>(R.id.tvSelectedDate).text.toString())
    }

    @Test
    @Config(instrumentedPackages = ["com.obvalin.HomeActivity"]) // Home's clock is the device's, which the test moves
    fun previousAfterMidnightOnHomeLeftOnTodayShowsTheDayBeforeTheNewToday() {
        val home = homeLeftOnTodayPastMidnight()
        val yesterday = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(Date()) // the test's clock stays on the day Home was left
        // Previous from the new today must land on the test's own day, formatted as Home's date
        // label.
        home.findViewById<View>(R.id.tvPreviousDay).performClick()
        waitFor("the day before the new today") { home.findViewById<TextView>(R.id.tvSelectedDate).text.toString() == yesterday }
    }

    @Test
    fun tappingATaskOpensItsDetails() {
        val home = logIn()
        waitFor("today's tasks") { "Dana Brooks, 7 Elm Grove" in tasks(home) }
        val rv = home.findViewById<RecyclerView>(R.id.rvTasks)
        val card = (0 until rv.childCount).map { rv.getChildAt(it) }.first { "Dana Brooks, 7 Elm Grove" in texts(it) }
        card.findViewById<View>(R.id.rlTask).performClick()
        // The started intent is read directly, without follow, so no details screen opens; it must
        // name TaskDetailsActivity with job_id 5102.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(TaskDetailsActivity::class.java.name, started.component!!.className)
        assertEquals("5102", started.getStringExtra("job_id"))
    }

    @Test
    fun eachMenuEntryOpensItsScreen() {
        val home = logIn()
        val menu = home.findViewById<ViewGroup>(R.id.llMenu)
        val entries = (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.filter { it.text.toString() != "Log out" }
        val opened = entries.map { entry ->
            entry.performClick()
            // Each click's started activity is read and removed from the queue at once, pairing
            // entries with screens in menu order; an entry that starts nothing gives null and
            // fails the list.
            shadowOf(app).nextStartedActivity?.component?.className?.substringAfterLast('.')
        }
        // The seeded fleet has create task, earnings and schedule on, Stripe Connect off.
        assertEquals(listOf(NewTaskActivity::class, FreeLancerTaskActivity::class, CreateTaskActivity::class, EarningsActivity::class,
            AgentWalletActivity::class, AgentIncentivesActivity::class, AgentTagBasedIncentivesActivity::class, PayoutActivity::class,
            ScheduleActivity::class, HeatMapActivity::class, CapacityActivity::class, SettingsActivity::class, NotificationsActivity::class,
            ProfileActivity::class).map { it.java.simpleName }, opened)
    }

    @Test
    fun storedNotificationsShowNewestFirstClearEmptiesThemAndTheBadgeFollows() {
        val home = logIn()
        assertEquals(View.GONE, home.findViewById<View>(R.id.tvNotificationBadge).visibility)
        // Two notifications for job 5101 are stored at 08:00 and 09:00 today, the later one for
        // New Rd.
        listOf("Old Rd" to "TODAY 08:00:00", "New Rd" to "TODAY 09:00:00").forEach { (address, date) ->
            Gson().fromJson("""{"flag": 1, "job_id": 5101, "job_type": 0, "message": "m", "address": "$address", "date": "${date.replace("TODAY", java.time.LocalDate.now().toString())}"}""", AppNotification::class.java).saveToDatabase(app)
        }
        // Home is asked directly to refresh the badge, which then counts the two stored rows.
        home.manageNotificationBadge()
        waitFor("the badge") { home.findViewById<View>(R.id.tvNotificationBadge).visibility == View.VISIBLE }
        assertEquals("2", home.findViewById<TextView>(R.id.tvNotificationBadge).text.toString())

        home.findViewById<View>(R.id.tvNotifications).performClick()
        waitFor("the notifications") { top() is NotificationsActivity && "Old Rd" in texts(top().findViewById(R.id.rvNotificationsList)) }
        val notifications = top() as NotificationsActivity
        // Newest first: the 09:00 New Rd precedes the 08:00 Old Rd; keeping texts ending in Rd
        // drops the rows' other lines.
        assertEquals(listOf("New Rd", "Old Rd"), texts(notifications.findViewById(R.id.rvNotificationsList)).filter { it.endsWith(" Rd") })

        notifications.findViewById<View>(R.id.tvClearNotifications).performClick()
        dialog()!!.findViewById<View>(R.id.btnConfirm).performClick()
        waitFor("the empty list") { notifications.findViewById<RecyclerView>(R.id.rvNotificationsList).adapter!!.itemCount == 0 }
        assertEquals(app.getString(R.string.no_notifications_for_now), notifications.findViewById<TextView>(R.id.tvMessage).text.toString())

        notifications.onBackPressed()
        // With the store cleared, Home's badge is hidden again.
        waitFor("Home without the badge") { top() === home && home.findViewById<View>(R.id.tvNotificationBadge).visibility == View.GONE }
    }
}
