/*
 * Tests the app's offline cache. A task is first opened online so that the day is kept in Realm;
 * then the network is cut, work is done, and the tests wait for that work to reach the backend. It
 * usually goes up on the next status tap or the next app start once the network is back. network
 * points the app at a closed local port and sets the shadow connectivity state together, so
 * requests fail as they would with no network. stored and pendingStatuses read Realm directly to
 * see what is cached and what is still queued. The taxi and related-task tests switch caching on
 * for their agent in the backend's data before signing in.
 */
package com.obvalin

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.obvalin.activities.CheckListActivity
import com.obvalin.activities.EditImageActivity
import com.obvalin.activities.RelatedTaskActivity
import com.obvalin.activities.TableItemsActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.activities.TaskEarningDetailsActivity
import com.obvalin.activities.TaxiActivity
import com.obvalin.backend.Backend
import com.obvalin.customview.CustomFieldSignatureView
import com.obvalin.model.Task
import com.obvalin.model.offlinedatabase.PendingActions
import com.obvalin.model.offlinedatabase.RealmCustomFields
import com.obvalin.model.offlinedatabase.RealmTask
import com.obvalin.utility.Prefs
import io.realm.Realm
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.function.LongSupplier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** With caching on, work done while the server can't be reached is kept on the device and synced when it is back. */
@RunWith(RobolectricTestRunner::class)
class OfflineTest : TaskFieldsDevice() {

    /** The device's network goes away (the app's server address leads nowhere) or comes back. */
    private fun network(on: Boolean) {
        // Binding port 0 yields a free loopback port. use closes the socket at once, so nothing is
        // listening on the address the app is given.
        val nowhere = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { "http://127.0.0.1:${it.localPort}/" }
        // The server address is switched through the same manual-mode preference that
        // DeviceTest.serve sets.
        Prefs.with(app).save("obvalin_app_manual_mode", if (on) backend.url() else nowhere)
        // Connectivity is changed as well, so the app's active-network checks agree with the
        // address it can't reach.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            if (on) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            if (on) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED))
    }

    /**
     * Returns the cached row for task 6100, or null once nothing is kept for it.
     */
    private fun stored(): RealmTask? = Realm.getDefaultInstance().where(RealmTask::class.java).equalTo("taskId", "6100").findFirst()

    /**
     * Returns the status each queued action for task 6100 is still waiting to send.
     */
    private fun pendingStatuses() = Realm.getDefaultInstance().where(PendingActions::class.java).equalTo("jobId", "6100").findAll().map { it.intendedStatus }

    @Test
    fun statusAndFieldChangesAreKeptOfflineAndSyncedWhenTheServerIsBack() {
        openTask()
        // The cached task exists but is not pending. The day is therefore kept on the device with
        // nothing unsynced before going offline.
        waitFor("the day kept on the device") { stored()?.isPending == false }
        network(false)
        task.findViewById<View>(R.id.btnPositiveStatus).performClick()
        waitFor("arrived, kept") { task.findViewById<TextView>(R.id.tvStatusTaskDetails).text.toString() == app.getString(R.string.arrived_text) }
        // Arriving offline queues exactly one action, carrying status 4 (the arrived status shown
        // above), and marks the cached task as pending.
        assertEquals(listOf(4), pendingStatuses())
        assertTrue(stored()!!.isPending)
        edit("Note", "Left with the guard")
        // The note lands in the cached task's JSON text, which is searched as a plain string.
        waitFor("the note kept") { "Left with the guard" in stored()!!.task }
        assertEquals("Left with the guard", field("Note").findViewById<TextView>(R.id.etCustomFieldValue).text.toString())
        addPicture("Gate")
        // The photo is kept on the device as a single RealmCustomFields row for the task.
        waitFor("the photo kept") { Realm.getDefaultInstance().where(RealmCustomFields::class.java).equalTo("jobId", "6100").findAll().size == 1 }

        network(true)
        // The server still holds status 1, so the arrival so far exists only on the device.
        assertEquals(1, serverTask()["job_status"].asInt)
        task.findViewById<View>(R.id.btnPositiveStatus).performClick()
        // One tap online first sends the kept note and the queued arrival, and then the next
        // status, 2.
        waitFor("the kept work on the server, then the next status") { server("Note") == "Left with the guard" && serverTask()["job_status"].asInt == 2 }
        // The server's history records the queued status 4 that went up during the sync.
        assertTrue(serverTask()["task_history"].toString().contains("Status changed to 4"))
        // A null row together with an empty queue means the sync cleared everything it had kept.
        waitFor("nothing left pending") { stored() == null && pendingStatuses().isEmpty() }
        // The photo's Realm row is removed once its upload has reached the server.
        waitFor("the kept photo uploaded") { server("Photos").contains("/files/") && Realm.getDefaultInstance().where(RealmCustomFields::class.java).findAll().isEmpty() }
        // The caption survives the offline upload as the Photos field's single caption entry.
        assertEquals("Gate", Gson().fromJson(serverTask(), Task::class.java).fields.custom_field.first { it.label == "Photos" }.caption.single().caption_data)
    }

