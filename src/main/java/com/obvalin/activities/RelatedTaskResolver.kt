/*
 * Loads the related task from the server reply and shows it on the task details screen. The
 * returned task also replaces any entry with the same job_id in the parent task list. For
 * sequential fleets, its editability is recomputed against that list before rendering.
 */
package com.obvalin.activities

import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

class RelatedTaskResolver(private val activity: TaskDetailsActivity) :
    ResponseResolver<CommonResponse>(activity, true, true) {

    override fun success(commonResponse: CommonResponse) {
        try {
            val tasks = commonResponse.toResponseModel(
                Array<Task>::class.java
            )
            // The related task is the first returned task that is not the current one
            for (task in tasks) {
                // This check is case-sensitive, while the parent-list match below ignores case.
                if (activity.currentTask!!.job_id != task.job_id) {
                    if (activity.parentTasksList != null && activity.parentTasksList!!.isNotEmpty()) {
                        for (i in activity.parentTasksList!!.indices) {
                            if (activity.parentTasksList!![i].job_id.equals(task.job_id, ignoreCase = true)) {
                                // Every matching entry is replaced, not just the first one.
                                activity.parentTasksList!![i] = task
                            }
                        }
                    }
                    if (activity.fleetInfo!!.isSequentialTask) {
                        activity.isTaskEditable = activity.isTaskEditable(task, activity.parentTasksList)
                    }
                    activity.currentTask = task
                    activity.render()
                    break
                }
            }
        } catch (e: Exception) {
            // Any exception in the loop, including a parse failure, ends in a snackbar. A failed
            // request does nothing.
            e.printStackTrace()
            Utils.snackBar(
                activity,
                Restring.getString(
                    activity, R.string.failed_to_parse_response
                ),
                activity.window.decorView.findViewById(android.R.id.content),
                0
            )
        }
    }

    override fun failure(error: APIError<*>?) {}
}
