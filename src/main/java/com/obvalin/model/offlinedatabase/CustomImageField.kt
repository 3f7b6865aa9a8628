/*
 * Accumulates the images of one image custom field in three parallel lists, and holds the request
 * builder passed in. add appends to all three together, so as long as the lists change only
 * through add, index i in images, captions and appIds describes one image.
 */
package com.obvalin.model.offlinedatabase

import com.obvalin.retrofit2.CommonParamJson

/**
 * The images of one image custom field saved offline, gathered for a single update once they are
 * uploaded: the request params, and per image its url, caption and app id (the local insert id).
 */
class CustomImageField(val paramsBuilder: CommonParamJson.Builder) {
    val images = ArrayList<String>()
    val captions = ArrayList<String?>()
    val appIds = ArrayList<String?>()

    fun add(url: String, caption: String?, appId: String?) {
        images.add(url)
        captions.add(caption)
        appIds.add(appId)
    }

    /**
     * An image saved offline: its local path, caption, and the local and server insert ids of its
     * record.
     */
    class SavedImageField(val imagePath: String, val caption: String?, val insertId: String?, val serverInsertId: String?)
}
