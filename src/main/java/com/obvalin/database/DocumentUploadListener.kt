/*
 * Handles the end of a document upload for one saved custom field. On success it sends the field's
 * parameters, marked with is_doc, together with the caption, local insertId, location and uploaded
 * URL to the custom-field update endpoint through the supplied resolver. On upload failure it
 * skips the request and passes insertId to the shared CustomFieldUpdateRealm, which deletes the
 * matching row and counts the hit.
 */
package com.obvalin.database

import android.app.Activity
import com.obvalin.appdata.Dependencies
import com.obvalin.database.RealmOperations.TAG
import com.obvalin.listener.AWSUploadListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.offlinedatabase.RealmCustomFields
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.Log

class DocumentUploadListener(private val savedCustomField: RealmCustomFields,
                             private val activity: Activity,
                             private val jobId: String,
                             private val caption: String,
                             private val responseResolver: ResponseResolver<CommonResponse>,
                             private val updateRealm: CustomFieldUpdateRealm) :
        AWSUploadListener {

    override fun onUploaded(url: String) {
        // This builds the same request as the custom-field params upload, with is_doc set to 1 and
        // captions added instead of type.
        savedCustomField.getParamsAccordingToLevel(CommonParamJson.Builder(), "")
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", jobId)
                .add("is_doc", 1)
                .add("captions", caption)
                .add("app_id", savedCustomField.insertId)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .add("custom_url", url)
                .build().let {
                    // The reply is handled asynchronously by the passed resolver.
                    RestClient.getApiInterface(activity).updateCustomFields(it.map).enqueue(responseResolver)
                }
    }

    override fun onError(error: String) {
        Log.e(TAG, "On Upload Error ::$error")
        // The record is released without a server call so the sync counter still advances.
        updateRealm.updateRealmCustomField(savedCustomField.insertId)
    }
}
