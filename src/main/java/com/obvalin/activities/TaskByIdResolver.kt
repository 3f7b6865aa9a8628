package com.obvalin.activities

import com.obvalin.database.RealmOperations
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

/**
 * Reloads the task by id. An empty or null reply leaves the current task as it was, but the screen
 * is rendered either way; then [then] runs, also after a failure.
 */
class TaskByIdResolver(private val activity: TaskDetailsActivity, private val then: () -> Unit) :
    ResponseResolver<CommonResponse>(activity, true, true) {

    override fun success(commonResponse: CommonResponse) {
        val tasks = commonResponse.toResponseModel(
            Array<Task>::class.java
        )
        if (tasks != null && tasks.isNotEmpty()) {
            activity.currentTask = tasks[0]
            RealmOperations.updateTaskIfExist(activity, activity.currentTask)
            // Set only when a task came back and was stored; an empty reply leaves this flag
            // untouched.
            activity.taskDeleted = false
        }
        activity.render()
        then()
    }

    override fun failure(error: APIError<*>?) = then()
}
