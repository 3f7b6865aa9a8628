/*
 * Renders a day timeline in quarter-hour steps: 96 rows inflated from hour_view_item_edit. Binding
 * turns each row position into a start time through interpretTime and formats it with the
 * DateUtils singleton. No data list is held, so the rows depend only on their position.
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

import java.text.SimpleDateFormat
import java.util.Locale

class HourViewAdapterForEdit(private val activity: Activity) : RecyclerView.Adapter<HourViewAdapterForEdit.ViewHolder>() {

    private val sdf = SimpleDateFormat("hh:mm\na", Locale.ENGLISH)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.hour_view_item_edit, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val timeString: String = interpretTime(position)
        viewHolder.tvTime.text = timeString
    }

    // Each row is a 15-minute slot
    private fun interpretTime(indexPath: Int): String {
        // Despite its name, perHour holds the slot length in minutes, and the split into hours and
        // minutes divides by 60. For example, row 37 gives 555 minutes, which is hours 9 and
        // minutes 15.
        val perHour = 15
        val totalMinutes = indexPath * perHour
        val minutes = totalMinutes % 60
        val hours = totalMinutes / 60
        return DateUtils.getInstance().getTimeIn12Hours(hours, minutes)
    }

    /**
     * The count is 96 because 24 hours times 4 slots is 96. The last row, 95, gives 1425 minutes,
     * which is hours 23 and minutes 45.
     */
    override fun getItemCount(): Int {
        return 96
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val tvTime: TextView = itemView.findViewById(R.id.tvTime)

    }
}
