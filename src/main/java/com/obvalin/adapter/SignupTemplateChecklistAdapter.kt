/*
 * Shows a custom field's checklist as checkboxes and, on each tap, writes the tapped state into
 * the item and serializes the whole list as JSON into customField.fleet_data. The items are
 * changed in place, so both the caller's list and the field reflect each change.
 */
package com.obvalin.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldCheckListItem
import com.obvalin.utility.Log

class SignupTemplateChecklistAdapter(
        activity: Activity?,
        private val checkListItems: ArrayList<CustomFieldCheckListItem>,
        private val customField: CustomField
) : RecyclerView.Adapter<SignupTemplateChecklistAdapter.ViewHolder>() {

    private val activity: VerificationActivity?

    init {
        // The cast throws if a non-null activity of another class is passed; null stays null.
        this.activity = activity as VerificationActivity?
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.layout_checklist_item, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        val checkListItem = checkListItems[position]
        // Trimming with it <= ' ' strips leading and trailing spaces and control characters; a
        // null value leaves the text null.
        viewHolder.cbCheckListItem.text = checkListItem.value?.trim { it <= ' ' }
        viewHolder.cbCheckListItem.isChecked = checkListItem.check
        if (customField.isReadOnly) {
            viewHolder.cbCheckListItem.isEnabled = false
        }
        Log.i("getCheck", "==$position ${checkListItem.check}")
        viewHolder.cbCheckListItem.setOnClickListener {
            Log.i("onClick", "==" + viewHolder.cbCheckListItem.isChecked)
            // The checkbox has already toggled when the click listener runs, so its new state is
            // stored as the string "true" or "false".
            checkListItem.setCheck("" + viewHolder.cbCheckListItem.isChecked)
            performSaveAction()
        }
    }

    private fun performSaveAction() {
        val json = Gson().toJson(checkListItems, object : TypeToken<ArrayList<CustomFieldCheckListItem>>() {}.type)
        customField.fleet_data = json
    }

    override fun getItemCount(): Int {
        return checkListItems.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cbCheckListItem: AppCompatCheckBox = itemView.findViewById(R.id.cbCheckListItem)
    }
}
