package com.obvalin

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.AppInitializer
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.DetectedActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obvalin.activities.NewTaskActivity
import com.obvalin.activities.RelatedTaskActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.metering.DatabaseMM
import com.obvalin.metering.GpsDistanceCalculator
import com.obvalin.metering.LocationUpdateService
import com.obvalin.receiver.UserActivityRecognitionReceiver
import com.obvalin.services.GeanieView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/** The background jobs: pushes, notification actions, boot, tracking and path upload, the floating bubble. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.obvalin.metering", "androidx.work"]) // their clocks (System.currentTimeMillis) follow the device's, which waitFor and later() move
class BackgroundTest : JobsTest() {
    private val running = HashMap<String, ServiceController<out Service>>()

    /** As on a device: the clock set by the network, and the manifest's providers (WorkManager, the process lifecycle) made at process start. */
    @Before
    fun device() {
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
    }

    /** The process ends: its services, the meter and the stores it holds go with it. */
    @After
    fun endProcess() {
        running.values.forEach { it.destroy() }
        listOf(GpsDistanceCalculator::class.java to "instance", GpsDistanceCalculator::class.java to "gpsLocationUpdate", DatabaseMM::class.java to "instance",
            WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance").forEach { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
    }

    /** The system's side for services: creates and starts what the app started, destroys what it stopped. */
    private fun services() {
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            running.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create() }.startCommand(0, 1)
        }
        generateSequence { shadowOf(app).nextStoppedService }.forEach { running.remove(it.component!!.className)?.destroy() }
        running.values.removeIf { shadowOf(it.get()).isStoppedBySelf.also { stopped -> if (stopped) it.destroy() } }
    }

    private fun tracking() = LocationUpdateService::class.java.name in running

    private fun logInTracker() = logIn("tracker@example.com", "tracker123").also { services() }

    private fun push(message: String) {
        val info = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).first().serviceInfo
        Robolectric.buildService(Class.forName(info.name).asSubclass(FirebaseMessagingService::class.java)).create().get().onMessageReceived(RemoteMessage(mapOf("message" to message)))
    }

    private fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun tracker() = heldAgent("tracker@example.com")

    private fun gps(lat: Double, lng: Double) = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })

    private fun later(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /** The phone's sensors see the agent's activity; Play services sends the transitions the app asked for. */
    private fun activity(type: Int) = assertTrue(ActivityRecognitionClient.detected(app, type))

    @Test
    fun aNewTaskPushShowsItsNotificationOpensTheOfferAndAcceptingFromItReachesTheBackend() {
        val home = logInTracker()
        stack.last().pause().stop() // the agent leaves the app
        push("""{"flag": 1, "job_id": 6601, "job_type": 0, "accept_button": 1, "message": "New task: coffee run"}""")
        val shown = notifications().single { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "New task: coffee run" }
        assertEquals(listOf("Accept", "Decline"), shown.actions.map { it.title.toString() })

        shown.contentIntent.send()
        assertEquals(LauncherActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        stack.last().start().resume() // the app's task comes to the front
        menu(home, app.getString(R.string.new_tasks))
        waitFor("the offer") { (top() as? NewTaskActivity)?.let { texts(it.window.decorView).any { t -> "Cafe" in t } } == true }

        shown.actions[0].actionIntent.send()
        waitFor("the accepted task on the backend") { heldTask("6601").get("job_status").asInt == 7 }
        assertEquals(115, heldTask("6601").get("fleet_id").asInt)
        assertTrue(notifications().none { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "New task: coffee run" })
    }

    @Test
    fun aStatusChangePushUpdatesTheTaskAndHomesBadge() {
        val home = logInTracker()
        val tasks = { texts(home.findViewById(R.id.rvTasks)) }
        waitFor("the assigned task") { tasks().any { "Assigned - 6602" in it } }
        heldTask("6602").addProperty("job_status", 1) // the dispatcher starts it
        push("""{"flag": 6, "job_id": 6602, "job_type": 0, "message": "Task 6602 was started"}""")
        waitFor("the started task") { tasks().any { "Started - 6602" in it } }
        assertEquals("1", home.findViewById<TextView>(R.id.tvNotificationBadge).text.toString())
        assertTrue("Task 6602 was started" in texts(dialog()!!.window!!.decorView))
    }

    @Test
    fun afterBootALoggedInAgentsTrackingRestartsAndALoggedOutOnesDoesNot() {
        val home = logInTracker()
        assertTrue(tracking())
        menu(home, "Log out")
        dialog()!!.findViewById<View>(R.id.btnConfirm).performClick()
        waitFor("signed out, tracking stopped") { services(); !tracking() && (top() as? LauncherActivity)?.let { signInShown(it) } == true }
        close()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        later(Duration.ofSeconds(1)); services()
        assertFalse(tracking())

        logInTracker()
        close(); running.remove(LocationUpdateService::class.java.name)!!.destroy() // the device restarts
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor("tracking after boot") { services(); tracking() }
        assertTrue(notifications().any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == app.getString(R.string.location_tracking_text) })
    }

    @Test
    fun trackedFixesAreFilteredMeasuredAndUploadedInBatchesAndAcknowledgedRowsRemoved() {
        logInTracker()
        assertTrue(tracking())
        val start = tracker().getAsJsonArray("path")?.size() ?: 0
        val a = 30.7 to 76.7; val b = 30.7005 to 76.7; val c = 30.70051 to 76.7; val d = 30.701 to 76.7; val jump = 30.8 to 76.7
        gps(a.first, a.second)
        later(Duration.ofSeconds(10)); gps(b.first, b.second)
        waitFor("the first batch") { DatabaseMM.getInstance(app).currentPathItemsToUpload.isEmpty() && (tracker().getAsJsonArray("path")?.size() ?: 0) >= start + 2 }
        later(Duration.ofSeconds(10)); gps(c.first, c.second) // under 10 m: not recorded
        later(Duration.ofSeconds(10)); gps(d.first, d.second)
        waitFor("the second batch") { DatabaseMM.getInstance(app).currentPathItemsToUpload.isEmpty() && tracker().getAsJsonArray("path").size() >= start + 3 }
        later(Duration.ofSeconds(10)); gps(jump.first, jump.second) // 11 km in 10 s: dropped
        later(Duration.ofSeconds(10))
        assertTrue(DatabaseMM.getInstance(app).currentPathItemsToUpload.isEmpty())
        val path = tracker().getAsJsonArray("path").drop(start).map { it.asJsonObject.get("lat").asDouble to it.asJsonObject.get("lng").asDouble }
        assertEquals(listOf(a, b, d), path)
        val ab = FloatArray(1).also { Location.distanceBetween(a.first, a.second, b.first, b.second, it) }[0]
        val bd = FloatArray(1).also { Location.distanceBetween(b.first, b.second, d.first, d.second, it) }[0]
        assertEquals(ab + bd - 1.0, DatabaseMM.getInstance(app).totalDistance, 0.5) // the meter counts from its reset mark, -1
    }

    @Test
    fun standingStillForFiveMinutesStopsTrackingAndMovingAgainRestartsIt() {
        logInTracker()
        assertTrue(tracking())
        activity(DetectedActivity.STILL)
        waitFor("the stop scheduled") { WorkManager.getInstance(app).getWorkInfosForUniqueWork(UserActivityRecognitionReceiver.UNIQUE_KEY).get().isNotEmpty() }
        later(Duration.ofMinutes(4)); services()
        assertTrue(tracking())
        later(Duration.ofMinutes(1))
        waitFor("tracking stopped") { services(); !tracking() }
        activity(DetectedActivity.IN_VEHICLE)
        waitFor("tracking again") { services(); tracking() }
    }

    @Test
    fun goingOffDutyStopsTrackingAndBackOnDutyItsFixesAreUploadedAgain() {
        logInTracker()
        stack.last().pause().stop() // the agent leaves the app
        push("""{"flag": 7, "is_available": 0, "message": "You are now off duty"}""")
        services(); assertFalse(tracking())
        assertTrue(notifications().none { it.extras.getCharSequence(Notification.EXTRA_TEXT) == app.getString(R.string.location_tracking_text) })
        push("""{"flag": 7, "is_available": 1, "message": "You are now on duty"}""")
        services(); assertTrue(tracking())
        val start = tracker().getAsJsonArray("path")?.size() ?: 0
        gps(30.7, 76.7)
        later(Duration.ofSeconds(10)); gps(30.7005, 76.7)
        waitFor("the fixes uploaded") { (tracker().getAsJsonArray("path")?.size() ?: 0) >= start + 2 }
    }

    @Test
    fun theDutySwitchStopsTrackingTheServerKeepsItBootLeavesItOffAndSwitchingBackResumesIt() {
        val duty = { home()!!.findViewById<CompoundButton>(R.id.swDuty) }
        logInTracker()
        assertTrue(duty().isChecked)
        tap(duty())
        waitFor("off duty") { services(); !tracking() && snack(home()!!) == "You are now off duty" }
        assertEquals(0, tracker().getAsJsonObject("fleet").get("is_available").asInt)
        close(); app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)) // the device restarts
        later(Duration.ofSeconds(1)); services()
        assertFalse(tracking())
        boot().also { fix() }
        waitFor("Home, off duty") { services(); home() != null && !duty().isChecked }
        tap(duty())
        waitFor("on duty again") { services(); tracking() && duty().isChecked }
        assertEquals(1, tracker().getAsJsonObject("fleet").get("is_available").asInt)
    }

    @Test
    fun aDutyPushWithTheAppInFrontChangesTheDutyAndTheSwitch() {
        val duty = logInTracker().findViewById<CompoundButton>(R.id.swDuty)
        push("""{"flag": 7, "is_available": 0, "message": "You are now off duty"}""")
        waitFor("off duty") { services(); !tracking() && !duty.isChecked }
        push("""{"flag": 7, "is_available": 1, "message": "You are now on duty"}""")
        waitFor("on duty") { services(); tracking() && duty.isChecked }
    }

    /** The tracker signed in, two fixes 10 s apart at longitude [lng] uploaded and acknowledged (so the next upload is not refused as one in progress); the path's size before them. */
    private fun firstBatch(lng: Double): Int {
        logInTracker()
        val start = tracker().getAsJsonArray("path")?.size() ?: 0
        gps(30.7, lng)
        later(Duration.ofSeconds(10)); gps(30.7005, lng)
        waitFor("the first batch") { DatabaseMM.getInstance(app).currentPathItemsToUpload.isEmpty() && (tracker().getAsJsonArray("path")?.size() ?: 0) >= start + 2 }
        return start
    }

    @Test
    fun theFixAfterABadJumpReachesTheBackend() {
        firstBatch(76.72)
        later(Duration.ofMillis(3500)); gps(30.75, 76.78) // 8 km in 3 s: dropped
        later(Duration.ofSeconds(84)); gps(30.7036, 76.725) // back on the way, 88 m/s from the jump
        waitFor("the fix after the jump uploaded") { tracker().getAsJsonArray("path").last().asJsonObject.get("lat").asDouble == 30.7036 }
    }

    @Test
    fun theBubbleShowsWhileNavigatingAndATapBringsTheAppBack() {
        val maps = ComponentName("com.google.android.apps.maps", "Navigation") // the device's map app
        shadowOf(app.packageManager).apply { addActivityIfNotPresent(maps); addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("google.navigation"); addCategory(Intent.CATEGORY_DEFAULT) }) }
        val home = logInTracker()
        tap(item(home.findViewById(R.id.rvTasks), "9 Mill Rd").findViewById(R.id.rlTask))
        val details = opened<TaskDetailsActivity>()
        waitFor("the related tasks button") { details.findViewById<View>(R.id.btnRelatedTask).isShown }
        click(details, R.id.btnRelatedTask)
        val related = opened<RelatedTaskActivity>()
        waitFor("the linked tasks") { related.findViewById<RecyclerView>(R.id.recyclerview).adapter?.itemCount == 2 }
        click(related, R.id.fabNavigation)
        tap(dialog()!!.findViewById(R.id.llPositiveAction)) // the tutorial: "I'm in"
        val ask = shadowOf(related).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.action)
        ShadowSettings.setCanDrawOverlays(true) // the agent allows drawing over other apps and comes back
        shadowOf(related).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        click(related, R.id.fabNavigation)
        val navigation = shadowOf(app).nextStartedActivity
        assertEquals(maps, app.packageManager.resolveActivity(navigation, 0)!!.activityInfo.let { ComponentName(it.packageName, it.name) })
        assertTrue(navigation.dataString!!.startsWith("google.navigation:q=30.72,76.72"))
        stack.last().pause().stop() // the map app is in front
        services()
        val bubble = WindowManagerGlobal.getInstance().windowViews.single { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
        assertTrue(bubble.isAttachedToWindow)

        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, it, 20f, 20f, 0)) }
        assertEquals(RelatedTaskActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        services()
        assertFalse(GeanieView::class.java.name in running)
        assertFalse(bubble.isAttachedToWindow)
    }

    // The rules the jobs rest on.

    @Test
    fun locationPushesRestartTrackingOnlyForALoggedInAgentWhoIsNotStill() {
        val launcher = boot()
        waitFor("the sign-in screen") { signInShown(launcher) }
        push("""{"flag": 10}""")
        services(); assertFalse(tracking())
        signIn("tracker@example.com", "tracker123")
        waitFor("Home") { services(); home() != null && tracking() }
        running.remove(LocationUpdateService::class.java.name)!!.destroy() // the system ended the tracking
        Dependencies.saveActivityStillStatus(app, true) // the agent stands still
        push("""{"flag": 14, "battery_usage": 2}""")
        services(); assertFalse(tracking())
        assertEquals(Constants.LocationMode.HIGH_ACCURACY, AppManager.getInstance().getLocationMode(app))
        Dependencies.saveActivityStillStatus(app, false)
        push("""{"flag": 10}""")
        services(); assertTrue(tracking())
    }

    @Test
    fun aHopOfOverHalfAKilometreIsMeasuredAlongTheDirectionsPathAndUploaded() {
        val start = firstBatch(76.7)
        later(Duration.ofSeconds(10)); gps(30.7059, 76.7) // 600 m in 10 s: the directions path is asked for
        waitFor("the directions path uploaded") { tracker().getAsJsonArray("path").size() >= start + 3 }
        val last = tracker().getAsJsonArray("path").last().asJsonObject
        assertEquals(30.7059, last.get("lat").asDouble, 1e-6)
        waitFor("its rows acknowledged") { DatabaseMM.getInstance(app).readableDatabase.rawQuery("SELECT id FROM current_path", null).use { it.count == 0 } }
    }

    @Test
    fun aPushWhileTheAppIsInFrontShowsABannerAndNoSystemNotification() {
        logInTracker()
        push("""{"flag": 1, "job_id": 6601, "job_type": 0, "accept_button": 1, "message": "New task: coffee run"}""")
        waitFor("the banner") { dialog()?.let { "New task: coffee run" in texts(it.window!!.decorView) } == true }
        assertTrue(notifications().none { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "New task: coffee run" })
    }
}
