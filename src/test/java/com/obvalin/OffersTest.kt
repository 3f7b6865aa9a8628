/*
 * Drives the new-offer screen and the freelance-jobs screen under Robolectric as one signed-in
 * agent, and checks each tap against the task record the backend holds rather than only against
 * the UI. The offer tests read job_status and fleet_id through heldTask. The freelance test first
 * moves Home to the next day and picks that same day in the jobs calendar. It then sorts, accepts
 * and declines, and finally returns Home, whose reload of that day must list the job taken.
 * declinedBy exposes the declined_by array, because a decline is visible there even when the
 * status does not move.
 */
package com.obvalin

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.activities.FreeLancerTaskActivity
import com.obvalin.activities.NewTaskActivity
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** New offers with their timers, and freelance jobs by date, as jobs@example.com takes them. */
@RunWith(RobolectricTestRunner::class)
class OffersTest : JobsTest() {
    /**
     * Returns the agent ids in the held task's declined_by array, or an empty list when the field
     * is absent, so waits can test membership of 111 (the fleet_id an accept writes) without a
     * null check.
     */
    private fun declinedBy(id: String) = heldTask(id)["declined_by"]?.asJsonArray?.map { it.asInt }.orEmpty()

    @Test
    fun newOffersCountDownAcceptingMakesTheTaskTheAgentsAndDecliningRemovesIt() {
        val home = logIn("jobs@example.com", "jobs123")
        val offers = menu(home, R.string.new_tasks) as NewTaskActivity
        val list = offers.findViewById<RecyclerView>(R.id.rvNewTasks)
        val rolls = item(list, "40 Mill St")
        // The row is looked up only so that both offers are present before the count of 2 is
        // asserted; its view is not kept.
        item(list, "1 Harbour Rd")
        assertEquals("2", text(offers, R.id.tvNewTasks))
        val timer = rolls.findViewById<android.widget.TextView>(R.id.tvTimer)
        // The first timer text is read only once it is non-empty, and the next wait needs a
        // different text, which shows the timer changes over time and is not a fixed label.
        waitFor("the timer") { timer.isShown && timer.text.isNotEmpty() }
        val first = timer.text.toString()
        waitFor("the timer counting down") { timer.text.toString() != first }

        tap(rolls.findViewById(R.id.llAccept))
        // Status 7 on the held task is the server-side sign of acceptance; the row leaving the
        // list is checked on its own because the list updates after the answer.
        waitFor("the offer accepted") { heldTask("6201")["job_status"].asInt == 7 }
        assertEquals(111, heldTask("6201")["fleet_id"].asInt)
        waitFor("one offer left") { texts(list).none { "40 Mill St" in it } }

        // The remaining row is looked up again because the list was redrawn when the first offer
        // left.
        tap(item(list, "1 Harbour Rd").findViewById(R.id.llDecline))
        waitFor("the offer declined") { 111 in declinedBy("6202") }
        // A decline records the agent in declined_by but leaves job_status at 6, the same value an
        // unanswered offer keeps.
        assertEquals(6, heldTask("6202")["job_status"].asInt)
        back(offers, home)
        waitFor("Home listing the accepted task") { texts(home.findViewById(R.id.rvTasks)).any { "40 Mill St" in it } }
    }

    @Test
    fun anOfferThatRanOutOnTheServerIsRefusedAndStaysUnassigned() {
        val offers = menu(logIn("jobs@example.com", "jobs123"), R.string.new_tasks) as NewTaskActivity
        val row = item(offers.findViewById(R.id.rvNewTasks), "1 Harbour Rd")
        // offer_until is moved one second into the past only after the row is shown, so the app
        // still offers Accept and the refusal has to come from the server's answer.
        heldTask("6202").addProperty("offer_until", System.currentTimeMillis() - 1000)
        tap(row.findViewById(R.id.llAccept))
        waitFor("the refusal") { snack(offers) == "This offer has expired" }
        assertEquals(6, heldTask("6202")["job_status"].asInt)
        // A fleet_id that is absent from the held JSON reads as null, meaning no agent was
        // assigned.
        assertEquals(null, heldTask("6202")["fleet_id"])
    }

