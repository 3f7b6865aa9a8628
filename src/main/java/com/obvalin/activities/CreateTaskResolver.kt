/*
 * Handles the create-task response for CreateTaskActivity: success logs an analytics event,
 * returns RESULT_OK to the calling screen and closes this one, while failure does nothing here.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Transition

class CreateTaskResolver(private val activity : CreateTaskActivity) :
    ResponseResolver<CommonResponse>(activity, true, true) {
    override fun success(commonResponse: CommonResponse?) {
        activity.appManager.logFirebaseEvent("create_task_created")
        val bundle = Bundle()
        // Tells the calling screen that its task list should be reloaded.
        bundle.putBoolean("reload_tasks_list", true)
        val returnIntent = Intent()
        returnIntent.putExtras(bundle)
        activity.setResult(Activity.RESULT_OK, returnIntent)
        Transition.exit(activity)
    }

    override fun failure(error: APIError<*>?) {}
}
