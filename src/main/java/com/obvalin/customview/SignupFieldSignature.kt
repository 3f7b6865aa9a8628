/*
 * Builds one signup form row for a signature field shown in VerificationActivity. The row is
 * inflated once, when the object is created. render binds a CustomField to it, registers this
 * object as that field's listener, fills in the label and shows the required marker only for
 * mandatory fields. Tapping the row puts the current field into a Bundle and opens
 * SignupFieldSignatureView for a result with request code 562. updateCustomField and reflect only
 * replace the stored field, so later taps send the newest field, but the label and the marker are
 * not redrawn.
 */
package com.obvalin.customview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Constants
import com.obvalin.model.CustomField
import com.obvalin.utility.Transition

class SignupFieldSignature(private val activity: VerificationActivity) : View.OnClickListener,
        CustomField.Listener {

    private val TAG: String = javaClass.simpleName
    /**
     * This view is inflated with no parent, so whoever calls render or getItemView must add it to
     * a layout.
     */
    private val view = LayoutInflater.from(activity).inflate(R.layout.layout_signup_field_signature, null)
    private val tvCustomFieldLabel: TextView = view.findViewById(R.id.tvCustomFieldLabel)
    private val tvRequired: TextView = view.findViewById(R.id.tvRequired)

    private val clSignatureField: ConstraintLayout = view.findViewById(R.id.clSignatureField)

    /**
     * The click listener is attached only in render, after this is assigned, so onClick always has
     * a field to send.
     */
    private lateinit var customField: CustomField
    private var event: Constants.ActionEvent? = null

    override fun render(instance: CustomField): View {
        customField = instance
        customField.setListener(this)
        tvCustomFieldLabel.text = instance.getLabelName(activity)
        setRequiredField()
        clSignatureField.setOnClickListener(this)
        return view
    }

    fun updateCustomField(instance: CustomField) {
        this.customField = instance
    }

    private fun setRequiredField() {
        tvRequired.visibility = if (customField.isMandatory) View.VISIBLE else View.GONE
    }

    override fun getStatus(): Constants.ActionEvent? {
        return event
    }

    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    override fun onClick(view: View) {
        val bundle = Bundle()
        bundle.putParcelable(CustomField::class.java.name, customField)
        Transition.transitForResult(activity, SignupFieldSignatureView::class.java, 562, bundle)

    }

    override fun getItemView(): View {
        return view
    }

    /**
     * This returns the controller object itself; the inflated row comes from getItemView.
     */
    override fun getView(): Any? {
        return this
    }
}
