/*
 * Shows a custom field as a labelled row that opens a separate screen when tapped. Table fields
 * open TableItemsActivity, and all others open CheckListActivity. The field, the task and the
 * edit-mode flag are passed in a Bundle. The row holds no value of its own. After the other screen
 * returns, updateCustomField installs the new field and refreshes the required marker. event is
 * never assigned here, so getStatus always returns null.
 */
package com.obvalin.customview

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.obvalin.R
import com.obvalin.activities.CheckListActivity
import com.obvalin.activities.EditTaskActivity
import com.obvalin.activities.TableItemsActivity
import com.obvalin.appdata.Constants
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.utility.Transition

class CustomFieldCheckList(customViewListener: CustomViewListener) : CustomField.Listener, View.OnClickListener {

    private val TAG = CustomFieldCheckList::class.java.simpleName
    private var customField: CustomField? = null
    private var event: Constants.ActionEvent? = null
    private var activity: Activity? = null
    private var isEditTask: Boolean = false
    private val task: Task?

    private val customViewListener: CustomViewListener
    private val view: View
    private val tvCustomFieldLabel: TextView
    private val tvRequired: TextView
    private val rlCheckList: RelativeLayout

    /**
     * The listener must be an Activity; otherwise the inflate call fails on the non-null assertion
     * of activity.
     */
    init {
        if (customViewListener is Activity) {
            activity = customViewListener
        }
        this.customViewListener = customViewListener
        if (customViewListener is EditTaskActivity) {
            isEditTask = true
        }
        task = customViewListener.currentTask
        view = LayoutInflater.from(activity!!).inflate(R.layout.layout_custom_field_checklist, null)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel) as TextView
        tvRequired = view.findViewById(R.id.tvRequired) as TextView
        rlCheckList = view.findViewById(R.id.rlCheckList) as RelativeLayout
    }

    override fun render(instance: CustomField): View {
        customField = instance
        customField!!.setListener(this)

        tvCustomFieldLabel.text = customField!!.getLabelName(activity!!)
        setRequiredField()
        rlCheckList.setOnClickListener(this)
        return view
    }

    /**
     * Accepts null, but setRequiredField passes the field straight to isShowRequired, which also
     * needs a non-null task.
     */
    fun updateCustomField(instance: CustomField?) {
        customField = instance
        setRequiredField()
    }


    private fun setRequiredField() {
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask))
            View.VISIBLE
        else
            View.GONE
    }


    override fun getStatus(): Constants.ActionEvent? {
        return event
    }

    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    /**
     * The bundle keys are the class names of CustomField and Task, and both objects are cast to
     * Parcelable. The listener records which field was tapped before the screen opens.
     */
    override fun onClick(view: View) {
        val bundle = Bundle()
        bundle.putParcelable(CustomField::class.java.name, customField as Parcelable?)
        bundle.putBoolean("is_edit_task", isEditTask)
        bundle.putParcelable(Task::class.java.name, task as Parcelable?)
        customViewListener.setCustomFieldPosition(customField!!)
        // The data_type check is an exact, case-sensitive match. Request codes 521 and 517 let the
        // activity result tell a table screen from a checklist screen.
        if (customField!!.data_type == "Table") {
            Transition.transitForResult(activity!!, TableItemsActivity::class.java, 521, bundle)
        } else {
            Transition.transitForResult(activity!!, CheckListActivity::class.java, 517, bundle)
        }
    }

    override fun getItemView(): View {
        return view
    }

    override fun getView(): Any {
        return this
    }

}
