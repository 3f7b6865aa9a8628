/*
 * Replaces the current task with the first task in the server reply and passes it to
 * RealmOperations.updateTaskIfExist. It then either leaves or re-renders the screen. An empty
 * reply or a failure changes nothing.
 */
package com.obvalin.activities

import com.obvalin.database.RealmOperations
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class TaskFromServerResolver(private val activity: TaskDetailsActivity) :
    ResponseResolver<CommonResponse>(activity, true, true) {

    override fun success(commonResponse: CommonResponse) {
        val tasks = commonResponse.toResponseModel(
            Array<Task>::class.java
        )
        if (tasks.isEmpty()) {
            return
        }
        activity.currentTask = tasks[0]
        RealmOperations.updateTaskIfExist(activity, activity.currentTask)
        // If the fleet uses active tasks and the refreshed task is already completed, the screen
        // is left instead of rendered.
        if (activity.appManager.fleetInfo != null && activity.appManager.fleetInfo.isActiveTask && activity.currentTask!!.isCompleted) {
            activity.performBackAction(false)
        } else {
            activity.render()
        }
    }

    override fun failure(error: APIError<*>?) {}
}
