/*
 * Drives task creation end to end under Robolectric against the backend replacement. An agent
 * signs in, opens Create task from Home's menu, chooses a pickup, a template, a place and a time,
 * saves, and confirms on the review. The backend's stored tasks are then read directly to check
 * what arrived. Every step waits on a condition through waitFor rather than a fixed delay, because
 * screens load over the network and activities the app starts only join the stack once followed.
 * The second test reopens a saved stop from the review and checks that it keeps its template
 * through to the stored task.
 */
package com.obvalin

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.activities.CreateTaskActivity
import com.obvalin.activities.SearchTemplateActivity
import com.obvalin.activities.addNewTask.GetAddress
import com.obvalin.utility.placeapi.PlaceSearchActivity
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Creating a task from Home's menu, against the backend. */
@RunWith(RobolectricTestRunner::class)
class CreateTaskTest : JobsTest() {

    @Test
    fun aTaskWithTemplatePlaceAndTimeIsStoredAndListedAndNoAddressIsRefused() {
        val home = logIn("jobs@example.com", "jobs123")
        // The cast fails at once with a ClassCastException if the menu entry does not bring up the
        // create screen.
        val create = menu(home, R.string.home_create_task) as CreateTaskActivity
        waitFor("pickup or delivery") { create.findViewById<View>(R.id.llPickupDeliveryOptions).isShown }
        click(create, R.id.btnPickup)
        waitFor("the form with templates and the address") {
            // The form counts as ready only when the template field is enabled and the address has
            // already been filled in. Both are awaited so that clearing the address below isn't
            // undone by a late prefill.
            create.findViewById<View>(R.id.et_template).isEnabled && text(create, R.id.metAddress).isNotEmpty()
        }
        // No address: refused.
        create.findViewById<EditText>(R.id.metAddress).setText("")
        // Saving with an empty address must set the field's error and stay on the form. The error
        // is read straight after the click, without waiting.
        click(create, R.id.btnSaveDetails)
        assertEquals("Required", create.findViewById<EditText>(R.id.metAddress).error?.toString())

        click(create, R.id.et_template)
        val templates = opened<SearchTemplateActivity>()
        // Picking Repair here is what later puts a Parts_used custom field into the stored task.
        tap(item(templates.findViewById(R.id.rvTemplate), "Repair").findViewById(R.id.rlParent))
        back(templates, create)
        assertEquals("Repair", text(create, R.id.et_template))

        click(create, R.id.metAddress)
        val address = opened<GetAddress>()
        // The agent drags the map while the server can't be reached: the address clears and no place is found for it.
        backend.stop()
        // A down and an up at the same point (5, 5) stand for the agent's drag. They reach the map
        // while the backend is stopped.
        address.findViewById<View>(R.id.map).let { map -> listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { map.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 5f, 0)) } }
        // The looper clock is moved on two seconds so that delayed callbacks run. The real sleep
        // then gives background requests time to fail before the backend comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Thread.sleep(500)
        backend.restart(null)
        // The address is still empty even though the backend is running again, so the failed
        // lookup is not retried by itself.
        assertEquals("", text(address, R.id.tvAddress))
        click(address, R.id.tvAddress)
        val search = opened<PlaceSearchActivity>()
        search.findViewById<EditText>(R.id.etSearch).setText("Library")
        waitFor("the places found") { texts(search.findViewById(R.id.rvSearchList)).any { "City Library" in it } }
        tap(item(search.findViewById(R.id.rvSearchList), "City Library"))
        // The search screen finishes itself once the picked place's details have arrived. Only
        // then does back() return to the address screen.
        waitFor("the place's details") { search.isFinishing }
        back(search, address)
        waitFor("the picked place") { "3 Park Ln" in text(address, R.id.tvAddress) }
        assertEquals(View.VISIBLE, address.findViewById<View>(R.id.btnPickThisLocation).visibility)
        click(address, R.id.btnPickThisLocation)
        back(address, create)
        // Confirming the location copies the address screen's text into the create form unchanged.
        assertEquals(text(address, R.id.tvAddress), text(create, R.id.metAddress))

        // The task is set for tomorrow, so Home has to be moved a day forward before it lists the
        // task.
        val day = LocalDate.now().plusDays(1)
        click(create, R.id.metDate)
        pickDateAndTime(day, 9, 40)
        create.findViewById<EditText>(R.id.metDescription).setText("Return the books")
        click(create, R.id.btnSaveDetails)
        waitFor("the review") { create.findViewById<View>(R.id.layoutReviewDetails).isShown }
        click(create, R.id.btnCreateOrder)
        waitFor("the task created") { create.isFinishing }
        back(create, home)

        val stored = backend.tasks().map { it.asJsonObject }.single { it["job_description"].asString == "Return the books" }
        // take(16) keeps the date and the hours and minutes, for example tomorrow's ISO date
        // followed by 09:40, so any seconds the backend adds are ignored.
        assertEquals("$day 09:40", stored["job_pickup_datetime"].asString.take(16))
        assertEquals("111", stored["fleet_id"].asString)
        assertEquals(listOf("51.5033", "-0.1195"), listOf(stored["job_latitude"].asString, stored["job_longitude"].asString))
        // The template's first custom field travels with the task under fields.custom_field.
        assertEquals("Parts_used", stored["fields"].asJsonObject["custom_field"].asJsonArray[0].asJsonObject["label"].asString)
        // Home is moved one day forward because the task is due tomorrow. Only then is its list
        // searched for the picked place.
        home.findViewById<View>(R.id.tvNextDay).performClick()
        waitFor("Home listing it") { texts(home.findViewById(R.id.rvTasks)).any { "3 Park Ln" in it } }
    }

    @Test
    fun aSavedStopTappedInTheReviewOpensWithItsTemplateAndIsCreatedWithIt() {
        val create = menu(logIn("jobs@example.com", "jobs123"), R.string.home_create_task) as CreateTaskActivity
        waitFor("pickup or delivery") { create.findViewById<View>(R.id.llPickupDeliveryOptions).isShown }
        click(create, R.id.btnPickup)
        waitFor("the form") { create.findViewById<View>(R.id.et_template).isEnabled && text(create, R.id.metAddress).isNotEmpty() }
        click(create, R.id.et_template)
        val templates = opened<SearchTemplateActivity>()
        tap(item(templates.findViewById(R.id.rvTemplate), "Repair").findViewById(R.id.rlParent))
        back(templates, create)
        val day = LocalDate.now().plusDays(1)
        click(create, R.id.metDate)
        pickDateAndTime(day, 9, 40)
        create.findViewById<EditText>(R.id.metDescription).setText("Edited stop")
        click(create, R.id.btnSaveDetails)
        val rows = create.findViewById<RecyclerView>(R.id.rvTasks)
        // After saving, the stop appears in the review as a Pickup row. Tapping that row reopens
        // the form for the stop, and the form must still show the chosen template.
        tap(item(rows, "Pickup").findViewById(R.id.rlTask))
        assertEquals("Repair", text(create, R.id.et_template))
        // Saving the reopened stop again must not lose the template, as the stored custom field
        // below confirms.
        click(create, R.id.btnSaveDetails)
        waitFor("the review") { create.findViewById<View>(R.id.layoutReviewDetails).isShown }
        click(create, R.id.btnCreateOrder)
        waitFor("the task created") { create.isFinishing }
        // single() fails if no stored task, or more than one, carries this description.
        val stored = backend.tasks().map { it.asJsonObject }.single { it["job_description"].asString == "Edited stop" }
        assertEquals("Parts_used", stored["fields"].asJsonObject["custom_field"].asJsonArray[0].asJsonObject["label"].asString)
        assertEquals("$day 09:40", stored["job_pickup_datetime"].asString.take(16))
    }
}
