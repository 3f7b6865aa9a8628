/*
 * Builds one dropdown row of a sign-up form from a CustomField and keeps that field in step with
 * what the user picks. The init block inflates and binds the views once. render then fills the
 * label, loads the field's dropdown values into a Spinner behind a text view, and preselects the
 * entry that matches the stored fleet_data. onItemSelected writes each later choice back into the
 * CustomField. render must run before any selection callback, because it sets customField and
 * registers this object as the spinner's listener.
 */
package com.obvalin.customview

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.CustomField
import com.obvalin.utility.Utils

class SignupTemplateDropDown(activity: Activity) : CustomField.Listener, OnItemSelectedListener {

    private val view: View

    private val activity: VerificationActivity = activity as VerificationActivity

    private val rlDropDownParent: RelativeLayout

    private val spnCustomFieldValues: Spinner

    private val tvDropDownValue: TextView

    private val vDownArrow: ImageView

    private val tvLabel: TextView

    private lateinit var customField: CustomField

    /**
     * Spinner index to preselect. Index 0 is the "select" prompt, so index k stands for dropdown[k
     * - 1].
     */
    private var lastPosition = 0

    private lateinit var builder: SpannableStringBuilder

    init {
        // Inflated once with no parent; render and getItemView both return this same view.
        this.view = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_signup_template_dropdown, null)
        this.rlDropDownParent = this.view.findViewById(R.id.rlDropDownParent) as RelativeLayout
        this.spnCustomFieldValues = this.view.findViewById(R.id.spnCustomFieldValues) as Spinner
        this.tvDropDownValue = this.view.findViewById(R.id.tvDropDownValue) as TextView
        this.vDownArrow = this.view.findViewById(R.id.vDownArrow) as ImageView
        this.tvLabel = this.view.findViewById(R.id.tvLabel) as TextView
    }

    override fun render(instance: CustomField): View {
        this.customField = instance
        this.customField.setListener(this)

        // Falls back to "text"; only the exact value "Dropdown" swaps in the dropdown arrow icon.
        val dataType = Utils.assign(this.customField.data_type, "text")
        val value = Utils.assign(this.customField.fleet_data)
        this.builder = SpannableStringBuilder()

        this.builder.append(instance.getLabelName(this.activity))

        if (this.customField.isMandatory) {
            val startPosition = this.builder.length
            this.builder.append("*")
            val endPosition = this.builder.length
            this.builder.setSpan(ForegroundColorSpan(Color.RED), startPosition, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        this.tvLabel.setText(this.builder)

        this.tvDropDownValue.setText(Restring.getString(this.activity, R.string.select_text))
        if (dataType == "Dropdown") {
            this.vDownArrow.setImageResource(R.drawable.custom_field_dropdown)
        }

        val listCustomFieldItems = this.customField.dropdown
        if (listCustomFieldItems != null) {
            val listSize = listCustomFieldItems.size
            // One slot longer than the list so that slot 0 can hold the prompt, e.g. three values
            // give an array of size 4 with the values in slots 1 to 3.
            val arrCustomFieldDropDownItems = arrayOfNulls<String>(listSize + 1)
            arrCustomFieldDropDownItems[0] = Restring.getString(this.activity, R.string.select_text)

            if (listSize > 0) {
                var i = 0
                while (i < listSize) {
                    // The pre-increment stores value k in slot k + 1, and i - 1 then reads back
                    // that same item. The stored value is matched after trimming and ignoring
                    // case; if several items match, the last one wins. If none match, lastPosition
                    // keeps its earlier value, which is 0 on a first render.
                    arrCustomFieldDropDownItems[++i] = listCustomFieldItems[i - 1].value.trim { it <= ' ' }
                    val fleet = value.trim { it <= ' ' }
                    val dropDownValue = listCustomFieldItems[i - 1].value.trim { it <= ' ' }
                    if (fleet.equals(dropDownValue, ignoreCase = true)) {
                        this.lastPosition = i
                    }
                }
            }

            // A mandatory field with no stored value is flagged as needing input before the user
            // touches it.
            if (value.equals("", ignoreCase = true) && this.customField.isMandatory) {
                this.customField.needsUpdate = true
                this.customField.updatedValue = ""
            }

            val adapter = ArrayAdapter(this.activity, R.layout.layout_custom_field_drop_down_list_item, arrCustomFieldDropDownItems)
            this.spnCustomFieldValues.adapter = adapter
            this.spnCustomFieldValues.onItemSelectedListener = this
            // Keeps the spinner's position in line with the preselected index.
            this.spnCustomFieldValues.setSelection(this.lastPosition)
            this.tvDropDownValue.hint = Restring.getString(this.activity, R.string.select_text)

            // Tapping anywhere on the row opens the spinner, except on read-only fields.
            this.rlDropDownParent.setOnClickListener(View.OnClickListener {
                if (this.customField.isReadOnly)
                    return@OnClickListener
                this.spnCustomFieldValues.performClick()
            })
        }

        this.tvDropDownValue.text = Utils.assign(Utils.assign(this.customField.fleet_data, this.customField.data), this.customField.updatedValue)

        // A read-only field disables the spinner and shows a lock icon in place of the arrow.
        if (this.customField.isReadOnly) {

            this.tvDropDownValue.isFocusableInTouchMode = false
            this.tvDropDownValue.setOnClickListener(null)
            this.spnCustomFieldValues.isEnabled = false
            this.vDownArrow.setImageResource(R.drawable.ic_icon_lock_field)
            this.tvDropDownValue.text = Utils.assign(Utils.assign(this.customField.fleet_data, this.customField.data), "", this.customField.updatedValue)
            this.tvDropDownValue.hint = Utils.assign(Utils.assign(this.customField.fleet_data, this.customField.data), "", this.customField.updatedValue)
        }
        return this.view
    }

    override fun getItemView(): View {
        return this.view
    }

    /**
     * Swaps in the field reference only; the views keep showing whatever was last rendered.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Any position other than the prompt maps to dropdown[position - 1]. The display text is
        // trimmed, but fleet_data and updatedValue keep the raw value.
        if (position != 0) {
            this.customField.needsUpdate = false
            this.tvDropDownValue.text = this.customField.dropdown[position - 1].value.trim { it <= ' ' }
            this.customField.fleet_data = this.customField.dropdown[position - 1].value
            this.customField.updatedValue = this.customField.dropdown[position - 1].value

        } else {
            // Choosing the prompt clears the stored value and marks the field as needing input
            // again.
            this.lastPosition = position
            this.customField.fleet_data = ""
            this.customField.updatedValue = ""
            this.tvDropDownValue.text = Restring.getString(this.activity, R.string.select_text)
            this.customField.needsUpdate = true
        }
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {

    }

    /**
     * This field type reports no action event.
     */
    override fun getStatus(): Constants.ActionEvent? {
        return null
    }

    /**
     * Returns this component itself; getItemView returns the inflated view.
     */
    override fun getView(): Any {
        return this
    }

}