    @Test
    fun workKeptOfflineIsSentWhenTheAppIsNextOpenedOnline() {
        openTask()
        waitFor("the day kept on the device") { stored()?.isPending == false }
        network(false)
        edit("Note", "Gate code 4711")
        waitFor("the note kept") { "Gate code 4711" in stored()!!.task }
        // The server has no note before the app closes, so any note it holds later came from the
        // device.
        assertEquals("", server("Note"))
        // close destroys the screens and resets the launcher's statics, much as a process restart
        // would. Booting online must then sync without any status tap.
        close()
        network(true)
        boot()
        waitFor("Home") { home() != null }
        // Either a removed row or one that is no longer pending counts as synced.
        waitFor("the kept note on the server, nothing left pending") { server("Note") == "Gate code 4711" && stored()?.isPending != true }
    }

    @Test
    fun aTableEditedOfflineReachesTheServerAtSync() {
        openTask()
        waitFor("the day kept on the device") { stored()?.isPending == false }
        network(false)
        field("Items").findViewById<View>(R.id.rlCheckList).performClick()
        waitFor("the table") { top() is TableItemsActivity && "Pallet" in texts(top().window.decorView) }
        val table = top()
        table.findViewById<View>(R.id.llEdit).performClick()
        waitFor("the cells editable") { views(table.findViewById(R.id.rvCheckList)).any { it is EditText && it.isEnabled } }
        // The first enabled EditText in the table is treated as the quantity cell.
        views(table.findViewById(R.id.rvCheckList)).filterIsInstance<EditText>().first { it.isEnabled }.setText("4")
        table.findViewById<View>(R.id.llSave).performClick()
        // Back is pressed right after save. Offline, the table still closes and hands its result
        // to the task screen.
        table.onBackPressed()
        resultOf(table)
        // Nothing of the table has reached the server while the app is offline.
        assertEquals("", server("Items"))

        network(true)
        task.findViewById<View>(R.id.btnPositiveStatus).performClick()
        // The cell value sits quoted inside the field's JSON text, hence the quotes around 4.
        waitFor("the kept table on the server") { "\"4\"" in server("Items") }
        // The status change itself still completes after the kept table has been sent.
        waitFor("the status's answer shown") { task.findViewById<TextView>(R.id.tvStatusTaskDetails).text.toString() == app.getString(R.string.arrived_text) }
    }

    @Test
    fun aSignatureSavedOfflineReachesTheServerAsItsUrlAtTheSync() {
        openTask()
        waitFor("the day kept on the device") { stored()?.isPending == false }
        network(false)
        field("Customer_sign").findViewById<View>(R.id.clSignatureField).performClick()
        waitFor("the signing screen") { top() is CustomFieldSignatureView }
        val sign = top()
        strokeAcross(sign)
        sign.findViewById<View>(R.id.btnSaveSignature).performClick()
        resultOf(sign)

        network(true)
        task.findViewById<View>(R.id.btnPositiveStatus).performClick()
        // The signature kept offline must go up as a file URL, not as the text of a JSON array.
        waitFor("the kept signature on the server as its url") { server("Customer_sign").let { it.contains("/files/") && !it.startsWith("[") } }
    }

