/*
 * Lets an agent page through incentive history one seven-day window at a time. It shows the
 * window's date range, a list of daily report rows and their summed incentive. onCreateView sets
 * the first window to end now and start six days earlier. The previous and next buttons shift both
 * bounds by seven days and ask the hosting AgentIncentivesActivity for the report of the new
 * range. refreshData is then used to hand the returned data to the adapter made in onViewCreated.
 * The window bounds live in the companion object, so every instance of this fragment shares them.
 */
package com.obvalin.fragment.incentive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.activities.AgentIncentivesActivity
import com.obvalin.adapter.IncentiveHistoryAdapter
import com.obvalin.dialog.lifecycleActivity
import com.obvalin.model.incentive.IncentiveData
import com.obvalin.model.incentive.WeeklyReport
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class IncentiveHistoryFragment : Fragment(), View.OnClickListener {
    /**
     * The window's end date minus 6 days gives its start, so each window spans 7 calendar days
     * counting both ends.
     */
    private val numberOfDays : Int = 6
    private lateinit var tvNextWeek: ImageView
    private lateinit var tvPreWeek: ImageView
    private lateinit var tvCurrentWeek: TextView
    private lateinit var tvTotalIncentives: TextView
    private lateinit var tvNoHistoryFound: TextView
    private lateinit var rvWeekReport: RecyclerView
    /**
     * This calendar is a working cursor: each date calculation overwrites its time and then steps
     * it by days.
     */
    var now: Calendar = Calendar.getInstance()
    private var incentiveHistoryAdapter: IncentiveHistoryAdapter? = null
    private var loading = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.fragment_incentive_history, container, false)
        tvPreWeek = v.findViewById(R.id.tvPreWeek)
        tvNextWeek = v.findViewById(R.id.tvNextWeek)
        tvCurrentWeek = v.findViewById(R.id.tvCurrentWeek)
        tvTotalIncentives = v.findViewById(R.id.tvTotalIncentives)
        tvNoHistoryFound = v.findViewById(R.id.tvNoHistoryFound)
        rvWeekReport = v.findViewById(R.id.rvWeekReport)
        val mLayoutManager = LinearLayoutManager(lifecycleActivity)
        rvWeekReport.addItemDecoration(
            DividerItemDecoration(
                lifecycleActivity,
                DividerItemDecoration.VERTICAL
            )
        )
        rvWeekReport.layoutManager = mLayoutManager
        Utils.setOnClickListener(this, tvPreWeek, tvNextWeek)
        // For example, opened on the 14th, the window becomes the 8th to the 14th. Both bounds
        // keep the current time of day, which carries into later windows.
        now = Calendar.getInstance()
        endDate = now.time
        now.add(Calendar.DATE, -numberOfDays)
        startDate = now.time
        tvCurrentWeek.text = parseDate(startDate) + " - " + parseDate(endDate)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        incentiveHistoryAdapter = IncentiveHistoryAdapter(requireActivity(), ArrayList<WeeklyReport>())
        rvWeekReport.adapter = incentiveHistoryAdapter
    }

    /**
     * Both bounds are formatted as "yyyy-MM-dd HH:mm:ss" strings and passed to the activity. If
     * the host is any other activity, nothing is requested. In this class it is called only from
     * the button clicks.
     */
    private fun getIncentiveReport() {
        if (lifecycleActivity is AgentIncentivesActivity) {
            val fromDate: String = DateUtils.getInstance().getFormattedDate(
                startDate!!,
                "yyyy-MM-dd HH:mm:ss"
            )
            val toDate: String =
                DateUtils.getInstance().getFormattedDate(
                    endDate!!,
                    "yyyy-MM-dd HH:mm:ss"
                )
            (lifecycleActivity as AgentIncentivesActivity)
                .getIncentiveReport(fromDate, toDate)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {

            // From a window of the 8th to the 14th, the end moves to the 7th, one day before the
            // old start. The start moves six days earlier, to the 1st.
            R.id.tvPreWeek -> {
                loading = true
                now.time = startDate!!
                now.add(Calendar.DATE, -1)
                endDate = now.time
                now.add(Calendar.DATE, -numberOfDays)
                startDate = now.time
                tvCurrentWeek.text = parseDate(startDate) + " - " + parseDate(endDate)
                getIncentiveReport()
            }

            // From a window of the 8th to the 14th, the start moves to the 15th and the end to the
            // 21st. The end is not capped at today.
            R.id.tvNextWeek -> {
                loading = true
                now.time = endDate!!
                now.add(Calendar.DATE, 1)
                startDate = now.time
                now.add(Calendar.DATE, numberOfDays)
                endDate = now.time
                tvCurrentWeek.text = parseDate(startDate) + " - " + parseDate(endDate)
                getIncentiveReport()
            }
        }
    }

    /**
     * Sums incentives across all report rows for the total label. It needs onViewCreated to have
     * created the adapter, because of the !! dereference.
     */
    fun refreshData(incentiveData: IncentiveData) {
        var totalIncentives = 0
        if (incentiveData.weeklyReport != null && incentiveData.weeklyReport.size > 0) {
            tvNoHistoryFound.visibility = View.GONE
            incentiveData.weeklyReport.forEach {
                totalIncentives+=it.incentives
            }
            incentiveHistoryAdapter!!.refreshAdapterDataSet(
                incentiveData.weeklyReport,
                incentiveData.currency
            )
        } else {
            // With a null or empty report, the adapter gets an empty list, so rows from the
            // previous window are cleared. The total then shows the currency followed by 0.
            incentiveHistoryAdapter!!.refreshAdapterDataSet(ArrayList(), incentiveData.currency)
            tvNoHistoryFound.visibility = View.VISIBLE
        }
        tvTotalIncentives.text = incentiveData.currency + totalIncentives
    }

    companion object {
        /**
         * As companion fields these bounds are shared by every instance and survive view
         * recreation. Each onCreateView resets them to the window ending now.
         */
        private var startDate: Date? = null
        private var endDate: Date? = null
        /**
         * Formats a date as a two-digit day and an English short month name, such as "08 Mar". A
         * null date throws.
         */
        private fun parseDate(date: Date?): String {
            val dateFormat = SimpleDateFormat(
                "dd MMM",
                Locale.ENGLISH
            )
            return dateFormat.format(Date(date!!.time))
        }
    }
}
