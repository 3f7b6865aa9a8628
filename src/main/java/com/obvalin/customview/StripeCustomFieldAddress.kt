/*
 * Builds an address section: a label above one child row per StripeCustomField, with each row
 * produced by a new StripeCustomFieldAddressField. render clears the container before adding rows,
 * so a repeated call replaces the rows instead of stacking them, and every call returns the same
 * inflated view.
 */
package com.obvalin.customview

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.obvalin.R
import com.obvalin.model.kycdetails.StripeCustomField

import java.util.ArrayList

class StripeCustomFieldAddress(private val activity: Activity) {
    private val view: View
    private val tvCustomFieldLabel: TextView
    private val llStripeAddressFields: LinearLayout
    private var stripeFields: ArrayList<StripeCustomField>? = null
    fun render(label: String?, stripeFields: ArrayList<StripeCustomField>): View {
        llStripeAddressFields.removeAllViews()
        tvCustomFieldLabel.text = label
        this.stripeFields = stripeFields
        for (field in stripeFields) {
            val stripeCustomFieldAddressField = StripeCustomFieldAddressField(activity)
            val customView = stripeCustomFieldAddressField.render(field)
            llStripeAddressFields.addView(customView)
        }
        return view
    }

    init {
        // Inflated once with no parent; the caller adds the returned view to its own layout.
        view = LayoutInflater.from(activity).inflate(R.layout.custom_field_stripe_address, null)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        llStripeAddressFields = view.findViewById(R.id.llStripeAddressFields)
    }
}
