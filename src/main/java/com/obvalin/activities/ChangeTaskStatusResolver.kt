/*
 * Handles the server answer to changing the current task's status. Success clears
 * isStatusChangeInProgress, then picks one path by response status. An incomplete pickup opens a
 * dialog offering to go to the pickup job, and a deleted task leaves the screen. Otherwise the new
 * status is stored and either chained into starting the next step or passed to updateTask. Failure
 * re-renders, and only a network error with caching required still applies the status locally.
 */
package com.obvalin.activities

import android.app.Activity
import com.obvalin.R
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.JobEarningsReport
import com.obvalin.model.Task
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

internal class ChangeTaskStatusResolver(
    private val activity: TaskDetailsActivity,
    private val intendedStatus: Int, private val isPositive: Boolean) :
    ResponseResolver<CommonResponse>(
        activity as Activity) {
    override fun success(commonResponse: CommonResponse) {
        activity.isStatusChangeInProgress = false
        if (Codes.StatusCode[commonResponse.status]
            === Codes.StatusCode.PICK_UP_INCOMPLETE) {
            // Without a job id in the response, no dialog is shown and nothing else happens.
            val jobId = commonResponse.toResponseModel(
                UniversalPojo::class.java
            ).getJobId()
                ?: return
            val s = Restring.getString(
                activity,
                R.string.pickup_not_completed
            ) + " " + Restring.getString(
                activity,
                R.string.first_text
            )
            OptionsDialog.Builder(activity)
                .message(s)
                .positiveButton(R.string.go_to_pickup_text)
                .negativeButton(R.string.cancel_text)
                .listener(ChangeTaskStatusListener(activity, jobId))
                .build()
                .show()
            return
        }
        if (Codes.StatusCode[commonResponse.status]
            === Codes.StatusCode.TASK_DELETED) {
            Utils.snackBar(activity, commonResponse.message, 0)
            activity.taskDeleted = true
            activity.performBackAction(true)
            return
        }
        if (intendedStatus == Constants.TaskStatus.SUCCESSFUL.value) {
            activity.jobEarningsReport = commonResponse.toResponseModel(
                JobEarningsReport::class.java
            )
        }

        /**
         * Save accepted/Declined status
         */
        if (intendedStatus == Constants.TaskStatus.ACCEPTED.value || intendedStatus == Constants.TaskStatus.DECLINED.value) {
            // Every task in parentTasksList gets the accepted or declined status, and each is
            // written through RealmOperations.updateTaskIfExist.
            for (task: Task in activity.parentTasksList!!) {
                task.job_status = "" + intendedStatus
                RealmOperations.updateTaskIfExist(activity, task)
            }
        }
        // Exactly two parent tasks flags the related task for reload.
        if (activity.parentTasksList != null &&
            activity.parentTasksList!!.size == 2
        ) {
            activity.reloadRelatedTask = true
        }
        activity.currentTask!!.job_status = "" + intendedStatus
        // For an on-demand fleet, with a non-taxi task, isBeforeStartEnable false, no task in
        // progress and a start as the next status, the start change is requested at once instead
        // of calling updateTask. Example: accepting such a task sends the start immediately.
        if (activity.fleetInfo != null &&
            activity.fleetInfo!!.isOnDemand &&
            !activity.currentTask!!.isTaxiTask &&
            !activity.isBeforeStartEnable(activity.currentTask) &&
            !activity.isAnyTaskInProgress &&
            activity.currentTask!!.isNextStatusIsStart
        ) {
            activity.performChangeTaskStatus(true, "", false)
            return
        }
        activity.updateTask(intendedStatus, isPositive)
    }

    public override fun failure(error: APIError<*>) {
        activity.isStatusChangeInProgress = false
        // render is posted to the UI thread, so the screen is restored whichever branch follows.
        activity.runOnUiThread { activity.render() }
        if (Codes.StatusCode[error.statusCode]
            === Codes.StatusCode.NETWORK_ERROR) {
            // With caching required, the status is applied locally as if the server had accepted
            // it; any other error only shows its message.
            if (activity.appManager.isCachingRequiredForTask(activity)) {
                activity.runOnUiThread {
                    activity.updateTask(intendedStatus, isPositive)
                }
            } else {
                Utils.snackBar(activity, error.message, 0)
            }
        } else {
            Utils.snackBar(activity, error.message, 0)
        }
    }
}
