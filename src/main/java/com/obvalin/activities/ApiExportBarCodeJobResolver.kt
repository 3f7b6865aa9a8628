/*
 * Handles the answer to a bar-code export request for the task details screen: on success it shows
 * a downloading notice, then starts DownloadService with the returned PDF link, the screen's
 * directory path and the current task's job id.
 */
package com.obvalin.activities

import android.app.Activity
import com.obvalin.R
import com.obvalin.retrofit2.ExportPdfModel
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.services.DownloadService
import com.obvalin.utility.Utils

internal class ApiExportBarCodeJobResolver(private val activity: TaskDetailsActivity) :
    ResponseResolver<ExportPdfModel>(
        activity as Activity,
        true, true) {

        override fun success(commonResponse: ExportPdfModel) {
            try {
                Utils.snackBar(
                    activity,
                    activity.getString(R.string.file_downloading),
                    1
                )
                // When data or pdf is null, nothing is downloaded, but the notice has already been
                // shown.
                val item = commonResponse.data?.pdf
                item?.let {
                    activity.startService(
                        DownloadService.getDownloadService(
                            activity,
                            it, activity.directoryPath, activity.currentTask!!.job_id
                        )
                    )
                }
            } catch (e: Exception) {
                // Any exception while starting the download, including a null current task, falls
                // back to opening the PDF link with Utils.redirectUserToUrl; with no link, nothing
                // is opened.
                commonResponse.data?.pdf?.let { Utils.redirectUserToUrl(activity, it) }
                e.printStackTrace()
            }
        }

        public override fun failure(error: APIError<*>?) {

        }
    }
