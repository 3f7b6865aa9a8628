/*
 * Handles the end of a signature image upload for one saved custom field. On success it sends the
 * field's parameters with an empty data value, the uploaded URL as custom_signature, the local
 * insertId and the location to the custom-field update endpoint. On upload failure it passes the
 * record to the shared CustomFieldUpdateRealm so the hit is counted.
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

class SignatureUploadListener(private val savedCustomField: RealmCustomFields,
                              private val activity: Activity,
                              private val jobId: String,
                              private val responseResolver: ResponseResolver<CommonResponse>,
                              private val updateRealm: CustomFieldUpdateRealm) :
        AWSUploadListener {

    override fun onUploaded(url: String) {
        // data is sent empty because the signature travels as the custom_signature URL.
        savedCustomField.getParamsAccordingToLevel(CommonParamJson.Builder(), "")
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", jobId)
                .add("data", "")
                .add("custom_signature", url)
                .add("app_id", savedCustomField.insertId)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build().let {
                    RestClient.getApiInterface(activity).updateCustomFields(it.map).enqueue(responseResolver)
                }
    }

    override fun onError(error: String) {
        Log.e(TAG, "On Upload Error ::$error")
        // This passes serverInsertId rather than insertId. CustomFieldUpdateRealm matches either
        // column, so the same row is found whichever value it holds.
        updateRealm.updateRealmCustomField(savedCustomField.serverInsertId)
    }
}
