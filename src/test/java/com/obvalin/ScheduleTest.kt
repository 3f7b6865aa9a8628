/*
 * Drives the schedule screens end to end under Robolectric: the weekly grid opened from Home's
 * side menu, a day's editor opened from a grid cell, and the editor's result handed back so the
 * grid redraws. Each test reads the loaded week from the activity's availabilityData to pick a
 * column that suits its case. It then works the editor's views and checks both the cell's status
 * drawable and the availability changes the backend holds for the agent.
 */
package com.obvalin

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.obvalin.activities.EditScheduleActivity
import com.obvalin.activities.ScheduleActivity
import com.obvalin.appdata.Restring
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The menu's screens: opened from Home's side menu, results handed back as the system does, the backend's state read back. */
abstract class MenuTest : DeviceTest() {
    /**
     * The label is resolved through Restring rather than the plain resource, so the side menu
     * entry is matched by the text it currently shows, which still works after a language change.
     */
    protected fun open(home: HomeActivity, label: Int) = menu(home, Restring.getString(home, label))

    /**
     * The backend's stored record for the agent with that email; tests read it after an action
     * and, in other tests, write to it to set up a case.
     */
    protected fun held(email: String = "agent@example.com"): JsonObject = heldAgent(email)

    /**
     * Null while the row at that adapter position isn't laid out, so tests wait on it rather than
     * asserting at once.
     */
    protected fun RecyclerView.at(i: Int): View? = findViewHolderForAdapterPosition(i)?.itemView
}

@RunWith(RobolectricTestRunner::class)
class ScheduleTest : MenuTest() {
    /**
     * The week screen and the day editor both use the id availability_recycler_view; this helper
     * looks it up on the week screen only.
     */
    private fun grid(s: ScheduleActivity) = s.findViewById<RecyclerView>(R.id.availability_recycler_view)
    /**
     * Returns the drawable resource the cell's vStatus background was inflated from, read through
     * Robolectric's shadow, or null while the cell isn't bound; tests compare it with
     * available_oval and unavailable_oval.
     */
    private fun dot(s: ScheduleActivity, cell: Int) = grid(s).at(cell)?.findViewById<View>(R.id.vStatus)?.let { shadowOf(it.background).createdFromResId }

