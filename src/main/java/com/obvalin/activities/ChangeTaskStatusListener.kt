/*
 * Answers the dialog shown when pickup must be completed first. Confirming loads the pickup task
 * by jobId, and cancelling hides loading and resets the sliders; purpose and backpack are not
 * read.
 */
package com.obvalin.activities

import android.os.Bundle
import com.obvalin.dialog.OptionsDialog

internal class ChangeTaskStatusListener(
    private val activity: TaskDetailsActivity,
    private val jobId: String?) :
    OptionsDialog.Listener {

    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
        activity.getTaskById(jobId)
    }

    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
        activity.showLoading(false)
        activity.resetSliders()
    }
}
