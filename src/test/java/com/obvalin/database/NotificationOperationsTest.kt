/*
 * Stores notifications with saveToDatabase and reads them back through a fresh
 * NotificationOperations, in the order they were saved. It also checks that clearing all of them
 * leaves the store empty and ready for new entries.
 */
package com.obvalin.database

import com.google.gson.Gson
import com.obvalin.AppTest
import com.obvalin.model.AppNotification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The notifications the push service keeps on the device and the notifications screen lists and clears. */
@RunWith(RobolectricTestRunner::class)
class NotificationOperationsTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The message is spliced raw into the JSON, so it must not contain a quote.
     */
    private fun push(flag: Int, jobId: Int, message: String) = Gson().fromJson(
        """{"flag": $flag, "job_id": $jobId, "job_type": 1, "message": "$message", "cust_name": "Ada", "accept_button": 1}""",
        AppNotification::class.java).apply { arrived_at = "1773305400000" }

    @Test
    fun savedNotificationsAreKeptInArrivalOrderUntilClearedTogether() {
        push(1, 5101, "New task").saveToDatabase(context)
        push(4, 5102, "Task deleted").saveToDatabase(context)

        // Each save closes its helper: a fresh one, as the screen opens, reads them back.
        val stored = NotificationOperations(context).allNotifications
        // Entries come back in the order they were saved, with every parsed field intact.
        assertEquals(listOf("New task", "Task deleted"), stored.map { it.message })
        assertEquals(listOf(1, 4), stored.map { it.flag })
        assertEquals(5101, stored[0].job_id)
        assertEquals("Ada", stored[0].cust_name)
        assertEquals(1, stored[0].accept_button)
        assertEquals("1773305400000", stored[0].arrived_at)

        NotificationOperations(context).deleteAllNotifications()
        // Clearing removes every entry at once.
        assertEquals(0, NotificationOperations(context).allNotifications.size)
        // The list keeps counting from empty afterwards.
        push(2, 5103, "Task updated").saveToDatabase(context)
        assertEquals(listOf("Task updated"), NotificationOperations(context).allNotifications.map { it.message })
    }
}
