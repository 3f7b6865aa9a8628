/*
 * Applies a successful job status change to the task details screen. It writes the chosen status
 * into the current task, sets shouldAPiHit, publishes the task to appManager, then either
 * re-renders or leaves the screen. On failure it only shows the error message.
 */
package com.obvalin.activities

import android.app.Activity
import com.obvalin.appdata.Constants
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

internal class ApiUpdateJobStatusResolver(
    private val activity: TaskDetailsActivity,
    private val selectedTaskStatus: Int) :
    ResponseResolver<CommonResponse>(
        activity as Activity,
        true) {
    override fun success(commonResponse: CommonResponse) {
        activity.currentTask!!.job_status = selectedTaskStatus.toString()
        activity.shouldAPiHit = true
        activity.appManager
            .currentTask = activity.currentTask
        // Opened from history, the screen always goes back. Otherwise it stays and re-renders only
        // while the task is neither completed nor unassigned; in every other case it is marked
        // deleted before going back.
        if (activity.isFromHistory) {
            activity.performBackAction(true, commonResponse.message, true)
        } else {
            if (!activity.currentTask!!.isCompleted && activity.currentTask!!
                    .taskStatus !== Constants.TaskStatus.UNASSIGNED) {
                activity.render()
            } else {
                activity.taskDeleted = true
                activity.performBackAction(true, commonResponse.message, true)
            }
        }
    }

    override fun failure(error: APIError<*>) {
        Utils.snackBar(activity, error.message)
    }
}
