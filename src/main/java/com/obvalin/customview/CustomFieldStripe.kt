/*
 * Builds a checklist-style custom field view for the task details screen. The constructor must get
 * a TaskDetailsActivity as context: it reads that activity's current task and inflates the
 * checklist layout once, and render returns that one inflated view.
 */
package com.obvalin.customview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.Constants
import com.obvalin.model.CustomField
import com.obvalin.model.Task

class CustomFieldStripe(context: Context) {
    private val TAG = this.javaClass.simpleName
    private var activity: TaskDetailsActivity? = null
    private val view: View
    private var event: Constants.ActionEvent? = null
    private var tvCustomFieldLabel: TextView? = null
    private var rlCheckList: RelativeLayout? = null
    private val task: Task?
    var currentCustomFields: CustomField? = null
        private set
    private var tvRequired: TextView? = null


    init {
        if (context is TaskDetailsActivity) {
            activity = context
        }
        // If the context is not a TaskDetailsActivity, activity stays null and this line throws a
        // NullPointerException.
        task = activity!!.currentTask
        view = LayoutInflater.from(context).inflate(R.layout.layout_custom_field_checklist, null)

    }

    fun render(instance: CustomField?): View {
        return view
    }

    private fun enableControls(isEnabled: Boolean) {

        rlCheckList!!.isEnabled = isEnabled


    }
}
