/*
 * Handles the answer to uploading the task's signature, and both outcomes first call
 * decreaseHitCount with the request's uniqueId. Success stores the returned id on the screen, adds
 * the signature, flags the related task for reload and hides the progress view. Failure either
 * caches the signature for later, or hides the signature views and makes the image clickable
 * again. A job-removed flag in the error then closes the task.
 */
package com.obvalin.activities

import android.view.View
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log

internal class ApiSignatureOptionalFieldResolver :
    ResponseResolver<CommonResponse> {

    private val activity: TaskDetailsActivity
    private val uniqueId: String

    constructor(
        activity: TaskDetailsActivity,
        uniqueId: String
    ) : super(activity, false, true) {
        this.activity = activity
        this.uniqueId = uniqueId
    }

    override fun success(commonResponse: CommonResponse) {
        // The count drops before any later step that could throw.
        activity.decreaseHitCount(uniqueId)
        val responseModel =
            commonResponse.toResponseModel(
                UniversalPojo::class.java
            )
        activity.signatureInsertedId = responseModel.insertedID
        Log.e("Signature Inserted Id", activity.signatureInsertedId.toString() + "")
        activity.addSignature(activity.signatureInsertedId)
        activity.itemAdded("signature_image_added")
        activity.appManager.currentTask = activity.currentTask
        activity.reloadRelatedTask = true
        activity.rlSignatureProgress!!.visibility = View.GONE
    }

    public override fun failure(error: APIError<*>) {
        activity.decreaseHitCount(uniqueId)
        if (activity.appManager.isCachingRequiredForTask(
                activity,
                error.statusCode
            )
        ) {
            activity.cacheSignatureOptionalField()
        } else {
            activity.rlSignatureProgress!!.visibility = View.GONE
            activity.rlSignatureImage!!.visibility = View.GONE
            activity.rlSignatureImage!!.isClickable = true
        }
        // This is checked after either branch, so a removed job ends the screen whether or not the
        // upload was cached.
        val responseModel =
            error.toResponseModel(UniversalPojo::class.java)
        if (responseModel != null && responseModel.isJobRemoved) {
            activity.onTaskDeleted(error.message)
        }
    }
}
