/*
 * The barcode text lives in note. id stays null and uploaded false until they are set, and
 * toTaskHistory copies whatever id the item has at that moment into a barcode_added entry.
 */
package com.obvalin.model

/**
 * A barcode added to a task by hand or by scanning. information holds a status shown with it,
 * e.g. "Retry" after a failed upload.
 */
class AddBarcodeItem(var note: String = "") {
    var id: String? = null
    var uploaded: Boolean = false
    var information: String? = null

    /**
     * The history entry for this barcode, stamped now.
     */
    fun toTaskHistory() = TaskHistory(id, "barcode_added", note, TaskHistory.nowInUtc())
}
