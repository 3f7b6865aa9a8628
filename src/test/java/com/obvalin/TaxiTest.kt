/*
 * Runs a ride of two tasks, 6001 and 6002, whose statuses the server moves together. `step` waits
 * for a button label, taps it, and then waits until both tasks hold the new status and the screen
 * has reacted. The first test also restarts the app partway through; the second cancels with a
 * reason and returns to Home.
 */
package com.obvalin

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.obvalin.activities.TaskEarningDetailsActivity
import com.obvalin.activities.TaxiActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A taxi ride (vertical 1, a pickup and a drop) opened from Home or at login, run through its statuses. */
@RunWith(RobolectricTestRunner::class)
class TaxiTest : TaskDeviceTest() {
    /**
     * Both tasks' statuses in order; `step` waits until both equal the target.
     */
    private fun ride() = listOf("6001", "6002").map { serverTask(it)["job_status"].asInt }

    private fun openFromHome(): TaxiActivity {
        val home = logIn("taxi@example.com", "taxi123")
        tapTile(home, "Station Sq")
        waitFor("the ride") { top() is TaxiActivity }
        return top() as TaxiActivity
    }

    private fun step(taxi: TaxiActivity, label: String, status: Int) {
        val button = taxi.findViewById<TextView>(R.id.btnTaxiStatus)
        // Waits for the label and visibility together, since the button may take either after a
        // previous step.
        waitFor("the $label button") { button.text.toString() == label && button.isShown }
        button.performClick()
        // The second condition makes the screen answer too: either the label moves on or the ride
        // screen leaves the top.
        waitFor("the ride at $status") { ride() == listOf(status, status) && (button.text.toString() != label || top() !== taxi) }
    }

    @Test
    fun aRideOpensFromHomeAndAfterALoginRunsToTheEnd() {
        var taxi = openFromHome()
        // Pickup and drop are matched by their endings only.
        waitFor("the ride's pickup and drop") { taxi.findViewById<TextView>(R.id.tvTaxiDrop).text.endsWith("Harbour Rd") }
        assertTrue(taxi.findViewById<TextView>(R.id.tvTaxiPickup).text.endsWith("Station Sq"))
        step(taxi, "Accept", 7)
        step(taxi, "Arrived", 4)

        // The app is closed; at the next login the ride under way opens by itself.
        close()
        val launcher = boot()
        // After the restart, either the saved session reopens the ride directly or sign-in is
        // shown; both are handled.
        waitFor("the ride or sign-in") { top() is TaxiActivity || signInShown(launcher) }
        // Signs in only when the ride did not already open.
        if (top() !is TaxiActivity) signIn("taxi@example.com", "taxi123")
        waitFor("the ride at login") { top() is TaxiActivity }
        taxi = top() as TaxiActivity
        step(taxi, "Start ride", 1)
        step(taxi, "End ride", 2)
        waitFor("the ride's summary") { top() is TaskEarningDetailsActivity }
        assertEquals("0.0 km", top().findViewById<TextView>(R.id.tvTotalDistance).text.toString()) // no path was fed during the ride
    }

    @Test
    fun cancellingARideAsksForAReasonAndSendsIt() {
        val taxi = openFromHome()
        step(taxi, "Accept", 7)
        // Cancelling is offered after Accept; the reason dialog is filled and confirmed like a
        // task's.
        taxi.findViewById<View>(R.id.btnCancelRide).performClick()
        dialog()!!.findViewById<EditText>(R.id.etMessage).setText("Rider not found")
        dialog()!!.findViewById<View>(R.id.btnOk).performClick()
        // Both tasks reach 9, and the reason is kept in the first task's history.
        waitFor("the ride cancelled") { ride() == listOf(9, 9) }
        assertTrue(serverTask("6001").getAsJsonArray("task_history").any { "Rider not found" in it.asJsonObject["description"].asString })
        waitFor("Home") { top() is HomeActivity }
    }
}
