/*
 * Handles the reply to an invoice request on the task details screen. A reply carrying invoice
 * HTML is stored as the current task's extras and opens the invoice screen for the next task;
 * otherwise the current invoice is blanked.
 */
package com.obvalin.activities

import com.obvalin.model.Extras
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class InvoiceResolver(private val activity: TaskDetailsActivity, private val nextTask: Task?, showProgress: Boolean) :
    ResponseResolver<CommonResponse>(activity, showProgress, true) {

    override fun success(commonResponse: CommonResponse) {
        val extras = commonResponse.toResponseModel(Extras::class.java)
        if (extras!!.invoice_html != null) {
            activity.currentTask!!.fields.extras = extras
            activity.openInvoiceActivity(nextTask)
        } else {
            activity.currentTask!!.fields.extras!!.invoice = ""
            // When there is no invoice and the task has no delivery, the screen is left with
            // performBackAction(true).
            if (!activity.currentTask!!.hasDelivery()) activity.performBackAction(true)
        }
    }

    /**
     * On failure the invoice is skipped and the next task is shown; with none, the screen goes back to Home.
     */
    override fun failure(error: APIError<*>?) {
        if (nextTask == null) return activity.performBackAction(true)
        activity.currentTask = nextTask
        activity.render()
    }
}
