/*
 * Handles the end of an image upload that adds a new task detail. On success it builds multipart
 * parameters with the caption as extra_fields, the uploaded URL and the local insertId as app_id,
 * stores them in the caller's shared array, and posts them to the add-task-details endpoint. On
 * upload failure it skips the request and passes insertId to the shared CustomFieldUpdateRealm, so
 * the row is deleted and the hit counted.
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

class TaskDetailsImageUploadListener(private val param: Array<MultipartParams?>,
                                     private val activity: Activity, private val type: String,
                                     private val jobId: String,
                                     private val caption: String,
                                     private val savedCustomField: RealmCustomFields,
                                     private val responseResolver: ResponseResolver<CommonResponse>,
                                     private val updateRealm: CustomFieldUpdateRealm) :
        AWSUploadListener {

    override fun onUploaded(url: String) {
        // The caption travels as extra_fields. app_id carries the local insertId, since this
        // detail has no server id yet.
        param[0] = MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("type", type)
                .add("job_id", jobId)
                .add("extra_fields", caption)
                .add("image", url)
                .add("app_id", savedCustomField.insertId)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build()
        // param[0] was just assigned, so the !! holds. The passed resolver handles the reply.
        RestClient.getApiInterface(activity).addTaskDetails(param[0]!!.map).enqueue(responseResolver)
    }

    override fun onError(error: String) {
        Log.e(TAG, "On Upload Error ::$error")
        // The local insertId is used here, the same id sent as app_id.
        updateRealm.updateRealmCustomField(savedCustomField.insertId)
    }
}
