/*
 * Shows payout transaction history in a RecyclerView that loads more pages on demand. Real
 * transactions and a trailing loading row share one list, told apart by each item's itemType.
 * showLoading adds a placeholder item and asks the OnLoadMoreListener for the next page. The
 * caller then uses removeLoading to drop the placeholder, updateHistory to supply the list, and
 * setMore to allow the next load. isMoreLoading stops a second page request while one is pending.
 */
package com.obvalin.adapter

import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.payoutModel.TransactionHistoryItem
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils

class PayoutHistoryAdapter(onLoadMoreListener: OnLoadMoreListener, activity: FragmentActivity?, transferList: ArrayList<TransactionHistoryItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The placeholder row is added to and removed from this same list, so it is shared with
     * whoever supplied it.
     */
    private var transferList: ArrayList<TransactionHistoryItem>
    private lateinit var activity: FragmentActivity
    private val DATA = 0
    private val ACCEPTED = 2
    private val SUCCESS = 1
    private val PROGRESS = 1
    private var onLoadMoreListener: OnLoadMoreListener
    /**
     * Starts true so the first showLoading triggers a load. showLoading clears it, and only
     * setMore sets it again.
     */
    private var isMoreLoading = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType comes from the item's itemType via getItemViewType. DATA (0) gives a
        // transaction row, and any other value gives a progress row.
        if (viewType == DATA) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_stripe, parent, false)
            return PayoutViewHolder(view)
        }
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_progress_stripe, parent, false)
        return ProgressViewHolder(view)
    }

    /**
     * Replaces the list reference and redraws every row, without item-level change notices.
     */
    fun updateHistory(transferList : ArrayList<TransactionHistoryItem>) {
        this.transferList = transferList
        notifyDataSetChanged()
    }
    fun showLoading() {
        if (isMoreLoading) {
            isMoreLoading = false
            // The insert and the load request are posted to the current thread's looper, so they
            // run after the present call returns rather than inside it.
            Handler().post {
                transferList.add(TransactionHistoryItem())
                // Marking the empty item as PROGRESS makes getItemViewType report it as a loading
                // row.
                transferList[transferList.size - 1].itemType = PROGRESS
                notifyItemInserted(transferList.size - 1)
                // The listener is called only after the placeholder is already in the list.
                onLoadMoreListener.onLoadMore()
            }
        }
    }

    fun removeLoading() {
        // Only a trailing placeholder is removed, so an empty list or a repeated call changes
        // nothing.
        if (transferList.size > 0) {
            if (transferList[transferList.size - 1].itemType == PROGRESS) {
                transferList.removeAt(transferList.size - 1)
                // After removeAt, the size equals the removed index. With 6 items, index 5 is
                // removed, the size becomes 5, and position 5 is reported.
                notifyItemRemoved(transferList.size)
            }
        }
    }

    override fun onBindViewHolder( holder: RecyclerView.ViewHolder, position: Int) {
        // Progress rows have nothing to bind.
        if (holder is PayoutViewHolder) {
            // The reason is hidden first because a recycled holder may still be visible from an
            // earlier failed row.
            holder.tvReason.visibility = View.GONE
            val item = transferList[position]
            holder.tvJobId.text = "#" + item.jobId
            holder.tvAmount.setText(StringBuilder().append(Restring.getString(activity, R.string.amount)).append(" : ").append(Utils.convertToTwoDecimal(item.amount.toString())).toString())
            // The creation time is shifted into the configured timezone, then formatted with the
            // app's date-time format and locale.
            holder.tvTimeAndType.text = DateUtils.getInstance().getFormattedDate(DateUtils.getInstance().convertTimeIntoTimezone(item.creationDatetime, Dependencies.getTimeZoneInMinutes(), activity), Dependencies.getDateAndTimeFormat(activity), Dependencies.getLocale(activity))
            // Status 1 means successful and 2 means pending. Any other value is treated as failed.
            if (item.status == SUCCESS) { //success
                holder.tvJobStatus.text = Restring.getString(activity, R.string.successful_text)
                holder.tvJobStatus.setBackgroundResource(R.color.snackbar_bg_color_success)
            } else if(item.status == ACCEPTED) { //pending
                holder.tvJobStatus.text = Restring.getString(activity, R.string.payout_pending)
                holder.tvJobStatus.setBackgroundResource(R.color.app_button_normal_color)
            } else {   //failed
                // A failure reason line appears only when statusMessage is not empty.
                if (!Utils.isEmpty(item.statusMessage)){
                    holder.tvReason.visibility = View.VISIBLE
                    holder.tvReason.text = StringBuilder().append(activity.getString(R.string.reason)).append(": ").append(item.statusMessage).toString()
                }
                holder.tvJobStatus.text = Restring.getString(activity, R.string.failed_text)
                holder.tvJobStatus.setBackgroundResource(R.color.snackbar_bg_color_error)
            }
        }
    }

    fun getColoredString(mString: String, colorId: Int): Spannable {
        val spannable: Spannable = SpannableString(mString)
        spannable.setSpan(ForegroundColorSpan(colorId), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    override fun getItemCount(): Int {
        return transferList.size
    }

    override fun getItemViewType(position: Int): Int {
        return transferList[position].itemType
    }

    /**
     * Lets the next showLoading request another page once the current one has been handled.
     */
    fun setMore() {
        isMoreLoading = true
    }

    class PayoutViewHolder(row: View) : RecyclerView.ViewHolder(row) {
        val tvJobId: TextView = row.findViewById(R.id.tvJobId)
        val tvTimeAndType: TextView = row.findViewById(com.truckfix.driver.R.id.tvTimeAndType)
        val tvAmount: TextView = row.findViewById(R.id.tvAmount)
        val tvJobStatus: TextView = row.findViewById(R.id.tvJobStatus)
        val tvReason: TextView = row.findViewById(R.id.tvReason)
    }

    class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view)
    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    /**
     * activity is assigned only when non-null.
     */
    init {
        this.onLoadMoreListener = onLoadMoreListener
        if (activity != null) {
            this.activity = activity
        }
        this.transferList = transferList
    }
}
