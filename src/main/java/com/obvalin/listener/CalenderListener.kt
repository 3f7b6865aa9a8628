/*
 * isDateSelected returns an answer to the calendar, while the other two methods hand data and
 * events to the host, the tapped day as a string.
 */
package com.obvalin.listener

import com.obvalin.model.DateItem
import com.obvalin.model.DateTasks

/**
 * Host of the month calendar: says which day is selected, takes the per-day task counts of the
 * month and hears about a tapped day.
 */
interface CalenderListener {
    fun isDateSelected(dateItem: DateItem): Boolean

    fun updateCalender(dateTasks: DateTasks)

    fun onDateSelected(date: String)
}
