/*
 * Reports the tapped row's position together with a status number.
 */
package com.obvalin.listener

interface OnListItemClickListener {
    fun onListItemSelected(clickedPosition: Int, selectedStatus: Int)
}
