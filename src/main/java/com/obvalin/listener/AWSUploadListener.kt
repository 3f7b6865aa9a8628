/*
 * Neither callback identifies the uploaded file; a listener gets only a URL or an error text.
 */
package com.obvalin.listener

/**
 * Result of AppManager.uploadFile: onUploaded gets the URL the uploaded file is served from,
 * onError a message saying why the upload failed.
 */
interface AWSUploadListener {
    fun onUploaded(url: String)

    fun onError(error: String)
}
