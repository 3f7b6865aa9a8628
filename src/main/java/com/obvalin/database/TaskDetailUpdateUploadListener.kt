/*
 * Handles the end of an image upload that updates an existing task detail. On success it builds
 * multipart parameters with the record's serverInsertId as id and the uploaded URL as image,
 * stores them in the caller's shared array, and sends them to the task-detail update endpoint. On
 * upload failure it skips the request and passes serverInsertId to the shared
 * CustomFieldUpdateRealm, which deletes the matching row and counts the hit.
 */
package com.obvalin.database

import android.app.Activity
import com.obvalin.appdata.Dependencies
import com.obvalin.database.RealmOperations.TAG
import com.obvalin.listener.AWSUploadListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.offlinedatabase.RealmCustomFields
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.Log

class TaskDetailUpdateUploadListener(private val param: Array<MultipartParams?>, private val activity:
Activity, private val type: String,
                                     private val jobId: String,
                                     private val savedCustomField: RealmCustomFields,
                                     private val responseResolver: ResponseResolver<CommonResponse>,
                                     private val updateRealm: CustomFieldUpdateRealm) : AWSUploadListener {

    override fun onUploaded(url: String) {
        // Writing into param[0] lets the caller who owns the array see the parameters that were
        // actually sent.
        param[0] = MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("type", type)
                .add("text", "")
                .add("job_id", jobId)
                .add("id", savedCustomField.serverInsertId)
                .add("image", url)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build()
        // The !! holds because param[0] was assigned just above.
        RestClient.getApiInterface(activity).updateTaskDetail(param[0]!!.map).enqueue(responseResolver)
    }

    override fun onError(error: String) {
        Log.e(TAG, "On Upload Error ::$error")
        // The record is released so the sync progress still advances.
        updateRealm.updateRealmCustomField(savedCustomField.serverInsertId)
    }
}
