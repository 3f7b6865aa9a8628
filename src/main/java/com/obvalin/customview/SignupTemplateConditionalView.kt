/*
 * Renders one conditional custom field, either a dropdown or a checkbox, into a layout inflated
 * once per instance, and shows nested child fields under it that depend on the chosen value or the
 * checked state. render builds the label, branches on the field's data type, and wires the click
 * and spinner listeners. Spinner selections and checkbox clicks write the choice back into the
 * shared CustomField, then call setDropDownChildAdapter or setCheckBoxChildAdapter. Those pick a
 * ChildItem and pass its fields to setView, which renders each one with a renderer matched to its
 * type, nesting this class again for conditional children. render must run before any listener
 * callback, because customField is lateinit and first assigned there.
 */
package com.obvalin.customview

import android.app.Activity
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.ChildItem
import com.obvalin.model.CustomField
import com.obvalin.utility.Utils

class SignupTemplateConditionalView(activity: Activity) : CustomField.Listener, AdapterView.OnItemSelectedListener {
    /**
     * Spinner index to select after render. Index 0 is the select placeholder, and index i shows
     * dropdown entry i-1.
     */
    private var lastPosition: Int = 0
    private val activity: VerificationActivity
    /**
     * Inflated with no parent, and both render and getItemView return this same instance, so each
     * field needs its own SignupTemplateConditionalView.
     */
    private var view: View = LayoutInflater.from(activity).inflate(R.layout.layout_signup_conditional_template, null)
    private var rlDropDownParent: RelativeLayout
    private var spnCustomFieldValues: Spinner
    private var tvDropDownValue: TextView
    private var vDownArrow: ImageView
    private var tvLabel: TextView
    private var llConditionalFields: LinearLayout
    private lateinit var customField: CustomField
    private lateinit var builder: SpannableStringBuilder

    /**
     * The cast throws ClassCastException when the host is any Activity other than
     * VerificationActivity, so only that activity can build this view.
     */
    init {
        this.activity =
            activity as VerificationActivity

        rlDropDownParent = view.findViewById(R.id.rlDropDownParent) as RelativeLayout
        spnCustomFieldValues = view.findViewById(R.id.spnCustomFieldValues) as Spinner
        tvDropDownValue = view.findViewById(R.id.tvDropDownValue) as TextView
        vDownArrow = view.findViewById(R.id.vDownArrow) as ImageView
        tvLabel = view.findViewById(R.id.tvLabel) as TextView
        llConditionalFields = view.findViewById(R.id.llConditionalFields) as LinearLayout
    }

