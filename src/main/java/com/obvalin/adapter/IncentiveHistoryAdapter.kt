/*
 * Shows weekly incentive reports, one row each. A row splits the report's creation timestamp into
 * a day number and a "MMM yyyy" month, shows the completed-task count after a localized label, and
 * shows the incentive total prefixed by a currency string. The currency starts from a new
 * IncentiveData and the list is the one passed to the constructor. refreshAdapterDataSet replaces
 * both and then rebinds every row.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.model.incentive.IncentiveData
import com.obvalin.model.incentive.WeeklyReport
import com.obvalin.utility.DateUtils

class IncentiveHistoryAdapter(private val mContext: Context, weeklyReports: ArrayList<WeeklyReport>) : RecyclerView.Adapter<IncentiveHistoryAdapter.ViewHolder>() {
    /**
     * The list is assigned in the trailing init block to the same instance the caller passed, so
     * clearing and refilling it also changes the caller's list.
     */
    private val weeklyReports: ArrayList<WeeklyReport>
    /**
     * The currency starts as IncentiveData().getCurrency() and is replaced on each
     * refreshAdapterDataSet call.
     */
    private var currency: String
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.adapter_incentive_history_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        // The index is read from the holder's adapter position, not from the pos argument.
        val position = holder.adapterPosition
        val item = weeklyReports[position]
        // creationDatetime must match the ISO-style pattern with milliseconds and a literal Z. The
        // same string is parsed twice, once for the day and once for the month line.
        holder.dateTV.text = DateUtils.getInstance().parseDateAs(
                item.creationDatetime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd")
        holder.monthTV.text = DateUtils.getInstance().parseDateAs(
                item.creationDatetime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MMM yyyy")
        holder.tasksCountTV.text = Restring.getString(mContext, R.string.task_nextgoal) + " " + item.taskCompletedToday
        // The currency and the amount are joined with no space, so "$" and 120 give "$120".
        holder.totalIncentiveTV.text = currency + item.incentives
    }

    override fun getItemCount(): Int {
        return weeklyReports.size
    }

    /**
     * Copies the new reports into the existing list and swaps the currency. notifyDataSetChanged
     * then rebinds every row, so the new currency also appears on rows whose report did not
     * change.
     */
    fun refreshAdapterDataSet(weeklyReports: ArrayList<WeeklyReport>, currency: String) {
        this.weeklyReports.clear()
        this.weeklyReports.addAll(weeklyReports)
        this.currency = currency
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateTV: TextView
        val tasksCountTV: TextView
        val totalIncentiveTV: TextView
        val monthTV: TextView

        init {
            dateTV = itemView.findViewById(R.id.dateTV)
            monthTV = itemView.findViewById(R.id.monthTV)
            tasksCountTV = itemView.findViewById(R.id.tasksCountTV)
            totalIncentiveTV = itemView.findViewById(R.id.totalIncentiveTV)
        }
    }

    /**
     * Runs after the declared properties and gives both fields a value before any row is bound.
     */
    init {
        this.weeklyReports = weeklyReports
        currency = IncentiveData().getCurrency()
    }
}
