/*
 * Drives the driver app's task screens end to end under Robolectric against a test backend,
 * checking both what the screens show and what the server holds afterwards. Each test logs in,
 * opens a task from its Home tile and works through it with the small helpers below. The helpers
 * taking a TaskDetailsActivity assume `open` has already waited for its task to load. Server state
 * is read as Gson objects through `serverTask`, so every assertion on a job id compares with the
 * backend's copy rather than the app's.
 */
package com.obvalin

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import com.obvalin.activities.CustomScannerActivity
import com.obvalin.activities.EarningDetailsActivity
import com.obvalin.activities.EditImageActivity
import com.obvalin.activities.InvoiceWebView
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.activities.TaskEarningDetailsActivity
import com.obvalin.model.ImageListItem
import com.obvalin.services.DownloadService
import com.obvalin.utility.Prefs
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A task's details from Home, its status flow, notes, barcodes, images, signature, export and the summary after completion. */
@RunWith(RobolectricTestRunner::class)
class TaskDetailsTest : TaskDeviceTest() {
    /**
     * Reads the server's status code; the tests map "Start" to 1, "Arrive" to 4, "Successful" to
     * 2, a cancellation to 9 and a failure to 3.
     */
    private fun status(jobId: String) = serverTask(jobId)["job_status"].asInt
    /**
     * Each history entry is a JSON object, read by its "type", "description" and "extra_fields"
     * keys.
     */
    private fun history(jobId: String) = serverTask(jobId).getAsJsonArray("task_history").map { it.asJsonObject }

