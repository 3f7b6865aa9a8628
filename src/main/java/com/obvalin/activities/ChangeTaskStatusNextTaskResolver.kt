/*
 * Handles the answer to changing the status of a next task, and success goes straight to
 * afterTaskStatusChanged. On failure, if isTaskCachingRequired allows caching, the flow continues
 * as if the change had succeeded. Otherwise nextTask is written through
 * RealmOperations.updateTaskIfExist, and checkNextOption decides what comes next.
 */
package com.obvalin.activities

import com.obvalin.database.RealmOperations
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

internal class ChangeTaskStatusNextTaskResolver :
    ResponseResolver<CommonResponse> {

    private val activity: TaskDetailsActivity
    private val intendedStatus: Int
    private val nextTask: Task

    constructor(
        activity: TaskDetailsActivity,
        intendedStatus: Int, nextTask: Task) : super(
        activity,
        true) {
        this.activity = activity
        this.intendedStatus = intendedStatus
        this.nextTask = nextTask
    }

    override fun success(commonResponse: CommonResponse) {
        activity.afterTaskStatusChanged(intendedStatus, nextTask)
    }

    public override fun failure(error: APIError<*>?) {
        if (activity.isTaskCachingRequired(intendedStatus, nextTask)) {
            activity.afterTaskStatusChanged(intendedStatus, nextTask)
        } else {
            RealmOperations.updateTaskIfExist(activity, nextTask)
            activity.checkNextOption(nextTask)
        }
    }
}
