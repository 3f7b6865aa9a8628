/*
 * Checks offline task storage in one ordered test: saving a day's list from the server, reading a
 * task by id, overwriting it with an offline edit, adding a task not stored before, and deleting a
 * synced task along with its queued actions. Each step reads rows left by the one before, so the
 * steps cannot be reordered. clearOfflineData at both ends keeps the shared Realm from passing
 * rows into or out of other tests.
 */
package com.obvalin.database

import com.google.gson.Gson
import com.obvalin.AppTest
import com.obvalin.model.Task
import com.obvalin.model.offlinedatabase.PendingActions
import com.obvalin.model.offlinedatabase.RealmTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The tasks kept on the device for offline work, through the Realm stand-in. */
@RunWith(RobolectricTestRunner::class)
class RealmOperationsTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds a Task through Gson from JSON as the server sends it, so storage is tested against
     * the real field names. The status is a quoted string, which is why the assertions compare
     * jobStatus with text such as "0".
     */
    private fun task(id: String, status: Int) = Gson().fromJson(
        """{"job_id": "$id", "job_type": 0, "job_status": "$status", "pickup_delivery_relationship": "R$id",
            "job_pickup_datetime": "2026-03-12 09:00:00", "fields": {"custom_field": [{"label": "Boxes", "app_side": 1, "fleet_data": ""}]}}""",
        Task::class.java)

    /**
     * Reads the raw RealmTask rows for an id, to check what getTaskViaId does not show: how many
     * rows there are, the pending flag and the stored day.
     */
    private fun rows(id: String) = RealmOperations.getRealmInstance(context)!!.where(RealmTask::class.java).equalTo("taskId", id).findAll()

    @Test
    fun aTaskIsStoredReadChangedAndDeleted() {
        RealmOperations.clearOfflineData(context)
        // The day's list from the server is stored as it is: nothing waits to be synced.
        RealmOperations.saveTaskInDb(context, arrayListOf(task("5101", 0), task("5102", 0)), "2026-03-12")
        assertEquals("0", RealmOperations.getTaskViaId(context, "5101")!!.jobStatus)
        assertFalse(RealmOperations.isPending(context))

        // A change made offline overwrites the stored task and marks it pending, which holds back a logout.
        val changed = task("5101", 1).apply { fields.custom_field[0].fleet_data = "3" }
        RealmOperations.updateRealmDatabase(context, changed)
        val read = RealmOperations.getTaskViaId(context, "5101")!!
        assertEquals("1", read.jobStatus)
        assertEquals("3", read.fields.custom_field[0].fleet_data)
        // Counting raw rows shows the update reused the row found by taskId instead of adding a
        // second one.
        assertEquals(1, rows("5101").size)
        assertTrue(rows("5101")[0].isPending)
        assertTrue(RealmOperations.isPending(context))

        // A task not stored yet is added, pending, under the day of its own time.
        RealmOperations.updateRealmDatabase(context, task("5103", 4))
        assertEquals("4", RealmOperations.getTaskViaId(context, "5103")!!.jobStatus)
        assertEquals("2026-03-12", rows("5103")[0].date)

        // Once synced, a task goes with its queued actions; the others stay.
        RealmOperations.insertPendingAction(context, "5101", 2, null)
        RealmOperations.deleteTaskFromRealm(context, "5101")
        assertNull(RealmOperations.getTaskViaId(context, "5101"))
        assertEquals(0, RealmOperations.getRealmInstance(context)!!.where(PendingActions::class.java).equalTo("jobId", "5101").findAll().size)
        assertEquals("0", RealmOperations.getTaskViaId(context, "5102")!!.jobStatus)
        RealmOperations.clearOfflineData(context)
    }
}
