/*
 * Handles the edit-job API response for EditTaskActivity: on success it shows the server message,
 * updates the stored task, and leaves the screen with RESULT_OK; on failure it only logs.
 */
package com.obvalin.activities

import android.app.Activity
import com.obvalin.database.RealmOperations
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class EditTaskApiEditJobResolver(private val editTaskActivity: EditTaskActivity) : ResponseResolver<CommonResponse>(editTaskActivity, true, true) {

    override fun success(commonResponse: CommonResponse) {
        Utils.snackBar(editTaskActivity, commonResponse.message, 1)
        RealmOperations.updateTaskIfExist(editTaskActivity, editTaskActivity.currentTask)
        // The result is set before onBackPressed closes the screen, so the caller receives it.
        editTaskActivity.setResult(Activity.RESULT_OK)
        editTaskActivity.onBackPressed()
    }

    override fun failure(error: APIError<*>) {
        Log.d("error", error.message)
    }
}
