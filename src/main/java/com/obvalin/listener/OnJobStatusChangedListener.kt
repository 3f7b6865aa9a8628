/*
 * task is nullable, while position still identifies the row in the list.
 */
package com.obvalin.listener

import com.obvalin.model.NewTask

/**
 * An offered job at position in the list was accepted (isAccept true) or declined.
 */
interface OnJobStatusChangedListener {
    fun changeJobStatus(isAccept: Boolean, task: NewTask?, position: Int)
}
