/*
 * Renders a fixed list of 24 rows, one for each hour of the day, and each row shows that hour's
 * start time in 12-hour form. The adapter holds no data list. RecyclerView inflates hour_view_item
 * for each row, and binding turns the row position into an hour through interpretTime, which
 * formats it with the DateUtils singleton.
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
import com.obvalin.utility.DateUtils

class HourViewAdapter (private val activity: Activity) : RecyclerView.Adapter<HourViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.hour_view_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val timeString: String = interpretTime(position)
        viewHolder.tvTime.text = timeString

    }

    /**
     * Because perHour is 60, totalMinutes is always a multiple of 60. So minutes is always 0 and
     * hours equals indexPath; for example, row 13 gives hours 13 and minutes 0.
     */
    private fun interpretTime(indexPath: Int): String {
        val perHour = 60
        val totalMinutes = indexPath * perHour
        val minutes = totalMinutes % perHour
        val hours = totalMinutes / perHour
        return DateUtils.getInstance().getTimeIn12Hours(hours, minutes)
    }

    /**
     * The count is fixed at 24, so positions run from 0 to 23 and map to hours 0 through 23.
     */
    override fun getItemCount(): Int {
        return 24
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTime: TextView = itemView.findViewById(R.id.tvTime)
    }
}
