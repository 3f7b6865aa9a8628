/*
 * Exercises the task editor and the related-tasks screen, starting from a task opened by its
 * address in Home's task list. Edits are checked in the backend's stored task read by id, in
 * validation errors on the fields, and in the details screen after the editor's result is handed
 * back. The routed-task tests read the map's markers through the fragment's GoogleMap, found by
 * reflection, so the list and the map can be compared.
 */
package com.obvalin

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.obvalin.activities.EditTaskActivity
import com.obvalin.activities.RelatedTaskActivity
import com.obvalin.activities.TaskDetailsActivity
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Editing a task from its details, and the tasks linked to a routed task. */
@RunWith(RobolectricTestRunner::class)
class TaskChangesTest : JobsTest() {

    /**
     * Finds the row showing address, taps its rlTask, and returns the details screen that opens.
     */
    private fun details(home: HomeActivity, address: String): TaskDetailsActivity {
        tap(item(home.findViewById(R.id.rvTasks), address).findViewById(R.id.rlTask))
        return opened()
    }

    @Test
    fun editingDescriptionContactAndTimeIsStoredAndShownInTheDetails() {
        val details = details(logIn("jobs@example.com", "jobs123"), "14 Oak Ave")
        // Waits for the description to load before editing.
        waitFor("the details") { text(details, R.id.tvDescriptionTaskDetails) == "Deliver the lamp" }
        click(details, R.id.btnEditTask)
        val edit = opened<EditTaskActivity>()
        edit.findViewById<EditText>(R.id.metDescriptionEditTask).setText("Deliver the lamp and the shade")
        edit.findViewById<EditText>(R.id.metUserNameEditTask).setText("Lee Parker")
        edit.findViewById<EditText>(R.id.metPhoneEditTask).setText("+15550199")
        val day = LocalDate.now().plusDays(1)
        click(edit, R.id.metEndTimeEditTask)
        // Sets the end time to tomorrow at 12:15.
        pickDateAndTime(day, 12, 15)
        click(edit, R.id.btnSaveDetailsEditTask)
        waitFor("the edit stored") { heldTask("6231")["job_description"].asString == "Deliver the lamp and the shade" }
        assertEquals(listOf("Lee Parker", "+15550199", "$day 12:15"),
            listOf("customer_username", "customer_phone", "job_delivery_datetime").map { heldTask("6231")[it].asString.take(16) })
        // Hands the editor's result back to details, which should then reload.
        back(edit, details)
        waitFor("the details showing it") { text(details, R.id.tvDescriptionTaskDetails) == "Deliver the lamp and the shade" }
        assertEquals("Lee Parker, +15550199", text(details, R.id.tvCustomerTaskDetails))
        // The time appears inside a longer label; the full label is the failure message.
        assertTrue(text(details, R.id.tvTaskTypeAndTime), "12:15" in text(details, R.id.tvTaskTypeAndTime))
    }

    @Test
    fun aTemplateFieldTypedOnEditTaskIsStoredWithTheTask() {
        val details = details(logIn(), "7 Elm Grove")
        click(details, R.id.btnEditTask)
        val edit = opened<EditTaskActivity>()
        // The first custom field from the task's template; tapping rlEdit makes its value
        // editable.
        val recipient = edit.findViewById<ViewGroup>(R.id.llCustomFieldsEditTask).getChildAt(0)
        tap(recipient.findViewById(R.id.rlEdit))
        recipient.findViewById<EditText>(R.id.etCustomFieldValue).setText("Dana at the door")
        click(edit, R.id.btnSaveDetailsEditTask)
        // The typed value is stored as fleet_data of the first custom_field entry.
        waitFor("the field stored") { heldTask("5102")["fields"].asJsonObject["custom_field"].asJsonArray[0].asJsonObject["fleet_data"].asString == "Dana at the door" }
    }