    /**
     * The wait checks both that the top screen is a TaskDetailsActivity and that its task has
     * loaded, so the cast on the return line cannot fail once the wait has passed.
     */
    private fun open(home: HomeActivity, text: String): TaskDetailsActivity {
        tapTile(home, text)
        waitFor("the task's details") { (top() as? TaskDetailsActivity)?.currentTask != null }
        return top() as TaskDetailsActivity
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** Taps the positive status button and waits for the server to hold [status]. */
    private fun step(details: TaskDetailsActivity, label: String, status: Int) {
        assertEquals(label, text(details, R.id.btnPositiveStatus))
        tap(details, R.id.btnPositiveStatus)
        // Waiting for isStatusChangeInProgress to clear as well keeps a following step from
        // tapping while the previous change is still running; the server is then checked
        // separately on the next line.
        waitFor("status $status") { details.currentTask!!.job_status == "$status" && !details.isStatusChangeInProgress }
        assertEquals(status, status(details.currentTask!!.job_id))
    }

    private fun otp(digits: String) {
        val d = dialog()!!
        // Puts one digit into each of the four fields, so `digits` needs at least four characters.
        // Nothing is tapped here, so the tests depend on the filled fields alone to start the
        // check.
        listOf(R.id.etOTP1, R.id.etOTP2, R.id.etOTP3, R.id.etOTP4).forEachIndexed { i, id -> d.findViewById<EditText>(id).setText(digits[i].toString()) }
    }

    /**
     * Fills the reason dialog opened by the negative status button and confirms it.
     */
    private fun reason(text: String) {
        val d = dialog()!!
        d.findViewById<EditText>(R.id.etMessage).setText(text)
        d.findViewById<View>(R.id.btnOk).performClick()
    }

    @Test
    fun openingATaskFromHomeShowsWhatTheServerHolds() {
        val details = open(logIn(), "Market Hall, 12 Main St")
        val held = serverTask("5101")
        assertEquals("Pickup #5101", text(details, R.id.tvTitleTaskDetails))
        assertEquals("Assigned", text(details, R.id.tvStatusTaskDetails))
        assertEquals(held["job_address"].asString, text(details, R.id.tvAddressTaskDetails))
        assertEquals("Market Hall, +15550122", text(details, R.id.tvCustomerTaskDetails))
        assertEquals(held["job_description"].asString, text(details, R.id.tvDescriptionTaskDetails))
        assertTrue(texts(details.findViewById(R.id.llNotes)).contains("Ring at the back door"))
        assertTrue(texts(details.findViewById(R.id.llCustomFieldsTaskDetails)).containsAll(listOf("Boxes", "Fragile")))
        // An assigned task offers Cancel and Start; once started, the negative button becomes
        // Fail, as the later test shows.
        assertEquals(listOf("Cancel", "Start"), listOf(text(details, R.id.btnNegativeStatus), text(details, R.id.btnPositiveStatus)))
    }

    @Test
    fun statusGoesStepByStepToSuccessAfterTheOtpAndHomeShowsIt() {
        val home = logIn()
        val details = open(home, "Market Hall, 12 Main St")
        step(details, "Start", 1)
        assertEquals("Started", text(details, R.id.tvStatusTaskDetails))
        step(details, "Arrive", 4)

        // Completing with the mandatory Boxes empty is refused with the field listed, and goes on once it is filled.
        tap(details, R.id.btnPositiveStatus)
        // The refusal message lists the missing mandatory fields, each ending in "- Boxes" style,
        // so the match on its end shows that Boxes was named.
        waitFor("the mandatory fields") { dialog()?.findViewById<TextView>(R.id.tvMessage)?.text?.endsWith("- Boxes") == true }
        dialog()!!.findViewById<View>(R.id.btnAction).performClick()
        // The custom field's row is reached through its listener's itemView so its edit, value and
        // save controls can be driven directly.
        val boxes = details.currentTask!!.fields.custom_field.first { it.label == "Boxes" }.listener.itemView
        boxes.findViewById<View>(R.id.rlEdit).performClick()
        boxes.findViewById<EditText>(R.id.etCustomFieldValue).setText("6")
        boxes.findViewById<View>(R.id.llEditSave).performClick()
        waitFor("Boxes saved") { details.currentTask!!.fields.custom_field.first { it.label == "Boxes" }.let { it.fleet_data == "6" && !it.isInComplete } }
        tap(details, R.id.btnPositiveStatus)
        waitFor("the OTP dialog") { dialog()?.findViewById<View>(R.id.etOTP1) != null }
        // This code is refused, so the status must stay at 4; the code on the following attempt is
        // accepted and moves the task to 2.
        otp("1111")
        waitFor("the refusal") { dialog()!!.findViewById<View>(R.id.otp_dialog_tv_error).visibility == View.VISIBLE }
        assertEquals(4, status("5101"))
        otp("4321")
        waitFor("the summary") { top() is TaskEarningDetailsActivity }
        assertEquals(2, status("5101"))

        // Past the summary and the invoice the details close, and Home shows the task's new status.
        closes(top()) { tap(top(), com.truckfix.driver.R.id.llBack) }
        waitFor("the invoice") { top() is InvoiceWebView }
        closes(top()) { top().onBackPressed() }
        waitFor("Home with the new status") { top() === home && texts(tile(home, "Market Hall, 12 Main St")).any { "Successful" in it } }
    }

    @Test
    fun aStatusChangeGoesThroughWhileAPathUploadIsRunning() {
        val details = open(logIn(), "Market Hall, 12 Main St")
        Prefs.with(app).save("hit_in_progress", true) // the path upload has not called back yet
        // `step` also waits for isStatusChangeInProgress to clear, so a change held back by the
        // saved flag would never satisfy its wait.
        step(details, "Start", 1)
    }

    @Test
    fun cancellingAndFailingAskForAReasonAndSendIt() {
        val home = logIn()
        var details = open(home, "7 Elm Grove")
        assertEquals("Cancel", text(details, R.id.btnNegativeStatus))
        tap(details, R.id.btnNegativeStatus)
        // The reason starts empty and an empty one is refused.
        assertEquals("", dialog()!!.findViewById<EditText>(R.id.etMessage).text.toString())
        dialog()!!.findViewById<View>(R.id.btnOk).performClick()
        // An empty reason keeps the dialog open instead of sending anything.
        assertTrue(dialog()!!.findViewById<View>(R.id.etMessage).isShown)
        reason("Customer away")
        waitFor("the cancellation") { status("5102") == 9 }
        assertTrue(history("5102").any { "Customer away" in it["description"].asString })
        // After a cancellation the details close by themselves and Home is on top again.
        waitFor("Home") { top() === home }

        details = open(home, "Market Hall, 12 Main St")
        step(details, "Start", 1)
        assertEquals("Fail", text(details, R.id.btnNegativeStatus))
        tap(details, R.id.btnNegativeStatus)
        reason("Hall closed")
        waitFor("the failure") { status("5101") == 3 }
        assertTrue(history("5101").any { "Hall closed" in it["description"].asString })
    }

    @Test
    fun notesBarcodesImagesAndTheSignatureReachTheServerAndComeBackOnReopening() {
        val home = logIn()
        val details = open(home, "Market Hall, 12 Main St")
        tap(details, R.id.btnAddNote)
        // A newly added note row is appended last, so it is taken as the group's final child.
        val note = details.findViewById<android.view.ViewGroup>(R.id.llNotes).let { it.getChildAt(it.childCount - 1) }
        note.findViewById<EditText>(R.id.etCustomFieldValue).setText("Leave at reception")
        note.findViewById<View>(R.id.rlSaveDelete).performClick()
        waitFor("the note on the server") { history("5101").any { it["type"].asString == "text_added" && it["description"].asString == "Leave at reception" } }

        tap(details, R.id.btnAddBarcode)
        val barcode = details.findViewById<android.view.ViewGroup>(R.id.llBarcodes).let { it.getChildAt(it.childCount - 1) }
        barcode.findViewById<EditText>(R.id.etCustomFieldValue).setText("BC-778")
        barcode.findViewById<View>(R.id.llSaveDelete).performClick()
        waitFor("the barcode on the server and its id in the app") {
            history("5101").any { it["type"].asString == "barcode_added" && it["description"].asString == "BC-778" } && details.currentTask!!.task_history.any { it.type == "barcode_added" }
        }
        // On a saved barcode the same control deletes it; the next line checks the row is gone as
        // well as the server entry.
        barcode.findViewById<View>(R.id.llSaveDelete).performClick()
        waitFor("the barcode deleted") { history("5101").none { it["type"].asString == "barcode_added" } }
        assertEquals(0, details.findViewById<android.view.ViewGroup>(R.id.llBarcodes).childCount)
        tap(details, R.id.btnAddBarcode)
        // On an empty, unsaved barcode row that control opens the scanner instead of saving.
        details.findViewById<android.view.ViewGroup>(R.id.llBarcodes).getChildAt(0).findViewById<View>(R.id.llSaveDelete).performClick()
        waitFor("the scanner") { top() is CustomScannerActivity }
        val scanner = top()
        assertEquals(View.GONE, scanner.findViewById<View>(R.id.btnDone).visibility) // no Done while nothing is typed
        // Stands in for a scan by returning the result extra "SCAN_RESULT" before the scanner
        // finishes.
        closes(scanner) { scanner.setResult(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "QX-9")); scanner.finish() }
        waitFor("the scanned barcode on the server") { history("5101").any { it["type"].asString == "barcode_added" && it["description"].asString == "QX-9" } }

        val picture = picture()
        addImage(details, picture, "Crate at the door")
        waitFor("the image on the server") { history("5101").any { it["type"].asString == "image_added" && it["extra_fields"]?.asString == "Crate at the door" } }

        tap(details, R.id.btnSign)
        // receiveResult only matches an activity the details screen started with an equal intent,
        // so btnSign must have asked for a gallery image this way.
        shadowOf(details).receiveResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitFor("the signature on the server") { history("5101").any { it["type"].asString == "signature_image_added" } }
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.rlSignatureImage).visibility)

        // Going back before the signature's id arrives could reopen the task without it.
        waitFor("the signature's id in the app") { details.currentTask!!.task_history.any { it.type == "signature_image_added" } }
        closes(details) { details.onBackPressed() }
        val again = open(home, "Market Hall, 12 Main St")
        waitFor("the scanned barcode and the caption again") {
            texts(again.findViewById(R.id.llBarcodes)).contains("QX-9") && again.addImageItems.any { it.caption == "Crate at the door" }
        }
    }

    @Test
    fun exportingTheTaskDownloadsTheFileTheServerMade() {
        val details = open(logIn(), "Market Hall, 12 Main St")
        tap(details, R.id.btnExportPdf)
        var started: Intent? = null
        // Drains every started service until it finds the DownloadService intent and keeps it in
        // `started`; any other started services are consumed along the way.
        waitFor("the download service") { generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == DownloadService::class.java.name }?.also { started = it } != null }
        // Runs the service's work on the test thread with the intercepted intent, so the download
        // request exists once this returns.
        Robolectric.buildIntentService(DownloadService::class.java, started).create().handleIntent()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Scanning ids from 0 to the count covers ids whether they start at 0 or 1, and `single`
        // requires exactly one request.
        val request = shadowOf((0L..downloads.requestCount).mapNotNull { downloads.getRequest(it) }.single())
        assertTrue(request.uri.toString().startsWith(backend.url() + "files/"))
        // Fetches the file from the backend itself, proving the URL points at the export the
        // server made for task 5101.
        assertTrue(URL(request.uri.toString()).readText().startsWith("Task 5101"))
        assertTrue(request.destination.toString().endsWith("5101.pdf"))
    }

    @Test
    fun afterCompletionTheSummaryTheRatingTheEarningsAndTheInvoice() {
        // This account's task, job 6010, goes straight to "Successful" from its positive button
        // with no OTP.
        val details = open(logIn("taxi@example.com", "taxi123"), "Depot Gate")
        step(details, "Successful", 2)
        waitFor("the summary") { top() is TaskEarningDetailsActivity }
        val summary = top()
        assertEquals(listOf("3.1 km", "12 min"), listOf(text(summary, R.id.tvTotalDistance), text(summary, R.id.tvTotalDuration)))

        tap(summary, R.id.tvShowEarningDetails)
        waitFor("the earning breakdown") { top() is EarningDetailsActivity }
        // writeBundle throws on any extra that cannot be parcelled, so this proves the earnings
        // report can be marshalled.
        Parcel.obtain().writeBundle(top().intent.extras) // as the system passes the report on to the screen
        assertTrue(texts(top().findViewById(R.id.recyclerview)).any { "Base fare" in it })
        closes(top()) { top().onBackPressed() }

        tap(summary, R.id.btnContinue)
        // A Continue with no rating set sends nothing and leaves the summary open; only the second
        // tap, after rating 4, closes it.
        assertTrue(serverTask("6010")["rating"] == null)
        summary.findViewById<RatingBar>(R.id.rbUserRating).rating = 4f
        closes(summary) { tap(summary, R.id.btnContinue) }
        assertEquals(4.0, serverTask("6010")["rating"].asDouble, 0.0)

        waitFor("the invoice") { top() is InvoiceWebView }
        // The invoice is loaded as HTML data rather than by URL, so its text is read from the last
        // loadDataWithBaseURL call.
        assertTrue(shadowOf(top().findViewById<WebView>(R.id.webViewInvoice)).lastLoadDataWithBaseURL.data.contains("Invoice for task 6010"))
    }

    /** The agent picks [picture] from the gallery for the task and captions it [caption] on the caption screen, which [before] may change first. */
    private fun addImage(details: TaskDetailsActivity, picture: File, caption: String, before: () -> Unit = {}) {
        tap(details, R.id.btnAddImage)
        shadowOf(details).receiveResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // Waits for the caption screen the gallery pick leads to.
        waitFor("the caption field") { (top() as? EditImageActivity)?.findViewById<EditText>(R.id.etCaptions) != null }
        top().findViewById<EditText>(R.id.etCaptions).setText(caption)
        before()
        val captions = top()
        closes(captions) { tap(captions, R.id.fabSend) }
    }

    @Test
    fun imagesDeletedOneAfterAnotherLeaveNoRowBehind() {
        val details = open(logIn(), "Market Hall, 12 Main St")
        val picture = picture()
        // The same file is uploaded twice, distinguished only by caption.
        for (caption in listOf("Front", "Back")) addImage(details, picture, caption)
        waitFor("both images on the server") { history("5101").count { it["type"].asString == "image_added" } == 2 }
        val rows = details.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvImages)
        // `left` is the count expected after each deletion: 1, then 0. The first row is deleted
        // each time.
        for (left in listOf(1, 0)) {
            // Deleting only while every item's event is idle keeps the second delete from
            // overlapping the first one's request.
            waitFor("the images idle") { details.addImageItems.all { it.event.isIdle } }
            rows.getChildAt(0).findViewById<View>(R.id.llDeleteImage).performClick()
            dialog()!!.findViewById<View>(R.id.btnConfirm).performClick()
            waitFor("$left image left, shown") { history("5101").count { it["type"].asString == "image_added" } == left && rows.childCount == left }
        }
    }

    @Test
    fun anImageWhoseUploadFailedGoesAndOneSentMeanwhileIsKept() {
        val details = open(logIn(), "Market Hall, 12 Main St")
        val picture = picture()
        // Builds the answer the caption screen returns: a list holding one ImageListItem for the
        // picture with its caption.
        val captioned = { caption: String -> Intent().putParcelableArrayListExtra("image_list_items", arrayListOf(ImageListItem(picture.path).apply { this.caption = caption })) }
        // With the backend stopped, the first upload fails.
        backend.stop()
        shadowOf(details).callOnActivityResult(511, Activity.RESULT_OK, captioned("Lost")) // the caption screen's answer: the upload is refused
        Thread.sleep(500) // its failure waits for the main thread
        backend.restart(null)
        shadowOf(details).callOnActivityResult(511, Activity.RESULT_OK, captioned("Kept"))
        waitFor("the second image on the server") { history("5101").any { it["extra_fields"]?.asString == "Kept" } }
        // The failed "Lost" item must be gone from the list, and "Kept" must carry a non-empty id
        // from the server.
        waitFor("only it left, uploaded") { details.addImageItems.singleOrNull()?.let { it.caption == "Kept" && it.id!!.isNotEmpty() } == true }
    }

    @Test
    fun aCaptionTypedBeforeTheScreenTurnsIsSent() {
        val details = open(logIn(), "Market Hall, 12 Main St")
        // The caption screen is recreated after the caption is typed and before it is sent, so the
        // typed text must survive recreation.
        addImage(details, picture(), "Crate by the van") { stack.last().recreate() } // the phone turns: the screen is made again
        waitFor("the image on the server") { history("5101").any { it["extra_fields"]?.asString == "Crate by the van" } }
    }
}
