/*
 * Handles the answer to a job export request: on success it shows a downloading notice and starts
 * DownloadService with the response's data as the file link, the screen's directory path and the
 * current task's job id.
 */
package com.obvalin.activities

import android.app.Activity
import com.obvalin.R
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.services.DownloadService
import com.obvalin.utility.Utils

internal class ApiExportJobResolver(private val activity: TaskDetailsActivity) :
    ResponseResolver<CommonResponse>(
        activity as Activity,
        true, true) {
    override fun success(commonResponse: CommonResponse) {
        try {
            Utils.snackBar(
                activity,
                activity.getString(R.string.file_downloading),
                1
            )
            val item = commonResponse.data
            // data is passed on without a null check.
            item.let {
                activity.startService(
                    DownloadService.getDownloadService(
                        activity,
                        it, activity.directoryPath, activity.currentTask!!.job_id
                    )
                )
            }
        } catch (e: Exception) {
            // If starting the download throws, the same data is opened as a URL instead.
            Utils.redirectUserToUrl(activity, commonResponse.data)
            e.printStackTrace()
        }
    }

    public override fun failure(error: APIError<*>?) {

    }
}
