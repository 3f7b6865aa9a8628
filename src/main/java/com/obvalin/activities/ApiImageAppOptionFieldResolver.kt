/*
 * Handles the server answer to uploading one image of the task's optional image field. The
 * constructor captures the image entry and its history entry at the given indices, and position
 * and historyPosition find them again in the live lists each time they are read. Success stores
 * the server id, marks the entry uploaded and rewrites its history entry. Failure either caches
 * the upload for a retry or removes both entries. In both cases, a job-removed flag in the error
 * closes the task.
 */
package com.obvalin.activities

import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.AddImageItem
import com.obvalin.model.TaskHistory
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

internal class ApiImageAppOptionFieldResolver :
    ResponseResolver<CommonResponse> {

    private val activity: TaskDetailsActivity
    private val givenPosition: Int
    private val givenHistoryPosition: Int
    // The upload's own entries, looked up again when the answer comes, as an upload answered
    // before it may have removed an entry ahead of them; where a render has rebuilt the lists
    // since, the indices given are used.
    private val item: AddImageItem
    private val history: TaskHistory
    /**
     * Example: given 3, if an earlier upload's failure removed index 1, indexOf finds the item at
     * 2. indexOf compares with equals, so an equal entry earlier in the list would match first.
     */
    private val position get() = activity.addImageItems.indexOf(item).takeIf { it >= 0 } ?: givenPosition
    private val historyPosition get() = activity.currentTask!!.task_history.indexOf(history).takeIf { it >= 0 } ?: givenHistoryPosition
    private val path: String?
    private val caption: String?

    constructor(
        activity: TaskDetailsActivity,
        position: Int,
        historyPosition: Int,
        path: String?,
        bitmapValue: String?
    ) : super(activity, false, true) {
        this.activity = activity
        givenPosition = position
        givenHistoryPosition = historyPosition
        // Both lists are read at construction, so the indices must be valid then, and currentTask
        // must be non-null, or the constructor throws.
        item = activity.addImageItems[position]
        history = activity.currentTask!!.task_history[historyPosition]
        this.path = path
        caption = bitmapValue
    }

    override fun success(commonResponse: CommonResponse) {
        val responseModel =
            commonResponse.toResponseModel(
                UniversalPojo::class.java
            )
        activity.addImageItems[position].id = responseModel.insertedID
        activity.addImageItems[position].event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
        // This replaces the history entry rather than inserting one, so the list keeps its size.
        // The entry is built from the updated image item, so it carries the new id and event.
        activity.currentTask!!.task_history[historyPosition] =
            activity.addImageItems[position].toTaskHistory()
        activity.addImagesAdapter!!.notifyDataSetChanged()
        activity.itemAdded("image_added")
        activity.reloadRelatedTask = true
        activity.appManager
            .currentTask = activity.currentTask
    }

    public override fun failure(error: APIError<*>) {
        try {
            if (activity.appManager.isCachingRequiredForTask(
                    activity,
                    error.statusCode
                )
            ) {
                activity.cacheImageAppOptionalField(
                    position,
                    historyPosition,
                    path,
                    caption
                )
            } else {
                Utils.snackBar(
                    activity,
                    Restring.getString(
                        activity,
                        R.string.failed_to_upload_image
                    ),
                    activity
                        .window.decorView.findViewById(
                            android.R.id.content
                        ), 2
                )
                // Removing the image entry does not shift historyPosition, which is resolved
                // through the history object itself.
                activity.addImageItems.removeAt(position)
                activity.addImagesAdapter!!.notifyDataSetChanged()
                activity.itemAdded("image_deleted")
                activity.currentTask!!.task_history.removeAt(historyPosition)
            }
            val responseModel =
                error.toResponseModel(UniversalPojo::class.java)
            if (responseModel != null && responseModel.isJobRemoved) {
                activity.onTaskDeleted(error.message)
            }
        } catch (e: Exception) {
            // Exceptions, such as a stale index, are only printed.
            e.printStackTrace()
        }
    }
}