    override fun render(customField: CustomField): View {

        this.customField = customField
        customField.setListener(this)
        val dataType = Utils.assign(customField.data_type, "text")
        val fleetData = Utils.assign(customField.fleet_data)
        builder = SpannableStringBuilder()
        builder.append(customField.getLabelName(activity))
        // Only the appended asterisk is colored. For a label "Vehicle", start is 7 and end is 8,
        // so the span covers just "*".
        if (customField.isMandatory) {
            val start = builder.length
            builder.append("*")
            val end = builder.length
            builder.setSpan(ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // The data type comparisons are exact and case-sensitive, so any other type falls through
        // both branches and gets only the read-only handling below.
        if (dataType == "Conditional-Dropdown") {
            tvLabel.text = builder
            tvDropDownValue.text = Restring.getString(activity, R.string.select_text)
            vDownArrow.setImageResource(R.drawable.custom_field_dropdown)
            if (customField.dropdown != null) {
                val mDropDownItemsArray = customField.dropdown
                val size = customField.dropdown.size
                // One slot more than the dropdown has entries, because slot 0 holds the select
                // placeholder. Three entries give an array of four.
                val itemsArray = arrayOfNulls<String>(size + 1)
                itemsArray[0] = Restring.getString(activity, R.string.select_text)
                if (size > 0) {
                    var i = 0
                    while (i < mDropDownItemsArray!!.size) {
                        // ++i runs before the right-hand side, so on the first pass i becomes 1
                        // and slot 1 gets dropdown[0]. The loop has no other increment; with three
                        // entries i takes the values 1, 2 and 3 and then stops.
                        itemsArray[++i] = mDropDownItemsArray[i - 1].value.trim { it <= ' ' }
                        val itemValue = fleetData?.trim { it <= ' ' }
                        val saveValue: String = itemsArray[i]!!.trim { it <= ' ' }
                        // Matching ignores case and edge whitespace, and a later match overwrites
                        // an earlier one, so the last matching entry sets lastPosition.
                        if (itemValue.equals(saveValue, ignoreCase = true)) {
                            lastPosition = i
                        }
                    }
                }
                // A mandatory field with no stored value is flagged as needing an update and given
                // an empty updatedValue.
                if (fleetData.equals("", ignoreCase = true)) {
                    if (customField.isMandatory) {
                        customField.setNeedsUpdate(true)
                        customField.updatedValue=""
                    }
                }
                // A prefilled value builds its child fields right away, before any selection
                // event.
                if (!fleetData.isEmpty()) {
                    setDropDownChildAdapter(fleetData)
                }

                val mAdapter = ArrayAdapter(activity, R.layout.layout_custom_field_drop_down_list_item, itemsArray)
                spnCustomFieldValues.adapter = mAdapter
                spnCustomFieldValues.onItemSelectedListener = this
                // The listener is attached before the selection is set, so the spinner can report
                // this selection through onItemSelected, which then re-applies the value and child
                // fields, or clears them for index 0.
                spnCustomFieldValues.setSelection(lastPosition)
                tvDropDownValue.hint = Restring.getString(activity,R.string.select_text)
                // The visible row is the text and arrow; the hidden spinner's list is opened from
                // this click. isReadOnly is read at click time from this.customField, so a field
                // swapped in by reflect takes effect.
                rlDropDownParent.setOnClickListener {
                    if (!this.customField.isReadOnly) {
                        spnCustomFieldValues.performClick()
                    }
                }

            }
            // Replaces the placeholder text set above with a value taken through Utils.assign from
            // fleet_data, data and updatedValue.
            tvDropDownValue.text = Utils.assign(Utils.assign(customField.fleet_data, customField.data), customField.updatedValue)
        } else if (dataType == "Conditional-Checkbox") {
            tvLabel.visibility = View.GONE
            // The checked state comes from data, and only "true" in any case counts as checked.
            // The unchecked click below stores "" rather than "false".
            val isChecked = customField.data.equals("true", ignoreCase = true)
            vDownArrow.tag = if (isChecked) R.drawable.custom_field_check_icon else R.drawable
                .custom_field_uncheck_icon
            vDownArrow.setImageResource(if (!isChecked) R.drawable.custom_field_uncheck_icon else R.drawable
                .custom_field_check_icon)
            tvDropDownValue.setTextColor(ContextCompat.getColor(activity, if (isChecked) R.color.text_color else R.color.text_color_30))
            tvDropDownValue.text = builder
            // Builds the child fields for the starting state, so a stored "true" shows the checked
            // branch without a click.
            if (isChecked) {
                setCheckBoxChildAdapter("true")
            } else {
                setCheckBoxChildAdapter("false")
            }

            rlDropDownParent.setOnClickListener {
                if (!this.customField.isReadOnly) {
                    // The tag, not the image, holds the checked state, because the clicks below
                    // swap the image and never read the drawable back.
                    if (vDownArrow.tag == R.drawable.custom_field_check_icon) {
                        vDownArrow.tag = R.drawable.custom_field_uncheck_icon
                        vDownArrow.setImageResource(R.drawable.custom_field_uncheck_icon)
                        tvDropDownValue.setTextColor(ContextCompat.getColor(activity, R.color.text_color_30))
                        this.customField.data = ""
                        this.customField.fleet_data = ""
                        setCheckBoxChildAdapter("false")
                        Log.e("onClick: ", this.customField.data + "")
                    } else {
                        vDownArrow.tag = R.drawable.custom_field_check_icon
                        vDownArrow.setImageResource(R.drawable.custom_field_check_icon)
                        tvDropDownValue.setTextColor(ContextCompat.getColor(activity, R.color.text_color))
                        this.customField.data = "true"
                        this.customField.fleet_data = "true"
                        setCheckBoxChildAdapter("true")
                        Log.e("onClick: ", this.customField.data + "")
                    }
                }
            }

        }
        // Runs for both forms. The lock icon replaces the arrow or checkbox image, and the
        // disabled spinner stops selection.
        if (customField.isReadOnly) {
            tvDropDownValue.isFocusableInTouchMode = false
            tvDropDownValue.setOnClickListener(null)
            spnCustomFieldValues.isEnabled = false
            vDownArrow.setImageResource(R.drawable.ic_icon_lock_field)
        }
        return view
    }

    override fun getItemView(): View {
        return view
    }

    /**
     * Swaps the backing field without redrawing. Later clicks and selections then read and write
     * the new object.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    /**
     * Position p maps to dropdown[p-1], so picking position 2 stores dropdown[1]'s value in
     * fleet_data and updatedValue and rebuilds the child fields for it.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        if (position != 0) {
            customField.setNeedsUpdate(false)
            tvDropDownValue.text = customField.dropdown[position - 1].value!!.trim { it <= ' ' }
            customField.fleet_data=customField.dropdown[position - 1].value
            customField.updatedValue=customField.dropdown[position-1].value
            setDropDownChildAdapter(customField.dropdown[position - 1].value!!)
        } else {
            // lastPosition changes only here, when the placeholder is picked. Choosing a real
            // entry leaves it as it was.
            lastPosition = position
            customField.fleet_data = ""
            customField.updatedValue=""
            tvDropDownValue.text = (Restring.getString(activity,R.string.select_text))
            // Picking the placeholder drops all nested fields and flags the field as needing an
            // update again.
            llConditionalFields.removeAllViews()
            customField.setNeedsUpdate(true)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}


    override fun getStatus(): Constants.ActionEvent? = null
    /**
     * Returns this listener object, not the inflated View. getItemView returns the View.
     */
    override fun getView(): Any {
        return this
    }

    /**
     * Compares input to each child's value ignoring case, and the last match wins. With no match
     * the nested area is cleared. Returns true whenever the field has child items, matched or not;
     * render and onItemSelected ignore the result.
     */
    private fun setDropDownChildAdapter(input: String): Boolean {
        if (Utils.hasData(customField.childItemList)) {

            var matchingConditionChild: ChildItem? = null
            for (childItem in customField.childItemList) {
                if (childItem.value.equals(input, ignoreCase = true)) {
                    matchingConditionChild = childItem
                }
            }
            if (matchingConditionChild != null) {
                val mCustomFields = matchingConditionChild.getItems()
                val customFieldLabel = customField.label
                setView(mCustomFields, customFieldLabel)
            } else llConditionalFields.removeAllViews()
            return true
        }
        return false
    }

    private fun setCheckBoxChildAdapter(isChecked: String) {
        // Without child items the nested area is left as it is, so views from an earlier state
        // stay.
        if (Utils.hasData(customField.childItemList)) {
            // The checkbox form reads only the first two child items: the first when its value
            // matches the checked state, otherwise the second. A list with a single entry whose
            // value does not match shows no child fields.
            if (customField.childItemList[0].value.equals(isChecked, ignoreCase = true)) {
                val mCustomFields = customField.childItemList[0].getItems()
                val customFieldLabel = customField.label
                setView(mCustomFields, customFieldLabel)
            } else if (customField.childItemList.size > 1) {
                val mCustomFields = customField.childItemList[1].getItems()
                val customFieldLabel = customField.label
                setView(mCustomFields, customFieldLabel)
            } else llConditionalFields.removeAllViews()
        }

    }


    /**
     * Clears the nested area, then renders only the children marked isShow. Each child takes
     * isReadableFromProfile from this field before it is rendered.
     */
    private fun setView(customFields: ArrayList<CustomField>, customFieldLabel: String?) {
        llConditionalFields.removeAllViews()
        for (customField in customFields) {
            if (customField.isShow) {
                customField.isReadableFromProfile = this.customField.isReadableFromProfile
                var customFieldItemView: View? = null
                val dataType = customField.data_type
                when (dataType) {
                    // A child with no type, or a type not listed, gets setRequired("0") and adds
                    // no view. "Table" adds no view and keeps its required state.
                    null -> {
                        customField.setRequired("0")
                    }
                    "Signature" ->
                        customFieldItemView = SignupFieldSignature(activity).render(customField)
                    "Checklist" ->
                        customFieldItemView = SignupTemplateChecklist(activity).render(customField)
                    "Text", "Barcode", "Telephone", "Email", "Number", "URL", "Date", "Date-Today", "Date-Future", "Date-Past", "Date-Time", "Datetime-Future", "Datetime-Past" ->
                        customFieldItemView = SignupTemplateTextView(activity).render(customField)
                    "Checkbox" ->
                        customFieldItemView = SignupTemplateCheckbox(activity).render(customField)
                    "Conditional-Checkbox", "Conditional-Dropdown" ->
                        customFieldItemView =
                                SignupTemplateConditionalView(activity).render(customField)
                    "Table" -> {
                    }
                    "Image" ->
                        customFieldItemView =
                                SignupTemplateImageView(activity).render(customField)
                    "Dropdown" ->
                        customFieldItemView =
                                SignupTemplateDropDown(activity).render(customField)
                    "Document", "DocumentWithExpiry" ->
                        customFieldItemView =
                                SignupTemplateDocumentView(activity).render(customField)
                    else -> customField.setRequired("0")
                }
                // Only types that produced a view add a child, in list order.
                customFieldItemView?.let { llConditionalFields.addView(it) }
            }
        }
    }
}
