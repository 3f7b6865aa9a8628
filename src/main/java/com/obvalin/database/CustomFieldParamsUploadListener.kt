/*
 * Handles the end of a file upload for one saved custom field. On success it builds the field's
 * own request parameters plus the uploaded URL, job, type, location and local insert id, and sends
 * them to the custom-field update endpoint through the supplied resolver. On failure no request is
 * sent, and the field's insertId goes straight to the shared CustomFieldUpdateRealm, so the row is
 * still cleared and the sync hit still counted.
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

class CustomFieldParamsUploadListener(private val savedCustomField: RealmCustomFields,
                                      private val activity: Activity,
                                      private val jobId: String,
                                      private val type: String,
                                      private val responseResolver: ResponseResolver<CommonResponse>,
                                      private val updateRealm: CustomFieldUpdateRealm) :
        AWSUploadListener {
    override fun onUploaded(url: String) {
        // The field adds its level-specific keys first, with an empty prefix. The common keys
        // follow, and app_id carries the local insertId that CustomFieldUpdateRealm later matches
        // on.
        savedCustomField.getParamsAccordingToLevel(CommonParamJson.Builder(), "")
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", jobId)
                .add("custom_url", url)
                .add("type", type)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .add("app_id", savedCustomField.insertId).build().let {
                    // The call is asynchronous, and the passed resolver handles the reply and any
                    // Realm cleanup.
                    RestClient.getApiInterface(activity).updateCustomFields(it.map).enqueue(responseResolver)
                }
    }

    override fun onError(error: String) {
        Log.e(TAG, "On Upload Error ::$error")
        // Skipping the API call still counts this record, so the sync progress can reach its
        // total.
        updateRealm.updateRealmCustomField(savedCustomField.insertId)
    }

}
