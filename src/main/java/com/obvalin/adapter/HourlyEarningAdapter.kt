/*
 * Lists earning entries from a caller-supplied HourlyEarningData list, one row per entry. Each row
 * shows the entry's date reformatted to "dd MMM", its on-duty time and its earning amount. The
 * adapter reads the list by reference and the item count follows its size, so changes the caller
 * makes appear only after the adapter is notified.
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
import com.obvalin.model.earnings.HourlyEarningData
import com.obvalin.utility.DateUtils

class HourlyEarningAdapter(private val context: Activity, private val hourlyEarningData: ArrayList<HourlyEarningData>) : RecyclerView.Adapter<HourlyEarningAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.layout_hourly_earning, parent, false)
        return ViewHolder(v)
    }

    /**
     * The date is formatted through DateUtils with the Activity as context. The on-duty text comes
     * from the model's getOnDutyTime, not from parseMinutes.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val hourlyEarning = hourlyEarningData[position]
        viewHolder.dateTV.text = DateUtils.getInstance().parseDateAs(hourlyEarning.date, "dd MMM", context)
        viewHolder.hoursTV.text = hourlyEarning.getOnDutyTime()
        viewHolder.earningTV.text = hourlyEarning.earning.toString()

    }

    override fun getItemCount(): Int {
        return hourlyEarningData.size
    }

    /**
     * The input goes through Double so that fractional text such as "90.0" parses; it is then
     * truncated to whole minutes. For example, 90 gives "1 hr 30 min". Values under 60 return the
     * original string unchanged, so "45.5" becomes "45.5 min". Text that is not numeric throws
     * NumberFormatException.
     */
    private fun parseMinutes(onDutyTimeInMin: String): String {
        val totalMin = onDutyTimeInMin.toDouble().toInt()
        return if (totalMin >= 60) {
            val hours = totalMin / 60
            val minutes = totalMin % 60
            "$hours hr $minutes min"
        } else {
            "$onDutyTimeInMin min"
        }
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateTV: TextView = itemView.findViewById(R.id.dateTV)
        val hoursTV: TextView = itemView.findViewById(R.id.hoursTV)
        val earningTV: TextView = itemView.findViewById(R.id.earningTV)

    }
}
