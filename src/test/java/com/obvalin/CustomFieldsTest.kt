/*
 * Exercises the custom fields of task 6100 on the task screen. Each field type is shown, edited,
 * and then checked against the server's copy through waitFor, because saves go out asynchronously.
 * Fields that open screens of their own (checklist, table, signature, scanner) are followed onto
 * the activity stack by waitFor, and their results are passed back with resultOf. scan and
 * backToTask are the local helpers for leaving those screens. openTask, field, edit, server and
 * task come from the base class and are shared by every test.
 */
package com.obvalin

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.journeyapps.barcodescanner.BarcodeView
import com.obvalin.activities.CheckListActivity
import com.obvalin.activities.CustomScannerActivity
import com.obvalin.activities.TableItemsActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.customview.CustomFieldAudioView
import com.obvalin.customview.CustomFieldSignatureView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Task 6100 of fields@example.com has a custom field of every type the task screen renders. */
@RunWith(RobolectricTestRunner::class)
class CustomFieldsTest : TaskFieldsDevice() {

    /** The scanner screen opens and its camera reads [code]: it returns it as the capture library does. */
    private fun scan(code: String) {
        // The scanner counts as ready only once its barcode surface has a framing rect. The safe
        // cast is needed because top() may still be the task screen while the scanner starts.
        waitFor("the scanner's camera") { (top() as? CustomScannerActivity)?.findViewById<BarcodeView>(R.id.zxing_barcode_surface)?.framingRect != null }
        val scanner = top()
        assertEquals(null, dialog()) // no camera error
        // SCAN_RESULT is the extra key that ZXing capture intents use for the decoded text, so the
        // app takes this result as a real scan.
        scanner.setResult(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
        scanner.finish()
        resultOf(scanner)
    }

    /** Back on the top screen, pressed again while it asks to wait for a save. */
    private fun backToTask() {
        val child = top()
        // Each poll presses back again while the child has not finished. The let returns false so
        // that the loop keeps running, which covers screens that refuse back while a save is still
        // under way.
        waitFor("${child.javaClass.simpleName} to close") { child.isFinishing || child.onBackPressed().let { false } }
        resultOf(child)
    }

    @Test
    fun eachFieldTypeShowsItsValueAndSavesItsEdit() {
        openTask()
        // views() skips anything not visible, so a field hidden by the layout counts as missing
        // from these texts.
        val shown = texts(task.findViewById(R.id.llCustomFieldsTaskDetails))
        for (name in listOf("Note", "Boxes", "Contact email", "Website", "Phone", "Parcel code", "Verify code", "Checks", "Items",
                "Customer sign", "Size", "Due", "Voice note", "Photos", "Papers", "Licence", "Paid", "Damage", "Insured")) assertTrue(name, name in shown)
        assertTrue("Package 1" in shown)
        // The mandatory note shows its mark until it has a value; a number field refuses letters.
        assertEquals(View.VISIBLE, field("Note").findViewById<View>(R.id.tvRequired).visibility)
        // Letters typed into the number field must raise the numeric-only snackbar and leave the
        // server's value empty.
        edit("Boxes", "many")
        waitFor("the refusal") { snackbar(task) == task.getString(R.string.enter_numeric_values_only) }
        assertEquals("", server("Boxes"))
        // Each value has to reach the server before the next edit starts, so a lost earlier save
        // can't be hidden by a later one.
        for ((label, value) in listOf("Note" to "Left at the gate", "Boxes" to "3", "Contact_email" to "desk@quay.example.com",
                "Website" to "https://quay.example.com", "Phone" to "+15550199")) {
            edit(label, value)
            waitFor("$label saved") { server(label) == value }
        }
        // Once the mandatory note holds text, its required mark is gone.
        assertEquals(View.GONE, field("Note").findViewById<View>(R.id.tvRequired).visibility)

        // Position 2 of the size spinner must be saved as Large.
        field("Size").findViewById<Spinner>(R.id.spnCustomFieldValues).setSelection(2)
        waitFor("the size saved") { server("Size") == "Large" }
        field("Paid").findViewById<View>(R.id.rlCheckbox).performClick()
        waitFor("paid saved") { server("Paid") == "true" }
        field("Damage").findViewById<Spinner>(R.id.spnCustomFieldValues).setSelection(2)
        // Choosing Some for Damage both saves the value and brings up the dependent Damage note
        // inside the same field.
        waitFor("the damage saved and its child shown") { server("Damage") == "Some" && "Damage note" in texts(field("Damage")) }
        field("Insured").findViewById<View>(R.id.rlConditionalCheckboxParent).performClick()
        // Checking the conditional box saves true and shows its Policy child within the Insured
        // field.
        waitFor("insured saved and its child shown") { server("Insured") == "true" && "Policy" in texts(field("Insured")) }

        field("Due").findViewById<View>(R.id.rootCustomFieldCalendar).performClick()
        // The picker is confirmed with its preset date. Any date will do, provided the server
        // receives it in the yyyy/MM/dd form.
        waitFor("the date picker") { dialog() is DatePickerDialog }
        (dialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the date saved") { server("Due").matches(Regex("\\d{4}/\\d{2}/\\d{2}")) }
        assertTrue(field("Due").findViewById<TextView>(R.id.tvCustomFieldValue).text.isNotEmpty())

        field("Customer_sign").findViewById<View>(R.id.clSignatureField).performClick()
        waitFor("the signing screen") { top() is CustomFieldSignatureView }
        val sign = top()
        sign.findViewById<View>(R.id.btnSaveSignature).performClick()
        // Saving an untouched pad is refused with the sign-here message, and the signing screen
        // stays open.
        waitFor("an empty signature refused") { snackbar(sign) == sign.getString(R.string.views_sign_here) }
        strokeAcross(sign)
        sign.findViewById<View>(R.id.btnSaveSignature).performClick()
        resultOf(sign)
        // The saved signature must be a plain file URL, not the text of a JSON array.
        waitFor("the signature saved as its url") { server("Customer_sign").let { it.contains("/files/") && !it.startsWith("[") } }
    }

    @Test
    fun aConditionalCheckboxWithChildrenOnlyWhenCheckedOpensUncheckedWithNone() {
        // Removes the second entry of Insured's child list from the task the backend holds, before
        // the task is opened. The field must then open unchecked, with no Policy child showing.
        heldTask("6100")["fields"].asJsonObject["custom_field"].asJsonArray.map { it.asJsonObject }.first { it["label"].asString == "Insured" }["childItemList"].asJsonArray.remove(1)
        openTask()
        assertTrue("Insured" in texts(field("Insured")) && "Policy" !in texts(field("Insured")))
    }

    @Test
    fun checklistAndTableOpenTheirScreensAndTheirChangesReachTheTaskAndTheServer() {
        openTask()
        field("Checks").findViewById<View>(R.id.rlCheckList).performClick()
        waitFor("the checklist") { top() is CheckListActivity && texts(top().findViewById(R.id.rvCheckList)).contains("Seal intact") }
        val list = top().findViewById<RecyclerView>(R.id.rvCheckList)
        // Ticking the first row saves straight away, so the server's checklist value must come to
        // contain true.
        list.getChildAt(0).findViewById<View>(R.id.cbCheckListItem).performClick()
        waitFor("the check saved") { server("Checks").contains("true") }
        backToTask()
        // After returning, the task screen's own model must hold the tick as well, not only the
        // server.
        assertTrue(task.currentTask!!.fields.custom_field.first { it.label == "Checks" }.fleet_data.contains("true"))

        field("Items").findViewById<View>(R.id.rlCheckList).performClick()
        waitFor("the table") { top() is TableItemsActivity && "Pallet" in texts(top().window.decorView) }
        val table = top()
        // The table starts read-only. llEdit turns its cells into EditText views that are enabled.
        table.findViewById<View>(R.id.llEdit).performClick()
        waitFor("the cells editable") { views(table.findViewById(R.id.rvCheckList)).any { it is EditText && it.isEnabled } }
        val qty = views(table.findViewById(R.id.rvCheckList)).filterIsInstance<EditText>().first { it.isEnabled }
        // Saving while the mandatory cell is still empty is refused with the fill-all-fields
        // snackbar.
        table.findViewById<View>(R.id.llSave).performClick()
        waitFor("the empty mandatory cell refused") { snackbar(table) == table.getString(R.string.please_fill_all_mandatory_fields) }
        qty.setText("4")
        table.findViewById<View>(R.id.llSave).performClick()
        waitFor("the table saved") { server("Items").contains("4") }
        backToTask()
        assertTrue(task.currentTask!!.fields.custom_field.first { it.label == "Items" }.fleet_data.contains("4"))
    }

    @Test
    fun aSecondImageIsKeptWithTheFirst() {
        openTask()
        addPicture("Front door")
        waitFor("the image saved") { server("Photos").contains("/files/") }
        addPicture("Back door")
        // Two file URLs give three pieces when split on /files/, which shows the first image was
        // kept rather than replaced.
        waitFor("both images kept") { server("Photos").split("/files/").size == 3 }
        // Both captions travel with the images in the server's copy of the task.
        assertTrue(serverTask().toString().let { "Front door" in it && "Back door" in it })
    }

    @Test
    fun imageDocumentAudioAndBarcodeFieldsTakeTheirInput() {
        openTask()
        addPicture("Front door")
        waitFor("the image saved") { server("Photos").contains("/files/") }
        assertTrue(serverTask().toString().contains("Front door"))

        // A small text file that starts with a PDF header is written to the cache so that pick can
        // hand it to the Papers field.
        val doc = File(app.cacheDir, "papers.pdf").apply { writeText("%PDF-1.4 papers") }
        field("Papers").findViewById<View>(R.id.rlAddImages).performClick()
        pick(546, doc)
        waitFor("the document saved") { server("Papers").contains("/files/") }

        val audio = field("Voice_note")
        // The first tap starts recording and shows the chronometer. The second tap stops
        // recording, after which the clip is saved.
        audio.findViewById<View>(R.id.tvRecordAudio).performClick()
        waitFor("recording") { audio.findViewById<View>(R.id.chronoRecording).visibility == View.VISIBLE }
        audio.findViewById<View>(R.id.tvRecordAudio).performClick()
        waitFor("the audio saved") { server("Voice_note").contains("/files/") }
        waitFor("the player") { audio.findViewById<View>(R.id.llAudioPlayer).visibility == View.VISIBLE }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) } // the recorded clip plays for 3 s
        audio.findViewById<View>(R.id.ivPlayPause).performClick()
        // Playback is checked on the field's own CustomFieldAudioView, reached through the task
        // model.
        waitFor("the clip playing") { (task.currentTask!!.fields.custom_field.first { it.label == "Voice_note" }.view as CustomFieldAudioView).audioPlayer.isAudioPlaying }

        val parcel = field("Parcel_code")
        parcel.findViewById<View>(R.id.rlEdit).performClick()
        waitFor("scan or type") { dialog() != null }
        // Confirming the scan-or-type dialog leads to the scanner, which scan then waits for.
        dialog()!!.findViewById<View>(R.id.btnConfirm).performClick()
        scan("QX-77")
        waitFor("the scanned code saved") { server("Parcel_code") == "QX-77" }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the scan button takes no second tap within 900 ms
        field("Verify_code").findViewById<View>(R.id.scanBarCodeIV).performClick()
        scan("PKG-1")
        // A verified code shows up as is_verified 1 inside the field's server JSON.
        waitFor("the code verified") { server("Verify_code").contains("\"is_verified\":1") }
        waitFor("shown as verified") { "Verified" in texts(field("Verify_code")) }

        // The image and the document deleted are gone when the task is opened again.
        for (label in listOf("Photos", "Papers")) {
            // Each attachment row carries its own delete control. Only visible views are searched,
            // and the first match is tapped.
            views(field(label)).first { it.id == R.id.llDeleteImage }.performClick()
            // Every delete has to be confirmed in a dialog before it takes effect.
            dialog()!!.findViewById<View>(R.id.btnConfirm).performClick()
        }
        // Back from the task screen is awaited until Home is on top of the stack.
        val home = task.also { it.onBackPressed() }.let { waitFor("Home") { top() is HomeActivity }; top() }
        // Home drops a tap that comes too close after the previous one, so a second of looper time
        // passes first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        home.findViewById<RecyclerView>(R.id.rvTasks).getChildAt(0).findViewById<View>(R.id.rlTask).performClick()
        // The screen must be a new TaskDetailsActivity, not the one being closed, and it must have
        // its task loaded.
        waitFor("the task again") { (top() as? TaskDetailsActivity)?.takeIf { it !== task }?.currentTask != null }
        task = top() as TaskDetailsActivity
        // A reloaded task with no delete controls proves that both deletions reached the server.
        for (label in listOf("Photos", "Papers")) assertTrue(label, views(field(label)).none { it.id == R.id.llDeleteImage })
    }

    @Test
    fun aCodeVerifiedWhileTheServerIsAwayCanBeScannedAgain() {
        openTask()
        // With the backend stopped, the verification request fails. The idle lets the scan
        // button's repeat-tap guard lapse.
        backend.stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        field("Verify_code").findViewById<View>(R.id.scanBarCodeIV).performClick()
        scan("PKG-1")
        // A snackbar on the task screen shows that the failed verification was reported.
        waitFor("the failure shown") { snackbar(task) != null }
        backend.restart(null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The same code scanned again after the failure must still be sent, not treated as already
        // verified.
        field("Verify_code").findViewById<View>(R.id.scanBarCodeIV).performClick()
        scan("PKG-1")
        waitFor("the code verified") { server("Verify_code").contains("\"is_verified\":1") }
    }
}
