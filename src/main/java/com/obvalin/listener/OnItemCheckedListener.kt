/*
 * A choice list reports the checked position with its text, or a cancel.
 */
package com.obvalin.listener

interface OnItemCheckedListener {
    fun onItemChecked(checkedItemPosition: Int, checkedItemText: String)

    fun onCancel()
}
