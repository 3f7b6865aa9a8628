/*
 * Shows a signature custom field as a tappable row with its label and required marker. render
 * binds the field and sets the click listener. A tap packs the field, the edit-screen flag and the
 * task into a Bundle, tells the listener which field is active, and opens CustomFieldSignatureView
 * for a result. updateCustomField swaps in a new field instance and refreshes only the required
 * marker.
 */
package com.obvalin.customview

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.Constants
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.utility.Transition

class CustomFieldSignature(private val customViewListener: CustomViewListener) : View.OnClickListener, CustomField.Listener {
    private var customField: CustomField? = null
    private var event: Constants.ActionEvent? = null
    private var activity: Activity? = customViewListener as? Activity
    /**
     * True only when the hosting listener is the edit-task screen; this changes whether the field
     * counts as required.
     */
    private var isEditTask = customViewListener is EditTaskActivity
    private val task = customViewListener.getCurrentTask()
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_signature, null)
    private val tvCustomFieldLabel: TextView = view.findViewById(R.id.tvCustomFieldLabel)
    private val tvRequired: TextView = view.findViewById(R.id.tvRequired)
    private val clSignatureField: ConstraintLayout = view.findViewById(R.id.clSignatureField)
    override fun getView(): Any {
        return this
    }

    override fun render(instance: CustomField): View {
        this.customField = instance
        this.customField!!.setListener(this)
        tvCustomFieldLabel.text = instance.getLabelName(activity)
        setRequiredField()
        clSignatureField.setOnClickListener(this)
        return view
    }

    /**
     * Called with a field that already has a value, so the required marker matches it without
     * rebuilding the row.
     */
    fun updateCustomField(instance: CustomField) {
        this.customField = instance
        setRequiredField()
    }

    private fun setRequiredField() {
        // Requires a current task from the listener; a null task throws here.
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
    }

    override fun getStatus(): Constants.ActionEvent? = event

    override fun getItemView(): View = view

    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    override fun onClick(view: View) {
        val bundle = Bundle()
        bundle.putParcelable(CustomField::class.java.name, customField)
        bundle.putBoolean("is_edit_task", isEditTask)
        bundle.putParcelable(Task::class.java.name, task)
        // The listener is told which field opened the signature screen before it starts.
        customViewListener.setCustomFieldPosition(customField!!)
        Transition.transitForResult(activity!!, CustomFieldSignatureView::class.java, 562, bundle)
    }
}
