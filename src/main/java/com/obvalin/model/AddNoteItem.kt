/*
 * note may be null and is passed on as is. id stays null and isUploaded false until they are set,
 * and toTaskHistory records a text_added entry with the current id.
 */
package com.obvalin.model

/**
 * A text note on a task. information holds a status shown with it, e.g. "Retry" after a failed
 * upload.
 */
class AddNoteItem(var note: String? = null) {
    var id: String? = null
    var isUploaded: Boolean = false
    var information: String? = null

    /**
     * The history entry for this note, stamped now.
     */
    fun toTaskHistory() = TaskHistory(id, "text_added", note, TaskHistory.nowInUtc())
}
