/*
 * id starts empty rather than null and event starts at NONE. toTaskHistory puts the image path in
 * the entry's value and the caption in extra_fields, under the kind image_added.
 */
package com.obvalin.model

import com.obvalin.appdata.Constants

/**
 * An image added to a task: its path or url, caption, the server's id once uploaded, and where its
 * upload or delete stands.
 */
class AddImageItem(var image: String, var caption: String = "") {
    var id: String? = ""
    var event: Constants.ActionEvent = Constants.ActionEvent.NONE

    /**
     * The history entry for this image, stamped now.
     */
    fun toTaskHistory() = TaskHistory(id, "image_added", image, TaskHistory.nowInUtc()).apply { extra_fields = caption }
}
