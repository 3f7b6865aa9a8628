/*
 * Handles the server reply for one pending task in a batch sync. On success it updates the task's
 * custom field status, removes the task from Realm, keeps the returned job id and advances the
 * progress dialog. On failure it only counts the hit and advances progress. hitsCount and size are
 * one-element arrays shared by the batch's resolvers, so every callback adds to one running total,
 * and the callback that brings hitsCount[0] up to size[0] calls sendCustomField.
 */
package com.obvalin.database

import android.app.Activity
import android.util.Log
import com.obvalin.appdata.Codes
import com.obvalin.model.Task
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

internal class RealmSyncPendingTaskResolver(private val activity: Activity,
                                            private val task: Task, private val jobIdList: ArrayList<String>,
                                            private val hitsCount: IntArray,
                                            private val size: IntArray,
                                            private val isPositive: Boolean,
                                            private val reason: String?) : ResponseResolver<CommonResponse>(activity) {

    override fun success(commonResponse: CommonResponse) {
        try {
            RealmOperations.updateCustomFieldStatus(activity, task)
            val pojo = commonResponse.toResponseModel(UniversalPojo::class.java)
            RealmOperations.deleteTaskFromRealm(activity, pojo.getJobId())
            // A response without a jobId adds nothing to jobIdList; the hit still counts
            // toward the batch so sendCustomField is called when the batch completes.
            pojo.getJobId()?.let { jobIdList.add(it) }
            // Progress is hitsCount[0] over RealmOperations.totalHitCounts as a truncated percent,
            // so 3 of 8 hits gives 37.
            hitsCount[0]++
            RealmOperations.dataSyncingDialog!!.setProgress((hitsCount[0].toDouble() / RealmOperations.totalHitCounts * 100).toInt())

            if (Codes.StatusCode.get(commonResponse.status) == Codes.StatusCode.TASK_DELETED) {
                Utils.snackBar(activity, commonResponse.message, 0)
            }
            Log.e(RealmOperations.TAG, "Hit Counts" + hitsCount[0])
            Log.e(RealmOperations.TAG, "size Counts" + size[0])
            if (hitsCount[0] >= size[0]) {
                Log.e(RealmOperations.TAG, "sendCustomField")
                RealmOperations.sendCustomField(activity, isPositive, reason)
            }
        } catch (e: Exception) {
            // Exceptions are printed and not rethrown.
            e.printStackTrace()
        }
    }

    override fun failure(error: APIError<*>) {
        // Failed requests still count, so the batch can reach size[0] and call sendCustomField
        // even when some requests fail.
        hitsCount[0]++
        RealmOperations.dataSyncingDialog!!.setProgress((hitsCount[0].toDouble() / RealmOperations.totalHitCounts * 100).toInt())
        if (hitsCount[0] >= size[0]) {
            RealmOperations.sendCustomField(activity, isPositive, reason)
        }
    }
}