    private fun openFromHome() {
        // Home may be null while the launcher is still on top, so a missing list counts as zero
        // rows.
        waitFor("the day on Home") { home()?.findViewById<RecyclerView>(R.id.rvTasks)?.childCount ?: 0 > 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // a tap within 0.9 s of the last is dropped
        home()!!.findViewById<RecyclerView>(R.id.rvTasks).getChildAt(0).findViewById<View>(R.id.rlTask).performClick()
        // The extra half second after the task screen appears lets any server copy arrive, so the
        // assertions see the state that persists.
        val opened = System.currentTimeMillis()
        waitFor("the task, and time for a server copy to come") { top() is TaskDetailsActivity && System.currentTimeMillis() > opened + 500 }
        task = top() as TaskDetailsActivity
    }

    @Test
    fun withoutNetworkHomeListsTheDayKeptOnTheDeviceAndItsTasksOpen() {
        openTask()
        waitFor("the day kept on the device") { stored()?.isPending == false }
        // Closing while online and booting offline means Home can only list the day from Realm.
        close()
        network(false)
        boot()
        openFromHome()
        assertEquals("6100", task.currentTask!!.job_id)
    }

    @Test
    fun aNoteBarcodeAndPhotoKeptOfflineReachTheServerThoughTheTaskIsReopenedOnlineFirst() {
        openTask()
        waitFor("the day kept on the device") { stored()?.isPending == false }
        network(false)
        // Each array holds the add button, the list, the save control and the text. Destructuring
        // an Array of mixed values yields Any, hence the casts below.
        for ((add, list, save, text) in listOf(arrayOf(R.id.btnAddNote, R.id.llNotes, R.id.rlSaveDelete, "Gate code 4711"), arrayOf(R.id.btnAddBarcode, R.id.llBarcodes, R.id.llSaveDelete, "BC-77"))) {
            task.findViewById<View>(add as Int).performClick()
            // The new entry is expected as the list's first child.
            val entry = task.findViewById<ViewGroup>(list as Int).getChildAt(0)
            entry.findViewById<EditText>(R.id.etCustomFieldValue).setText(text as String)
            entry.findViewById<View>(save as Int).performClick()
        }
        task.findViewById<View>(R.id.btnAddImage).performClick()
        pick(510, File(app.cacheDir, "gate.jpg").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } })
        waitFor("the caption screen") { top() is EditImageActivity }
        val captions = top()
        captions.findViewById<View>(R.id.fabSend).performClick()
        resultOf(captions)
        // All three items are kept in the cached task text, the photo as an image_added entry.
        waitFor("all kept") { stored()!!.task.let { "Gate code 4711" in it && "BC-77" in it && "image_added" in it } }

