/*
 * Handles the answer to replacing an existing signature, and both outcomes first call
 * decreaseHitCount with the request's uniqueId. Success stores the returned id, updates the
 * signature, publishes the task to appManager and passes it to RealmOperations.updateTaskIfExist.
 * Failure caches the update when appManager requires caching.
 */
package com.obvalin.activities

import android.view.View
import com.obvalin.database.RealmOperations
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

internal class ApiUpdateSignatureOptionalFieldResolver :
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
        activity.decreaseHitCount(uniqueId)
        val responseModel =
            commonResponse.toResponseModel(
                UniversalPojo::class.java
            )
        activity.signatureInsertedId = responseModel.insertedID
        activity.updateSignature(activity.signatureInsertedId)
        activity.itemAdded("signature_image_updated")
        activity.appManager
            .currentTask = activity.currentTask
        RealmOperations.updateTaskIfExist(activity, activity.currentTask)
    }

    public override fun failure(error: APIError<*>) {
        activity.decreaseHitCount(uniqueId)
        if (activity.appManager.isCachingRequiredForTask(
                activity,
                error.statusCode
            )
        ) {
            activity.cacheUpdateSignatureOptionalField()
        }
        // These three view changes run whether or not the update was cached, unlike the upload
        // resolver, which hides its views only when not caching.
        activity.rlSignatureImage!!.isEnabled = true
        activity.rlSignatureProgress!!.visibility = View.GONE
        activity.rlSignatureImage!!.visibility = View.GONE
    }
}
