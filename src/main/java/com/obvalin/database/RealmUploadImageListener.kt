/*
 * Uploads a list of saved images one after another. Each listener handles the result for the image
 * at its position. On success it starts the upload at position + 1, or calls allImagesUploaded
 * after the last one.
 */
package com.obvalin.database

import android.app.Activity
import com.obvalin.listener.AWSUploadListener
import com.obvalin.model.offlinedatabase.CustomImageField
import com.obvalin.utility.ImageUtils

internal class RealmUploadImageListener(private val multiImageUploadCallback: ImageUtils.MultiImageUploadCallback<CustomImageField.SavedImageField>, private val savedImageField: CustomImageField.SavedImageField, private val position: Int, private val savedImageFields: ArrayList<CustomImageField.SavedImageField>, private val activity: Activity) : AWSUploadListener {

    override fun onUploaded(url: String) {
        multiImageUploadCallback.imageUploadSuccess(url, savedImageField)
        if (position < savedImageFields.size - 1) {
            RealmOperations.uploadMultipleImagesOnAws(activity, savedImageFields, position + 1, multiImageUploadCallback)
        } else {
            multiImageUploadCallback.allImagesUploaded()
        }
    }

    /**
     * An error stops the chain: no later image is started and allImagesUploaded is not called.
     */
    override fun onError(error: String) {
        multiImageUploadCallback.imageUploadError(error, savedImageField)
    }
}
