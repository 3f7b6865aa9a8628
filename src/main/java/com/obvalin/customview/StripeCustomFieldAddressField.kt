/*
 * Builds one text input row for a Stripe custom field and reports every edit back to the hosting
 * activity. The constructor inflates the layout, casts the activity to OnStripListener and
 * registers itself as the field's TextWatcher. render then binds a StripeCustomField, choosing
 * hint, floating label and keyboard type from the field's required flag and key. Each later text
 * change, including the one caused when render fills in the default value, is sent to the listener
 * as the field's key plus the full current text.
 */
package com.obvalin.customview

import android.annotation.SuppressLint
import android.app.Activity
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View

import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.listener.OnStripListener
import com.obvalin.model.kycdetails.StripeCustomField
import com.obvalin.plugin.MaterialEditText
import com.obvalin.utility.Utils

/**
 * Use to show Address Fields of Stripe
 */
@SuppressLint("ViewConstructor")
class StripeCustomFieldAddressField(private val activity: Activity) : TextWatcher, StripeCustomField.StripeCustomFieldListener {
    private var stripeField: StripeCustomField? = null

    @SuppressLint("InflateParams")
    private val view = LayoutInflater.from(activity).inflate(R.layout.custom_field_stripe_address_field, null)
    private val listener: OnStripListener

    private val metAddressField: MaterialEditText

    init {
        // The hosting activity must implement OnStripListener, or this cast throws
        // ClassCastException as soon as the row is created.
        listener = activity as OnStripListener
        metAddressField = view.findViewById<View>(R.id.metAddressField) as MaterialEditText
        metAddressField.addTextChangedListener(this)
    }

    fun render(stripeFields: StripeCustomField): View {
        // Stored before the setText call below, because that call fires afterTextChanged, which
        // dereferences this field.
        this.stripeField = stripeFields
        if (stripeFields.isRequired) {
            // Only the hint gets the asterisk suffix; the floating label shows the plain label
            // text.
            metAddressField.setHint(Html.fromHtml(activity.getString(stripeFields.labelRes) + Utils.asterisk))
            metAddressField.setFloatingLabelText(activity.getString(stripeFields.labelRes))
        } else {
            metAddressField.setHint(activity.getString(stripeFields.labelRes))
            metAddressField.setFloatingLabelText(activity.getString(stripeFields.labelRes))
        }
        if (stripeFields.key == Constants.StripeField.SSN_LAST_4.id) {
            // The LengthFilter rejects any fifth character typed or pasted, and the max-character
            // setting is given the same limit of 4.
            metAddressField.setMaxCharacters(4)
            metAddressField.setInputType(InputType.TYPE_CLASS_NUMBER)
            metAddressField.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(4)))
        }
        if (stripeFields.key == Constants.StripeField.PERSONAL_ID_NUMBER.id) {
            metAddressField.setInputType(InputType.TYPE_CLASS_NUMBER)
        }
        if (stripeFields.key == Constants.StripeField.EMAIL.id) {
            metAddressField.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        }
        if (stripeFields.key == Constants.StripeField.PHONE_NUMBER.id) {
            metAddressField.setInputType(InputType.TYPE_CLASS_NUMBER)
        }
        // The watcher is already attached, so filling in the default here sends it to the listener
        // right away.
        metAddressField.setText(Utils.assign(stripeFields.defaultValue))
        return view
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable) {
        // Sends the whole current text, not just the change; throws NullPointerException if render
        // has not run yet or the field's key is null.
        listener.onCustomFieldUpdated(stripeField!!.key!!,
                s.toString())
    }

    override fun getView(): Any {
        return this
    }
}
