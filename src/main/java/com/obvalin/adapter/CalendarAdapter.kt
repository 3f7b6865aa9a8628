/*
 * getView fills one grid cell per DateInfo from the list it was built with, reusing recycled
 * views. It asks the host activity, through CalenderListener, whether a day is selected and tells
 * it which day was tapped, then redraws the whole grid.
 */
package com.obvalin.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obvalin.R
import com.obvalin.listener.CalenderListener
import com.obvalin.model.DateInfo
import java.util.Locale

/**
 * The cells of the month grid: days of the shown month can be tapped, the neighbouring months'
 * filler days are greyed out. The host says which day is selected and hears the tapped day as
 * "yyyy-MM-dd 00:00:00".
 */
class CalendarAdapter(private val activity: Activity, private val dateInfoList: List<DateInfo>) : BaseAdapter() {

    /**
     * The activity must implement CalenderListener; otherwise this cast throws when the adapter is
     * built.
     */
    private val listener = activity as CalenderListener

    override fun getCount(): Int = dateInfoList.size

    override fun getItem(position: Int): Any = dateInfoList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.item_calendar_date, parent, false)
        val tvDate = view.findViewById<TextView>(R.id.tvCalendarDate)
        val info = dateInfoList[position]
        val item = info.dateItem
        tvDate.text = item.day.toString()
        // Filler days are never shown as selected, even if the host reports their date.
        val selected = !info.isExtra && listener.isDateSelected(item)
        // 0 is a transparent colour, which clears any highlight left on a recycled view.
        tvDate.setBackgroundColor(if (selected) ContextCompat.getColor(activity, R.color.accent) else 0)
        tvDate.setTextColor(ContextCompat.getColor(activity, when {
            info.isExtra -> R.color.separator
            selected -> R.color.white
            else -> R.color.text_color
        }))
        if (info.isExtra) {
            // A recycled view may still carry a real day's listener, so it is cleared here.
            view.setOnClickListener(null)
            view.isClickable = false
        } else {
            view.setOnClickListener {
                // The month is stored zero-based and written one-based, zero-padded: month 0, day
                // 5 gives month 01 and day 05.
                listener.onDateSelected(String.format(Locale.ENGLISH, "%04d-%02d-%02d 00:00:00",
                        item.year, item.month + 1, item.day))
                // Called after the host has handled the tap, so the highlight moves to the day the
                // host now reports as selected.
                notifyDataSetChanged()
            }
        }
        return view
    }
}
