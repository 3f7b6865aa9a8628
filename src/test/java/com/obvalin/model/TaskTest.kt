/*
 * Tests the Task rules that the screens read: whether a custom field is editable or shows a
 * required mark, the type and status texts, times formatted by the fleet's settings, and the
 * values a task keeps through Gson and Parcel round trips. Tasks and fields are parsed from
 * server-style JSON. The fleet settings live in the AppManager singleton, so the @After hook must
 * clear them between tests.
 */
package com.obvalin.model

import android.os.Parcel
import com.google.gson.Gson
import com.obvalin.AppTest
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Locale

/** The Task rules the task list and the task details screen rest on. */
@RunWith(RobolectricTestRunner::class)
class TaskTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The extra text is spliced in before the closing brace, so it must begin with a comma. The
     * pickup and delivery times differ so that each test can tell which of the two a method used.
     */
    private fun task(type: Int, status: Int, extra: String = "") = Gson().fromJson(
        """{"job_id": "5101", "job_type": $type, "job_status": "$status", "pickup_delivery_relationship": "R5101",
            "job_pickup_datetime": "2026-03-12 09:00:00", "job_delivery_datetime": "2026-03-13 10:30:00" $extra}""",
        Task::class.java)

    /**
     * By default the field is optional, cannot be filled before the start and has no value. Each
     * case passes only the setting it varies.
     */
    private fun field(appSide: Int, required: Int = 0, beforeStart: Int = 0, data: String = "", fleetData: String = "") =
        Gson().fromJson("""{"label": "Boxes", "data_type": "Number", "app_side": $appSide, "required": $required,
            "before_start": $beforeStart, "data": "$data", "fleet_data": "$fleetData"}""", CustomField::class.java)

    /**
     * AppManager outlives a single test, so a fleet set in one test would otherwise change the
     * formats the next test sees.
     */
    @After
    fun forgetFleet() = AppManager.getInstance().setFleetInfo(null)

    @Test
    fun fieldsAreEditableAndMarkedRequiredByAppSideAndTaskState() {
        val assigned = task(0, 0)
        val started = task(0, 1)
        val arrived = task(0, 4)
        val successful = task(0, 2)
        val writable = field(1)
        // Read-only (0) and hidden (2) fields are never editable, even on the edit-task screen.
        for (readOnly in listOf(field(0), field(2))) {
            assertFalse(started.isEditable(readOnly, false))
            assertFalse(started.isEditable(readOnly, true))
        }
        // A writable field (1, or 3 for a table) is editable while the task is in progress ...
        assertTrue(started.isEditable(writable, false))
        assertTrue(arrived.isEditable(field(3), false))
        // ... not before the start unless it may be filled before it, never once completed ...
        assertFalse(assigned.isEditable(writable, false))
        assertTrue(assigned.isEditable(field(1, beforeStart = 1), false))
        assertFalse(successful.isEditable(field(1, beforeStart = 1), false))
        // ... and always on the edit-task screen.
        assertTrue(successful.isEditable(writable, true))

        // The required mark: a mandatory field the agent can still fill and that has no value.
        assertTrue(started.isShowRequired(field(1, required = 1), false))
        // A value in either fleet_data or data counts as filled, so either one clears the mark.
        assertFalse(started.isShowRequired(field(1, required = 1, fleetData = "3"), false))
        assertFalse(started.isShowRequired(field(1, required = 1, data = "3"), false))
        assertFalse(started.isShowRequired(field(1), false))
        assertFalse(started.isShowRequired(field(0, required = 1), false))
        assertFalse(successful.isShowRequired(field(1, required = 1), false))
        // On the edit-task screen the field stays editable, so even a successful task shows the
        // mark.
        assertTrue(successful.isShowRequired(field(1, required = 1), true))
    }

    @Test
    fun typeAndStatusTexts() {
        assertEquals("Pickup", task(0, 0).getTaskTypeText(context))
        assertEquals("Delivery", task(1, 0).getTaskTypeText(context))
        assertEquals("Mobile workforce", task(2, 0).getTaskTypeText(context))
        assertEquals("Appointment", task(3, 0).getTaskTypeText(context))
        assertEquals("", task(9, 0).getTaskTypeText(context))

        // taskStatusDescription gives a string resource id, which Restring turns into text.
        // job_status is changed after parsing so that one task serves every case.
        fun statusText(status: String) = Restring.getString(context, task(0, 0).apply { job_status = status }.taskStatusDescription)
        assertEquals("Started", statusText("1"))
        assertEquals("Successful", statusText("2"))
        assertEquals("Failed", statusText("3"))
        // 7 is both accepted and acknowledged: a task with it reads as accepted.
        assertEquals("Accepted", statusText("7"))
        // An unknown number and text that is not a number both give empty text rather than
        // failing.
        assertEquals("", statusText("99"))
        assertEquals("", statusText("started"))
    }

    @Test
    fun timesFollowTheTaskTypeAndTheFleetsFormats() {
        // The formats use D and Y, which SimpleDateFormat would read as day in year and week year.
        // The sorting assertion below shows they are read as day of month and year.
        AppManager.getInstance().setFleetInfo(Gson().fromJson("""{"time_format": "HH:mm", "date_format": "DD/MM/YYYY"}""", FleetInfo::class.java))
        // A pickup happens at its pickup time, a delivery at its delivery time, an appointment or
        // field-workforce task runs from one to the other.
        assertEquals("09:00", task(0, 0).getTimeOfTask(context))
        assertEquals("10:30", task(1, 0).getTimeOfTask(context))
        assertEquals("09:00 - 10:30", task(3, 0).getTimeOfTask(context))
        assertEquals("09:00 - 10:30", task(2, 0).getTimeOfTask(context))
        // The lists sort by the fleet's date and time format (D and Y read as day and year).
        assertEquals("13/03/2026 10:30", task(1, 0).getTimeOfTaskForSorting(context))
        // The day a task belongs to is the midnight of its own time.
        val day = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
        // Each day is midnight of the task's own time: the pickup day for the pickup type and the
        // delivery day for the delivery type.
        assertEquals("2026-03-12 00:00:00.000", day.format(task(0, 0).getOnlyDateOfTask(context)))
        assertEquals("2026-03-13 00:00:00.000", day.format(task(1, 0).getOnlyDateOfTask(context)))
        assertEquals("2026-03-13", task(1, 0).dateAsString)
        // A time the server sent in another form shows as nothing rather than failing.
        assertEquals("", task(0, 0, """, "job_pickup_datetime": "12/03/2026 9am"""").getTimeOfTask(context))

        // A fleet without a time format gets the 12-hour clock.
        AppManager.getInstance().setFleetInfo(Gson().fromJson("""{"date_format": "dd MMM yyyy"}""", FleetInfo::class.java))
        assertEquals("09:00 AM - 10:30 AM", task(3, 0).getTimeOfTask(context))
    }

    @Test
    fun aTaskSurvivesItsJsonAndParcelForms() {
        val task = task(1, 4, """, "customer_username": "Ada", "job_latitude": "30.7", "job_longitude": "76.8",
            "fields": {"custom_field": [{"label": "Recipient", "app_side": 1, "required": 1, "fleet_data": "Bo"}]},
            "task_history": [{"type": "text_added", "description": "Ring twice"}]""")
        task.isFilterEnabled = true
        // toString must give JSON that Gson can read back, since it is parsed here into a new
        // Task.
        val stored = Gson().fromJson(task.toString(), Task::class.java)
        // The data position is reset to 0 after writing; otherwise createFromParcel would start
        // reading at the end of the parcel.
        val parcel = Parcel.obtain().apply { task.writeToParcel(this, 0); setDataPosition(0) }
        val carried = Task.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        for (copy in listOf(stored, carried)) {
            assertEquals("5101", copy.job_id)
            assertEquals("4", copy.jobStatus)
            assertTrue(copy.isInProgress)
            assertEquals("Delivery", copy.getTaskTypeText(context))
            assertEquals("Ada", copy.customerName)
            // Latitude arrives as a string and comes back as a number through latLng, compared
            // with no tolerance.
            assertEquals(30.7, copy.latLng.latitude, 0.0)
            assertEquals("R5101", copy.pickupDeliveryRelationship)
            assertEquals("2026-03-13 10:30:00", copy.jobDeliverDatetime)
            assertEquals("Bo", copy.fields.custom_field[0].fleet_data)
            // Status 4 counts as in progress, so the writable field stays editable in both copies.
            assertTrue(copy.isEditable(copy.fields.custom_field[0], false))
            assertTrue(copy.hasNotes())
            // Whether a list is filtered belongs to the screen, not to the task.
            assertFalse(copy.isFilterEnabled)
        }
    }
}
