/*
 * Shows a nullable list of formula fields as label and value rows, using display_name and sum. A
 * null list produces zero rows.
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
import com.obvalin.model.FormulaField

class JobEarningReportAdapter(private val activity: Activity, private val formulaFieldList: ArrayList<FormulaField>?) : RecyclerView.Adapter<JobEarningReportAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.layout_job_earning_report_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The !! depends on getItemCount returning 0 for a null list, so binding only happens when
        // the list exists.
        val field = formulaFieldList!![position]
        viewHolder.tvLabel.text = field.display_name
        viewHolder.tvValue.text = field.sum
    }

    override fun getItemCount(): Int {
        // A null list counts as 0 rows.
        return formulaFieldList?.size ?: 0
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvLabel: TextView
        val tvValue: TextView

        init {
            tvLabel = itemView.findViewById(R.id.tvLabel)
            tvValue = itemView.findViewById(R.id.tvValue)
        }
    }
}
