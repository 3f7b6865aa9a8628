/*
 * Shows incentive history one seven-day window at a time, with buttons that step the window a week
 * back or forward. The window bounds live in companion fields that every instance shares;
 * onCreateView resets them to the last seven days ending now, and each click moves them with the
 * now calendar as a cursor. After each move, getIncentiveReport passes the bounds to the host
 * activity. refreshData fills the list and the whole-number total, or shows the empty-history
 * text.
 */
package com.obvalin.fragment.tagbasedincentives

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
import com.obvalin.activities.AgentTagBasedIncentivesActivity
import com.obvalin.adapter.TagIncentiveHistoryAdapter
import com.obvalin.dialog.lifecycleActivity
import com.obvalin.model.incentive.TagIncentive
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class HistoryTagIncentivesFragment : Fragment(), View.OnClickListener {

    companion object {

        /**
         * Being in the companion, these bounds outlive any single fragment instance, and each
         * onCreateView overwrites them.
         */
        private var startDate: Date? = null
        private var endDate: Date? = null

        /**
         * Formats as two-digit day and short English month name, used only for the visible range
         * label.
         */
        private fun parseDate(date: Date): String {
            return SimpleDateFormat("dd MMM", Locale.ENGLISH).format(Date(date.time))
        }
    }

    private var loading = false
    /**
     * Acts as a moving cursor: onCreateView and each click overwrite its time and then shift it by
     * whole days.
     */
    var now = Calendar.getInstance()
    /**
     * Subtracting 6 days from the end gives a 7-day window counting both ends, e.g. an end on the
     * 14th gives a start on the 8th.
     */
    private val numberOfDays = 6

    private var incentiveHistoryAdapter: TagIncentiveHistoryAdapter? = null

    private lateinit var tvTotalIncentives: TextView
    private lateinit var tvNoHistoryFound: TextView
    private lateinit var tvCurrentWeek: TextView
    private lateinit var rvWeekReport: RecyclerView
    private lateinit var tvPreWeek: ImageView
    private lateinit var tvNextWeek: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_history_tag_incentives, container, false)
        tvPreWeek = view.findViewById(R.id.tvPreWeek)
        tvNextWeek = view.findViewById(R.id.tvNextWeek)
        tvCurrentWeek = view.findViewById(R.id.tvCurrentWeek)
        tvTotalIncentives = view.findViewById(R.id.tvTotalIncentives)
        tvNoHistoryFound = view.findViewById(R.id.tvNoHistoryFound)
        rvWeekReport = view.findViewById(R.id.rvWeekReport)
        val layoutManager = LinearLayoutManager(lifecycleActivity)
        rvWeekReport.addItemDecoration(DividerItemDecoration(lifecycleActivity, DividerItemDecoration.VERTICAL))
        rvWeekReport.layoutManager = layoutManager
        Utils.setOnClickListener(this, tvPreWeek, tvNextWeek)
        // Calendar.time returns a new Date, so endDate keeps the current moment after the cursor
        // is moved back; both bounds keep this time of day.
        now = Calendar.getInstance()
        endDate = now.time
        now.add(Calendar.DATE, -numberOfDays)
        startDate = now.time
        tvCurrentWeek.text = "${parseDate(startDate!!)} - ${parseDate(endDate!!)}"
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        incentiveHistoryAdapter = TagIncentiveHistoryAdapter(ArrayList())
        rvWeekReport.adapter = incentiveHistoryAdapter
    }

    /**
     * Formats both bounds with date and time of day and hands them to the host only when it is
     * AgentTagBasedIncentivesActivity; under any other host nothing is requested.
     */
    private fun getIncentiveReport() {
        if (lifecycleActivity is AgentTagBasedIncentivesActivity) {
            (lifecycleActivity as AgentTagBasedIncentivesActivity).getIncentiveReport(DateUtils.getInstance().getFormattedDate(startDate!!, "yyyy-MM-dd HH:mm:ss"), DateUtils.getInstance().getFormattedDate(endDate!!, "yyyy-MM-dd HH:mm:ss"), false)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvPreWeek -> {
                loading = true
                // Steps back from the current start: one day earlier becomes the new end, six more
                // the new start, so windows 8th–14th become 1st–7th with no gap or overlap.
                startDate?.let { now.time = it }
                now.add(Calendar.DATE, -1)
                endDate = now.time
                now.add(Calendar.DATE, -numberOfDays)
                startDate = now.time
                tvCurrentWeek.text = "${parseDate(startDate!!)} - ${parseDate(endDate!!)}"
                getIncentiveReport()
            }
            R.id.tvNextWeek -> {
                loading = true
                // Mirrors the backward step from the current end, so 8th–14th becomes 15th–21st.
                endDate?.let { now.time = it }
                now.add(Calendar.DATE, 1)
                startDate = now.time
                now.add(Calendar.DATE, numberOfDays)
                endDate = now.time
                tvCurrentWeek.text = "${parseDate(startDate!!)} - ${parseDate(endDate!!)}"
                getIncentiveReport()
            }
        }
    }

    /**
     * Requires onCreateView to have run, since the lateinit views are read here and throw
     * otherwise. An empty list clears the adapter, shows the no-history text and sets the total to
     * 0.
     */
    fun refreshData(incentiveHistoryList: List<TagIncentive>) {
        var totalEarning = 0.0
        if (incentiveHistoryList.isNotEmpty()) {
            tvNoHistoryFound.visibility = View.GONE
            incentiveHistoryList.forEach {
                if (it.incentives_amount != 0.0) {
                    totalEarning += it.incentives_amount
                }
            }
            // The adapter receives a fresh ArrayList copy of the caller's list.
            incentiveHistoryAdapter?.refreshData(ArrayList(incentiveHistoryList))
        } else {
            incentiveHistoryAdapter?.refreshData(ArrayList())
            tvNoHistoryFound.visibility = View.VISIBLE
        }
        // toInt truncates toward zero, so a total of 12.9 shows as 12.
        tvTotalIncentives.text = totalEarning.toInt().toString()
    }
}