    @Test
    fun theWeeksAvailabilityIsEditedRepeatedEveryWeekSavedAndShown() {
        open(logIn(), R.string.lbl_schedule)
        // Waits for the grid to hold 7*24 items, the date strip to have an adapter, and position 6
        // to be bound, so the first seven cells, which the tests use as one per day, exist before
        // they are read.
        waitFor("the week") { (top() as? ScheduleActivity)?.let { grid(it).adapter!!.itemCount == 7 * 24 && it.findViewById<RecyclerView>(R.id.date_recycler_view).adapter != null && grid(it).at(6) != null } == true }
        val schedule = top() as ScheduleActivity
        // childCount counts laid-out views, so this asserts that all seven dates and all 7*24
        // cells are inflated, not just the visible ones.
        assertEquals(listOf(7, 7 * 24), listOf(schedule.findViewById<RecyclerView>(R.id.date_recycler_view).childCount, grid(schedule).childCount))
        val days = schedule.availabilityData!!.days
        // Picks the first column whose day and next day both have slot 0 at status 0, because the
        // final assertion expects both days to change; for example, if days 0 and 1 qualify, col
        // is 0. first throws if no such pair exists in the first seven days.
        val col = (0 until 6).first { days[it].slots[0].availableStatus == 0 && days[it + 1].slots[0].availableStatus == 0 }
        assertEquals(R.drawable.available_oval, dot(schedule, col))
        // Column n is taken as today plus n days; the editor's title and the backend's keys are
        // both checked against this date.
        val day = LocalDate.now().plusDays(col.toLong())

        grid(schedule).at(col)!!.performClick()
        waitFor("the day's editor") { top() is EditScheduleActivity }
        val edit = top() as EditScheduleActivity
        assertEquals(day.format(DateTimeFormatter.ofPattern("dd MMM yyyy")), edit.findViewById<TextView>(R.id.tvTitle).text.toString())
        val slots = edit.findViewById<RecyclerView>(R.id.availability_recycler_view)
        waitFor("the slots") { slots.at(3) != null }
        (0..3).map { slots.at(it)!!.findViewById<View>(R.id.rlChild) }.forEach { it.performClick() }
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.llSaveReset).visibility)

        edit.findViewById<View>(R.id.rlRepeat).performClick()
        val repeat = dialog()!!
        // The final check expects vDay1 to add the day after the edited one to the weekly repeat.
        repeat.findViewById<View>(R.id.vDay1).performClick()
        repeat.findViewById<View>(R.id.rbForever).performClick()
        repeat.findViewById<View>(R.id.btnDone).performClick()
        // Only the localized every-week ending of the label is compared.
        assertTrue(edit.findViewById<TextView>(R.id.tvRepeat).text.toString().endsWith(Restring.getString(edit, R.string.every_week)))

        edit.findViewById<View>(R.id.btnSave).performClick()
        waitFor("the save") { edit.isFinishing }
        handBack(edit, schedule)
        waitFor("the week again") { dot(schedule, col) == R.drawable.unavailable_oval && dot(schedule, col + 1) == R.drawable.unavailable_oval }
        val changes = held()["availability"].asJsonObject["changes"].asJsonObject
        // Weekly repeats are stored under keys such as every-MONDAY, mapping slot index to status;
        // for both days, the slots at status 1 must be exactly 0 to 3.
        listOf(day, day.plusDays(1)).forEach { d -> assertEquals(setOf("0", "1", "2", "3"), changes["every-${d.dayOfWeek}"].asJsonObject.entrySet().filter { it.value.asInt == 1 }.map { it.key }.toSet()) }
    }

    @Test
    fun aDayWithBusySlotsAsksBeforeGoingOffAndAFreeDaySwitchedOffIsSavedUnavailable() {
        open(logIn(), R.string.lbl_schedule)
        waitFor("the week") { (top() as? ScheduleActivity)?.let { it.availabilityData != null && grid(it).at(6) != null } == true }
        val schedule = top() as ScheduleActivity
        val days = schedule.availabilityData!!.days
        fun edit(col: Int): EditScheduleActivity {
            grid(schedule).at(col)!!.performClick()
            waitFor("the day's editor") { top() is EditScheduleActivity }
            return top() as EditScheduleActivity
        }
        // Opens the first day with any slot at status 2.
        val busy = edit(days.indexOfFirst { d -> d.slots.any { it.availableStatus == 2 } })
        busy.findViewById<View>(R.id.switchAvailablity).performClick()
        // Cancelling the confirmation must leave the switch on.
        dialog()!!.findViewById<View>(R.id.btnCancel).performClick()
        assertTrue(busy.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switchAvailablity).isChecked)
        // Leaves without saving; the week screen must come back on top.
        busy.onBackPressed()
        waitFor("the week") { top() === schedule }

        // A day that is neither blocked nor has any status-2 slot, so switching it off needs no
        // confirmation.
        val col = days.indexOfFirst { d -> !d.isDayBlocked && d.slots.none { it.availableStatus == 2 } }
        val free = edit(col)
        free.findViewById<View>(R.id.switchAvailablity).performClick()
        free.findViewById<View>(R.id.btnSave).performClick()
        waitFor("the save") { free.isFinishing }
        handBack(free, schedule)
        waitFor("the day shown off") { dot(schedule, col) == R.drawable.unavailable_oval }
        // One-off changes are keyed by the day's ISO date from LocalDate.toString(), unlike the
        // every-<weekday> keys of repeats.
        val change = held()["availability"].asJsonObject["changes"].asJsonObject[LocalDate.now().plusDays(col.toLong()).toString()].asJsonObject
        // Every one of the 96 slot entries must be 1, so the set of their values is exactly {1}.
        assertEquals(setOf(1), (0 until 96).map { change[it.toString()].asInt }.toSet())
    }

    @Test
    fun aBlockedDaySwitchedOnIsShownAvailable() {
        open(logIn(), R.string.lbl_schedule)
        waitFor("the week") { (top() as? ScheduleActivity)?.let { it.availabilityData != null && grid(it).at(6) != null } == true }
        val schedule = top() as ScheduleActivity
        // The first blocked day in the loaded week.
        val col = schedule.availabilityData!!.days.indexOfFirst { it.isDayBlocked }
        grid(schedule).at(col)!!.performClick()
        waitFor("the day's editor") { top() is EditScheduleActivity }
        val edit = top() as EditScheduleActivity
        edit.findViewById<View>(R.id.switchAvailablity).performClick()
        // Switching on saves without the save button; the test treats no dialog showing as the
        // save having finished.
        waitFor("the day saved") { dialog() == null }
        edit.onBackPressed()
        handBack(edit, schedule)
        waitFor("the day shown available") { dot(schedule, col) == R.drawable.available_oval }
    }
}
