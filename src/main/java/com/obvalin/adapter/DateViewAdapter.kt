/*
 * Lists schedule dates as tappable text rows. Each row is enabled only when the host's
 * availability data reports edit mode. Tapping a row opens EditScheduleActivity for a result,
 * passing the Day at the same position. The host must be a ScheduleActivity with non-null
 * availabilityData whose days line up index for index with arrayListDates.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.activities.EditScheduleActivity
import com.obvalin.activities.ScheduleActivity
import com.obvalin.appdata.AppManager
import com.obvalin.model.availability.DateData
import com.obvalin.model.availability.Day
import com.obvalin.utility.Transition

import java.util.ArrayList

class DateViewAdapter(private val activity: Activity, private val arrayListDates: ArrayList<DateData>) : RecyclerView.Adapter<DateViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): DateViewAdapter.ViewHolder {
        // Inflates through the activity's layout inflater service, so rows pick up the activity's
        // theme.
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.date_view_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: DateViewAdapter.ViewHolder, position: Int) {
        val data = arrayListDates[position]
        holder.tvDate.text = data.getDate()
        // The cast assumes a ScheduleActivity host; it also smart-casts activity so the click
        // listener below can read availabilityData.
        holder.tvDate.isEnabled = (activity as ScheduleActivity).availabilityData!!.isEdit()
        holder.tvDate.setOnClickListener {
            AppManager.getInstance().logFirebaseEvent("sched_date_selected");
            val bundle = Bundle()
            // The Day is keyed by its class name and looked up in days by the adapter position, so
            // days must have at least as many entries as arrayListDates.
            bundle.putSerializable(Day::class.java.name, activity.availabilityData!!.days!![position])
            Transition.transitForResult(activity, EditScheduleActivity::class.java, 528, bundle)
        }

    }

    override fun getItemCount(): Int {
        return arrayListDates.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDate = itemView.findViewById<View>(com.truckfix.driver.R.id.tvDate) as TextView
    }
}
