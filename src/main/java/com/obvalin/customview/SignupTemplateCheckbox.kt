/*
 * Builds one sign-up form row for a CustomField and keeps the field's stored values in step with
 * taps. render inflates nothing new; it fills the row inflated at construction, builds a label
 * with a red asterisk for mandatory fields and returns the row for the caller to attach. For
 * "Checkbox" fields each tap on the row flips the icon, the label colour and the field's data,
 * fleet_data and input strings. For "Dropdown" fields a tap opens the spinner, and onItemSelected
 * copies the chosen item's value into the field.
 */
package com.obvalin.customview

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Restring
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldDropDownItem
import com.obvalin.utility.Utils

/**
 * render must run before any click or selection callback, because those dereference customField
 * with !!.
 */
class SignupTemplateCheckbox(private val verificationActivity: VerificationActivity) : View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Set by render and compared against "Checkbox" and "Dropdown" to choose what a tap does.
     */
    private var dataType: String? = null
    private var lastPosition: Int = 0
    private val TAG = SignupTemplateCheckbox::class.java.simpleName
    /**
     * Inflated with a null parent, so the row is attached wherever the caller puts the view that
     * render returns.
     */
    private val view: View = (verificationActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_signup_template_checkbox, null)
    private val tvPlaceHolder: TextView = view.findViewById(R.id.tvPlaceHolder)
    private val vCustomFieldIcon: ImageView = view.findViewById(R.id.vCustomFieldIcon)
    private val spnCustomFieldValues: Spinner = view.findViewById(R.id.spnCustomFieldValues)
    private var customField: CustomField? = null

    fun render(customField: CustomField): View {
        this.customField = customField
        // dataType comes from customField.data_type through Utils.assign, with "" and "text"
        // passed as the other arguments.
        dataType = Utils.assign(customField.data_type, "", "text")

        val builder = SpannableStringBuilder()
        builder.append(customField.getLabelName(verificationActivity))
        // A mandatory label such as "Name" (length 4) gets "*" appended, and the red span covers
        // only index 4 to 5.
        if (customField.isMandatory) {
            var pos = builder.length
            builder.append("*")
            builder.setSpan(ForegroundColorSpan(Color.RED), pos, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The label text is assigned only in this branch, so other types keep the placeholder from
        // the layout.
        if (dataType == "Checkbox") {
            var isSelected = customField.data.equals("true", ignoreCase = true)
            // The tag keeps the drawable id as the checked state, because onClick reads the state
            // back from the tag rather than from customField.
            vCustomFieldIcon.tag = if (isSelected) R.drawable.custom_field_check_icon else R.drawable.custom_field_uncheck_icon
            vCustomFieldIcon.setBackgroundResource(if (isSelected) R.drawable.custom_field_check_icon else R.drawable.custom_field_uncheck_icon)
            tvPlaceHolder.setTextColor(ContextCompat.getColor(verificationActivity, if (isSelected) R.color.text_color else R.color.text_color_30))
            tvPlaceHolder.text = builder
        }
        // Read-only fields get no listener, so taps neither toggle the box nor open the spinner.
        if (!customField.isReadOnly) {
            Utils.setOnClickListener(this, view.findViewById(R.id.rlParent))
        }
        return view
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.rlParent -> if (dataType == "Dropdown") {
                spnCustomFieldValues.performClick()
            } else {
                if(dataType == "Checkbox"){
                    // A checked box becomes unchecked and the reverse. data, fleet_data and input
                    // always receive the same "true" or "false" string.
                    if (vCustomFieldIcon.tag == R.drawable.custom_field_check_icon) {
                        vCustomFieldIcon.tag = R.drawable.custom_field_uncheck_icon
                        vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_uncheck_icon)
                        tvPlaceHolder.setTextColor(ContextCompat.getColor(verificationActivity, R.color.text_color_30))
                        customField!!.data = "false"
                        customField!!.fleet_data = "false"
                        customField!!.input = "false"
                        Log.e("onClick: ", customField!!.data + "")
                    } else {
                        vCustomFieldIcon.tag = R.drawable.custom_field_check_icon
                        vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_check_icon)
                        tvPlaceHolder.setTextColor(ContextCompat.getColor(verificationActivity, R.color.text_color))
                        customField!!.data = "true"
                        customField!!.fleet_data = "true"
                        customField!!.input = "true"
                        Log.e("onClick: ", customField!!.data + "")
                    }
                }

            }

        }
    }

    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, l: Long) {
        // Spinner position 0 is treated as no choice and stores "". Later positions are shifted by
        // one, so position 3 stores dropdown[2].value.
        customField!!.data = if (position == 0) "" else (customField!!.dropdown[position - 1] as CustomFieldDropDownItem).value
        // An empty value shows the localized select_text prompt; otherwise the label shows the
        // chosen value.
        tvPlaceHolder.text = if (customField!!.data.toString().isEmpty()) Restring.getString(verificationActivity, R.string.select_text) else customField!!.data.toString()
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {}
}
