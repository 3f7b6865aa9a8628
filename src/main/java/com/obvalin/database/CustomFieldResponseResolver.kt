/*
 * Turns the server reply to a custom-field update into local record ids and passes each one to
 * CustomFieldUpdateRealm, which deletes matching Realm rows and counts the hit. On success the ids
 * come from the response's appId list, or, when that is empty, from the response data itself. On
 * failure the error's appId is used, and a snackbar is shown when the parsed body marks the job as
 * removed. Exceptions are printed and swallowed, so a malformed reply stops before updateRealm is
 * reached.
 */
package com.obvalin.database

import android.app.Activity
import android.util.Log
import com.obvalin.database.RealmOperations.TAG
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

class CustomFieldResponseResolver(private val updateRealm: CustomFieldUpdateRealm, private val activity:
Activity) : ResponseResolver<CommonResponse>(activity) {
    override fun success(commonResponse: CommonResponse) {
        try {
            // For Multiple Hits
            val appId = commonResponse.appId
            // Without an appId list, the single id is read from data when dataObject is a plain
            // String, otherwise from insertedID of the parsed body.
            if (Utils.isEmpty(appId)) {
                val insertId = if (commonResponse.dataObject is String)
                    commonResponse.data
                else
                    commonResponse.toResponseModel(UniversalPojo::class.java).insertedID
                Log.e(TAG, "Api Success Insert ID :: $insertId")
                updateRealm.updateRealmCustomField(insertId)
            } else {
                appId.forEach { item ->
                    var insertId = item
                    // A blank entry falls back to the same body-derived id used in the single-hit
                    // branch.
                    if (Utils.isEmpty(insertId)) {
                        insertId = if (commonResponse.dataObject is String)
                            commonResponse.data
                        else
                            commonResponse.toResponseModel(UniversalPojo::class.java).insertedID
                    }
                    com.obvalin.utility.Log.e(TAG, "Api Success Insert ID :: $insertId")
                    // Each entry is one hit in CustomFieldUpdateRealm, even when no row matches.
                    updateRealm.updateRealmCustomField(insertId)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun failure(error: APIError<*>) {
        try {
            val universalPojo = error.toResponseModel(UniversalPojo::class.java)
            val appId = error.appId
            com.obvalin.utility.Log.e(TAG, "Api Failure Insert ID :: $appId")
            // A failed request is still counted, so the progress dialog can finish.
            updateRealm.updateRealmCustomField(appId)
            if (universalPojo != null && universalPojo.isJobRemoved) {
                Utils.snackBar(activity, error.message)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