    @Test
    fun freelanceJobsOfADaySortByTimeOrDistanceAndAcceptingAndDecliningReachTheBackend() {
        val home = logIn("jobs@example.com", "jobs123")
        // Home is switched to tomorrow first; the final Home check relies on it reloading that
        // same day.
        home.findViewById<View>(R.id.tvNextDay).performClick()
        val jobs = menu(home, R.string.home_freelance_jobs) as FreeLancerTaskActivity
        val tomorrow = LocalDate.now().plusDays(1)
        click(jobs, R.id.llDate)
        // When tomorrow is the 1st it falls in the next month, so the calendar pages forward once;
        // e.g. on the 31st, dayOfMonth is 1 and btnNext is clicked.
        if (tomorrow.dayOfMonth == 1) click(jobs, R.id.btnNext)
        // Only clickable text cells showing tomorrow's number match, so non-clickable cells with
        // the same number are skipped.
        fun day() = views(jobs.findViewById(R.id.gvCalendar)).firstOrNull { it.isClickable && (it as? TextView)?.text == "${tomorrow.dayOfMonth}" }
        waitFor("the month's days") { day() != null }
        tap(day()!!)
        val list = jobs.findViewById<RecyclerView>(R.id.rvAvailable)
        item(list, "9 Dock Rd")
        // For each visible row in order, its first text naming either address; order().first() is
        // therefore the top job.
        fun order() = (0 until list.childCount).map { i -> texts(list.getChildAt(i)).first { "Dock Rd" in it || "Elm Grove" in it } }
        fun sortBy(option: Int) {
            click(jobs, R.id.llFilterIcon)
            click(jobs, option)
            click(jobs, R.id.btnApplyFilter)
        }
        // The time sort puts the Dock Rd job first and the distance sort the Elm Grove job, so the
        // top row tells the two sorts apart.
        sortBy(R.id.rlSortingTime)
        waitFor("earliest first") { order().first().contains("Dock Rd") }
        sortBy(R.id.rlSortingDistance)
        waitFor("nearest first") { order().first().contains("Elm Grove") }
        // Closing the panel keeps the sort: the day loaded again is still nearest first.
        click(jobs, R.id.llFilterIcon)
        click(jobs, R.id.llCloseFilters)
        click(jobs, R.id.llDate)
        waitFor("the month's days") { day() != null }
        tap(day()!!)
        // An absent dialog is taken as the reload of the day having finished.
        waitFor("the day loaded again") { dialog() == null }
        assertTrue(order().first().contains("Elm Grove"))

        // Under the distance sort the top row is the server's second job: that one is taken.
        tap(item(list, "Elm Grove").findViewById(R.id.llAcceptPickUp))
        // The safe call is needed because fleet_id is missing from the held task until the accept
        // lands.
        waitFor("the job accepted") { heldTask("6212")["fleet_id"]?.asInt == 111 }
        assertEquals(7, heldTask("6212")["job_status"].asInt)
        // Exactly one row remains once the taken job leaves, and it must be the other job.
        waitFor("the job off the list") { order().size == 1 }
        assertTrue("Dock Rd" in order()[0])
        tap(item(list, "Dock Rd").findViewById(R.id.llDeclinePickUp))
        waitFor("the job declined") { 111 in declinedBy("6211") }
        waitFor("no jobs left") { jobs.findViewById<View>(R.id.frameNoTask).isShown }
        // The declined job must not end up assigned to this agent.
        assertNotEquals(111, heldTask("6211")["fleet_id"]?.asInt)
        // Back: Home, on tomorrow since before, loads its day again and lists the job taken.
        click(jobs, R.id.llBack)
        back(jobs, home)
        waitFor("Home listing the job taken") { texts(home.findViewById(R.id.rvTasks)).any { "Elm Grove" in it } }
    }
}
