/*
 * Specialises the base signing screen for task fields by overriding saveSignature only; drawing,
 * the file and returning the field come from the base. Outside caching mode the file is uploaded,
 * then set on the server with updateCustomFields, and only then is the field returned. In caching
 * mode, or when an upload or request fails and caching is now required, cacheSignature returns the
 * local path instead.
 */
package com.obvalin.customview

import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.database.RealmOperations
import com.obvalin.listener.AWSUploadListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

/**
 * The signing screen of a task's signature field (extras: the field, "is_edit_task", the task).
 * The signature is uploaded and set on the task's field on the server, or, in caching mode, kept
 * for the sync; the updated field goes back as the result.
 */
class CustomFieldSignatureView : SignupFieldSignatureView() {

    /**
     * Read from the extras on first use, which comes after onCreate. A missing task throws there.
     */
    private val task: Task by lazy { intent.extras!!.getParcelable<Task>(Task::class.java.name)!! }

    override fun saveSignature(path: String) {
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(this)) return
        if (AppManager.getInstance().isCachingRequiredForTask(this)) {
            cacheSignature(path)
            return
        }
        // The spinner shows only on the network path; the cache path finishes without one.
        showLoading()
        AppManager.getInstance().uploadFile(this, path, Constants.AWSFolder.ACKNOWLEDGEMENT_IMAGES, object : AWSUploadListener {
            override fun onUploaded(url: String) {
                apiUpdateSignatureField(path, url)
            }

            override fun onError(error: String) {
                hideLoading()
                if (AppManager.getInstance().isCachingRequiredForTask(this@CustomFieldSignatureView)) cacheSignature(path)
                else Utils.snackBar(this@CustomFieldSignatureView, error)
            }
        })
    }

    private fun apiUpdateSignatureField(path: String, url: String) {
        // "data" is sent empty and the image url goes in custom_signature.
        val params = customField.getParamsAccordingToLevel(CommonParamJson.Builder(), "")
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", task.job_id)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .add("data", "")
                .add("custom_signature", url)
        RestClient.getApiInterface(this).updateCustomFields(params.build().map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, false, true) {
                    override fun success(commonResponse: CommonResponse) {
                        hideLoading()
                        customField.needsUpdate = false
                        returnField(url)
                    }

                    // Without caching the screen stays open with the drawing intact, so Save can
                    // be tried again.
                    override fun failure(error: APIError<*>) {
                        hideLoading()
                        if (AppManager.getInstance().isCachingRequiredForTask(this@CustomFieldSignatureView, error.statusCode))
                            cacheSignature(path)
                    }
                })
    }

    private fun cacheSignature(path: String) {
        customField.needsUpdate = false
        RealmOperations.updateRealmDatabase(this, task)
        // Queued under "custom_field_signature_added" so the sync can upload the image later.
        RealmOperations.insertImage(this, customField, "custom_field_signature_added", task.job_id, path, "", "")
        returnField(path)
    }
}