        network(true)
        // The task is left through its own back control and reopened from Home while online, and
        // none of the kept work may be lost.
        task.findViewById<View>(R.id.llBackTaskDetails).performClick()
        openFromHome()
        // The kept note still shows after reopening, so the server copy did not overwrite the
        // device's work.
        assertTrue("Gate code 4711" in texts(task.findViewById(R.id.llNotes)))
        task.findViewById<View>(R.id.btnPositiveStatus).performClick()
        waitFor("the kept work on the server") {
            // History entries are reduced to type and description pairs. The image entry must
            // carry a server file URL.
            serverTask()["task_history"].asJsonArray.map { it.asJsonObject.let { h -> h["type"].asString to h["description"].asString } }.let { h ->
                ("text_added" to "Gate code 4711") in h && ("barcode_added" to "BC-77") in h && h.any { it.first == "image_added" && "/files/" in it.second } }
        }
    }

    private fun addEntry(add: Int, list: Int, save: Int, text: String) {
        task.findViewById<View>(add).performClick()
        task.findViewById<ViewGroup>(list).getChildAt(0).let { it.findViewById<EditText>(R.id.etCustomFieldValue).setText(text); it.findViewById<View>(save).performClick() }
    }

    private fun history() = serverTask()["task_history"].asJsonArray.map { it.asJsonObject }

    @Test
    fun aPhotoKeptOfflineKeepsItsCaptionAndASyncedNoteIsNotSentAgainAtTheNextSync() {
        openTask()
        // The note is saved while still online, so the later syncs must not send it again.
        edit("Note", "Left with the guard")
        waitFor("the day kept on the device") { stored()?.isPending == false }
        network(false)
        addEntry(R.id.btnAddNote, R.id.llNotes, R.id.rlSaveDelete, "Gate code 4711")
        task.findViewById<View>(R.id.btnAddImage).performClick()
        pick(510, File(app.cacheDir, "gate.jpg").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } })
        waitFor("the caption screen") { top() is EditImageActivity }
        val captions = top()
        // The caption box is the first visible EditText on the caption screen.
        views(captions.window.decorView).filterIsInstance<EditText>().first().setText("Back gate")
        captions.findViewById<View>(R.id.fabSend).performClick()
        resultOf(captions)
        network(true)
        task.findViewById<View>(R.id.btnPositiveStatus).performClick()
        // Both the server and the screen have to reach status 4 before the second offline stretch
        // begins.
        waitFor("the sync, then arrived") { serverTask()["job_status"].asInt == 4 && task.currentTask!!.job_status == "4" }
        // The second offline stretch adds only a barcode, so the next sync should send just that.
        network(false)
        addEntry(R.id.btnAddBarcode, R.id.llBarcodes, R.id.llSaveDelete, "BC-77")
        network(true)
        task.findViewById<View>(R.id.btnPositiveStatus).performClick()
        waitFor("the barcode on the server") { history().any { it["description"].asString == "BC-77" } }
        // single() proves the photo was sent once, with its caption carried in extra_fields.
        assertEquals("Back gate", history().single { it["type"].asString == "image_added" }["extra_fields"].asString)
        // The note synced earlier appears in the history exactly once.
        assertEquals(1, history().count { it["description"].asString == "Gate code 4711" })
    }

    @Test
    fun aTaskCompletedOfflineWithNoNextTaskGoesBackToHomeAndIsSyncedLater() {
        openTask()
        edit("Note", "Left with the guard")
        waitFor("the day kept on the device") { stored()?.isPending == false }
        network(false)
        // Arriving and then completing offline, with no next task, takes the screen back to Home.
        task.findViewById<View>(R.id.btnPositiveStatus).performClick()
        waitFor("arrived, kept") { task.currentTask!!.job_status == "4" }
        task.findViewById<View>(R.id.btnPositiveStatus).performClick()
        waitFor("Home") { home() != null }
        // handBack delivers the task screen's result to Home the way the system would, since the
        // test's own stack does not do it.
        handBack(task, home()!!)
        // Home's row reads Successful followed by the task id for the completed task.
        waitFor("the task listed as Successful") { texts(home()!!.findViewById(R.id.rvTasks)).any { "Successful - 6100" in it } }
        close()
        network(true)
        boot()
        // Status 2 reaches the server after a fresh boot online.
        waitFor("the status on the server") { serverTask()["job_status"].asInt == 2 }
    }

    @Test
    fun aTaskStartedOfflineAndCompletedOnlineShowsASummaryFromItsOwnStart() {
        // Seeding status 7 makes the positive button start the task, giving status 1, while
        // offline.
        heldTask("6100").addProperty("job_status", 7)
        openTask()
        edit("Note", "Left with the guard")
        waitFor("the day kept on the device") { stored()?.isPending == false }
        network(false)
        task.findViewById<View>(R.id.btnPositiveStatus).performClick()
        waitFor("started, kept") { task.currentTask!!.job_status == "1" }
        // The real clock is kept aside so that the finally block can restore it for the tests that
        // follow.
        val host = Backend.clock
        Backend.clock = LongSupplier { host.asLong + 300_000 } // the sync and the completion reach the server five minutes after the start
        try {
            network(true)
            task.findViewById<View>(R.id.btnPositiveStatus).performClick()
            // An empty queue means the offline start was sent before the arrival.
            waitFor("the sync, then arrived") { task.currentTask!!.job_status == "4" && pendingStatuses().isEmpty() }
            task.findViewById<View>(R.id.btnPositiveStatus).performClick()
            waitFor("the summary") { top() is TaskEarningDetailsActivity }
        } finally { Backend.clock = host }
        // The duration is measured from the task's own start, which the shifted clock places five
        // minutes (300_000 ms) before the completion.
        assertEquals(listOf("0.0 km", "5 min"), listOf(R.id.tvTotalDistance, R.id.tvTotalDuration).map { top().findViewById<TextView>(it).text.toString() })
    }

    /** A row of [list] showing task [id], tapped as a finger does. */
    private fun tapRow(list: RecyclerView, id: String) {
        // Home's rows end with a dash and the task id, which is how the row is found.
        waitFor("$id listed") { texts(list).any { it.endsWith("- $id") } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // a tap within 0.9 s of the last is dropped
        (0 until list.childCount).map { list.getChildAt(it) }.first { v -> texts(v).any { it.endsWith("- $id") } }.findViewById<View>(R.id.rlTask).performClick()
    }

    /** The task screen's Related task, and task [id] picked on the list there. */
    private fun pickRelated(id: String) {
        task.findViewById<View>(R.id.btnRelatedTask).performClick()
        waitFor("the related tasks") { top() is RelatedTaskActivity }
        val related = top()
        val list = related.findViewById<RecyclerView>(R.id.recyclerview)
        // The list has to hold at least two items before it is scrolled to position 1.
        waitFor("the related tasks listed") { list.adapter?.itemCount ?: 0 > 1 }
        list.scrollToPosition(1) // the agent swipes the list
        tapRow(list, id)
        resultOf(related)
    }

    @Test
    fun aTaxiScreenOpenedOfflineSendsTheStatusToTheRideAsTheServerHoldsItOnceOnline() {
        // Turns on caching for the taxi agent's fleet in the backend's data before signing in.
        heldAgent("taxi@example.com")["fleet"].asJsonObject.addProperty("app_caching", 1)
        val rv = logIn("taxi@example.com", "taxi123").findViewById<RecyclerView>(R.id.rvTasks)
        waitFor("the ride's pickup on Home") { texts(rv).any { it.endsWith("- 6001") } }
        network(false)
        tapRow(rv, "6001")
        // The ride's drop is read from the device while the network is off.
        waitFor("the ride's drop from the device") { (top() as? TaxiActivity)?.findViewById<TextView>(R.id.tvTaxiDrop)?.text?.endsWith("Harbour Rd") == true }
        network(true)
        top().findViewById<View>(R.id.btnTaxiStatus).performClick()
        // Status 7 on both the pickup and the drop shows the status tap was accepted for both legs
        // once online.
        waitFor("both legs accepted") { listOf("6001", "6002").map { serverTask(it)["job_status"].asInt } == listOf(7, 7) }
    }

    @Test
    fun aRelatedTaskPickedOfflineOpensFromTheDevice() {
        // Turns on caching for the jobs agent's fleet before signing in.
        heldAgent("jobs@example.com")["fleet"].asJsonObject.addProperty("app_caching", 1)
        tapRow(logIn("jobs@example.com", "jobs123").findViewById(R.id.rvTasks), "6221")
        waitFor("the route's first stop") { (top() as? TaskDetailsActivity)?.findViewById<View>(R.id.btnRelatedTask)?.isShown == true }
        task = top() as TaskDetailsActivity
        network(false)
        pickRelated("6222")
        // A current task switching to 6222 shows that the related stop opened from the device
        // while offline.
        waitFor("the picked stop") { task.currentTask?.job_id == "6222" }
    }

    /** taxi@ with caching on: the ride's pickup 6001, reached through a done task linked to it, is started offline; then Home is online again. */
    private fun pickupStartedOffline(): RecyclerView {
        heldAgent("taxi@example.com")["fleet"].asJsonObject.addProperty("app_caching", 1)
        // Task 6010 is marked done and linked to the ride's pickup, so the related list leads from
        // it to 6001.
        heldTask("6010").apply { addProperty("pickup_delivery_relationship", "R6001"); addProperty("job_status", 2) } // a done task linked to the ride
        val rv = logIn("taxi@example.com", "taxi123").findViewById<RecyclerView>(R.id.rvTasks)
        tapRow(rv, "6010")
        waitFor("the linked task") { (top() as? TaskDetailsActivity)?.findViewById<View>(R.id.btnRelatedTask)?.isShown == true }
        task = top() as TaskDetailsActivity
        pickRelated("6001")
        waitFor("the pickup's details") { task.currentTask?.job_id == "6001" }
        network(false)
        // The pickup is started offline, so its start exists only on the device until the sync.
        task.findViewById<View>(R.id.btnPositiveStatus).performClick()
        waitFor("started, kept") { task.currentTask!!.job_status == "1" }
        task.onBackPressed()
        waitFor("Home") { home() != null }
        // Home receives the task screen's result before the network returns.
        handBack(task, home()!!)
        network(true)
        return rv
    }

    /** The ride opened from the row of task [id] once online. */
    private fun openRide(rv: RecyclerView, id: String): TaxiActivity {
        tapRow(rv, id)
        // The ride counts as loaded once the drop address text is shown.
        waitFor("the ride loaded") { (top() as? TaxiActivity)?.findViewById<TextView>(R.id.tvTaxiDrop)?.text?.endsWith("Harbour Rd") == true }
        return top() as TaxiActivity
    }

    @Test
    fun aPickupStartedOfflineShowsStartedOnTheTaxiScreenOnceOnlineAndTheRideEndsWithItsOwnSummary() {
        val taxi = openRide(pickupStartedOffline(), "6001")
        // Once online, the taxi screen must show the pickup's offline start, with the button
        // offering to end the ride.
        assertEquals("Started", taxi.findViewById<TextView>(R.id.tvTaxiStatus).text.toString())
        assertEquals("End ride", taxi.findViewById<TextView>(R.id.btnTaxiStatus).text.toString())
        taxi.findViewById<View>(R.id.btnTaxiStatus).performClick()
        waitFor("the summary") { top() is TaskEarningDetailsActivity }
        assertEquals("0.0 km", top().findViewById<TextView>(R.id.tvTotalDistance).text.toString()) // the pickup's, not the unstarted drop's seeded 3.1 km
    }

    @Test
    fun aRideWhosePickupStartedOfflineOpenedFromItsDropEndsWithNoLegGoingBack() {
        val taxi = openRide(pickupStartedOffline(), "6002")
        assertEquals("End ride", taxi.findViewById<TextView>(R.id.btnTaxiStatus).text.toString())
        taxi.findViewById<View>(R.id.btnTaxiStatus).performClick()
        // Ending the ride sets both legs to status 2 on the server.
        waitFor("the ride ended") { listOf("6001", "6002").map { serverTask(it)["job_status"].asInt } == listOf(2, 2) }
        // Only state_changed entries are compared. The pickup shows its start and its end, while
        // the drop shows only its end and never an earlier status.
        val statuses = { id: String -> serverTask(id)["task_history"].asJsonArray.map { it.asJsonObject }.filter { it["type"].asString == "state_changed" }.map { it["description"].asString } }
        assertEquals(listOf("Status changed to 1", "Status changed to 2"), statuses("6001"))
        assertEquals(listOf("Status changed to 2"), statuses("6002"))
    }

    @Test
    fun aChecklistSaveCutOffOnItsWayIsKeptAndTheNextStillHoldsTheScreen() {
        openTask()
        waitFor("the day kept on the device") { stored()?.isPending == false }
        field("Checks").findViewById<View>(R.id.rlCheckList).performClick()
        waitFor("the checklist") { top() is CheckListActivity && texts(top().findViewById(R.id.rvCheckList)).contains("Photo taken") }
        val checklist = top()
        val boxes = checklist.findViewById<RecyclerView>(R.id.rvCheckList)
        // The backend is stopped before the tick, so that save fails. The network is cut before
        // the refusal answers, and the check must then be kept in Realm.
        backend.stop()
        boxes.getChildAt(0).findViewById<View>(R.id.cbCheckListItem).performClick()
        network(false) // before the refused save answers
        waitFor("the check kept on the device") { stored()!!.isPending }
        network(true)
        backend.restart(null)
        // The second tick is made with the backend back and the network on.
        boxes.getChildAt(1).findViewById<View>(R.id.cbCheckListItem).performClick()
        checklist.onBackPressed()
        // Back must wait while the save is under way, so the checklist screen is not yet
        // finishing.
        assertTrue("back waits for the save", !checklist.isFinishing)
        // Two true values split the text into three pieces, so both ticks were saved.
        waitFor("the checks saved") { server("Checks").split("true").size == 3 }
    }

    @Test
    fun anImageKeptOfflineWhoseUploadFailsAtTheSyncEndsTheSyncAndGoesUpAtTheNext() {
        openTask()
        waitFor("the day kept on the device") { stored()?.isPending == false }
        network(false)
        task.findViewById<View>(R.id.btnAddImage).performClick()
        // The picked image reaches the task screen as a GET_CONTENT result pointing at picture()'s
        // file.
        shadowOf(task).receiveResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture())))
        waitFor("the caption screen") { top() is EditImageActivity }
        val captions = top()
        captions.findViewById<View>(R.id.fabSend).performClick()
        resultOf(captions)
        network(true)
        // The network is on but the backend is stopped, so the image upload during the sync fails.
        backend.stop()
        task.findViewById<View>(R.id.btnPositiveStatus).performClick()
        // The sync is over once no dialog is showing and no status change is in progress.
        waitFor("the sync over") { dialog() == null && !task.isStatusChangeInProgress }
        backend.restart(null)
        task.findViewById<View>(R.id.btnPositiveStatus).performClick()
        // The next tap retries the kept image and then sends the arrival, status 4.
        waitFor("the image on the server, then the status") { serverTask()["task_history"].toString().contains("image_added") && serverTask()["job_status"].asInt == 4 }
    }
}