    @Test
    fun aBadEmailOrNoAddressIsRefusedAndATaskTakenAwayMeanwhileIsRefusedByTheServer() {
        val details = details(logIn("jobs@example.com", "jobs123"), "14 Oak Ave")
        click(details, R.id.btnEditTask)
        val edit = opened<EditTaskActivity>()
        val email = edit.findViewById<EditText>(R.id.metEmailEditTask)
        val address = edit.findViewById<EditText>(R.id.metAddressEditTask)
        email.setText("lee@")
        click(edit, R.id.btnSaveDetailsEditTask)
        // The email is checked on the device before anything is sent.
        assertEquals(app.getString(R.string.invalid_email), email.error?.toString())
        email.setText("lee@example.com")
        address.setText("")
        click(edit, R.id.btnSaveDetailsEditTask)
        // An empty address is refused with a "Required" error.
        assertEquals("Required", address.error?.toString())

        address.setText("14 Oak Ave")
        edit.findViewById<EditText>(R.id.metDescriptionEditTask).setText("Changed")
        heldTask("6231").addProperty("fleet_id", 101) // the dispatcher gave it to another agent
        click(edit, R.id.btnSaveDetailsEditTask)
        // The server's refusal is shown as a snackbar.
        waitFor("the server's refusal") { snack(edit) == "This task is no longer assigned to you" }
        // The description stays unchanged and the editor stays on top.
        assertEquals("Deliver the lamp", heldTask("6231")["job_description"].asString)
        assertTrue(top() === edit)
    }

    @Test
    fun theLinkedTasksOfARoutedTaskAreListedAndOnTheMapAndOneOpensInTheDetails() {
        val details = details(logIn("jobs@example.com", "jobs123"), "12 Main St")
        waitFor("the related tasks button") { details.findViewById<View>(R.id.btnRelatedTask).isShown }
        click(details, R.id.btnRelatedTask)
        val related = opened<RelatedTaskActivity>()
        val list = related.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the linked tasks") { list.adapter?.itemCount == 2 }
        // The second linked task is looked up only after scrolling, so its row is bound.
        item(list, "12 Main St")
        list.scrollToPosition(1) // the agent swipes the list
        item(list, "3 Park Ln")
        // The fragment's GoogleMap field is private, so it is found by type and read by
        // reflection.
        val map = SupportMapFragment::class.java.declaredFields.first { it.type == GoogleMap::class.java }
            .apply { isAccessible = true }.get(related.supportFragmentManager.findFragmentById(R.id.google_map)) as GoogleMap
        // Markers are titled by task id, in list order, each with its latitude.
        assertEquals(listOf("6221" to "51.5101", "6222" to "51.5033"), map.markers.map { it.title to it.position.latitude.toString() })
        tap(item(list, "3 Park Ln").findViewById(R.id.rlTask))
        // Tapping a linked task hands the result back to details, which then shows that task.
        back(related, details)
        waitFor("the picked task's details") { text(details, R.id.tvDescriptionTaskDetails) == "Route stop two" }
    }

    @Test
    fun aLinkedTaskWithoutAPlaceHasNoLocationToNavigateTo() {
        // Blanks the stored coordinates of task 6222 before logging in.
        heldTask("6222").apply { addProperty("job_latitude", ""); addProperty("job_longitude", "") }
        val details = details(logIn("jobs@example.com", "jobs123"), "12 Main St")
        waitFor("the related tasks button") { details.findViewById<View>(R.id.btnRelatedTask).isShown }
        click(details, R.id.btnRelatedTask)
        val related = opened<RelatedTaskActivity>()
        waitFor("the linked tasks") { related.findViewById<RecyclerView>(R.id.recyclerview).adapter?.itemCount == 2 }
        // imgNextTask moves to the second linked task, which has no place to navigate to.
        click(related, R.id.imgNextTask)
        click(related, R.id.fabNavigation)
        waitFor("no place to go") { snack(related) == related.getString(R.string.no_location_found) }
    }
}
