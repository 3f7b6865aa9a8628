/*
 * Lists the labels of verification documents, one verification_item row per CustomField, each
 * showing what CustomField.getLabelName returns for the activity. Rows are inflated through the
 * activity's layout inflater service, and only the label text is bound.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.model.CustomField

class VerificationDocumentsAdapter(
        private val activity: Activity,
        private val customFields: ArrayList<CustomField>
) : RecyclerView.Adapter<VerificationDocumentsAdapter.ViewHolder>() {
    private val TAG: String = javaClass.simpleName

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.verification_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The label is fetched anew on every bind, passing the activity to getLabelName.
        viewHolder.tvVerificationItem.text = customFields[position].getLabelName(activity)
    }

    override fun getItemCount(): Int {
        return customFields.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvVerificationItem: TextView = itemView.findViewById(R.id.tvVerificationItem)
    }
}
