/*
 * Handles the reply to a request for one month's per-day task data in the wallet calendar, writing
 * the entries into the activity's date cells and refreshing the calendar adapter.
 */
package com.obvalin.activities

import android.app.Activity
import android.view.View
import com.obvalin.model.DateTasks
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log

class AgentWalletFetchTasksCountResolver(
        private val activity: AgentWalletActivity,
        private val month: Int,
        private val year: Int) : ResponseResolver<CommonResponse>(activity as Activity, false, true) {

    override fun success(commonResponse: CommonResponse) {
        // Ignore results for a month that is no longer displayed
        if (activity.month != month || activity.year != year)
            return

        val tasksArray = commonResponse.toResponseModel(Array<DateTasks>::class.java) as Array<DateTasks?>
        // position advances only on cells that are not extra, so array entry k lands on the k-th
        // real day; with three leading extra cells, the fourth cell gets entry 0.
        var position = 0
        for (dateInfo in activity.dateInfoList!!) {
            if (!dateInfo.isExtra) {
                dateInfo.dateTasks = tasksArray[position]
                position++
            }
        }
        activity.pbLoadingCalendar.visibility = View.GONE
        activity.calendarAdapter!!.notifyDataSetChanged()
    }

    /**
     * On failure the spinner is hidden, the date cells keep their old task data, and
     * manageCalenderVisibility is called with true.
     */
    override fun failure(error: APIError<*>) {
        Log.e(activity.TAG, "viewTasksForMonth -> error: ${error.message}")
        activity.pbLoadingCalendar.visibility = View.GONE
        activity.manageCalenderVisibility(true)
    }
}
