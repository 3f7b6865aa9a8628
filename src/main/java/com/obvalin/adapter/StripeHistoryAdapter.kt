/*
 * Shows transfer history as a list with paginated loading: rows whose itemType equals DATA use the
 * transfer layout, and any other itemType gets a progress row. showLoading appends a placeholder
 * Transfer marked PROGRESS and asks the listener for more data. The caller is then expected to
 * call removeLoading to drop the placeholder, updateHistory to swap in the list, and setMore to
 * allow the next load. isMoreLoading allows only one load request until setMore re-arms it.
 */
package com.obvalin.adapter

import android.app.Activity
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.kycdetails.Transfer
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils
import java.util.ArrayList

/**
 * Creates the stripe history adapter
 */
class StripeHistoryAdapter(private var onLoadMoreListener: OnLoadMoreListener, private val activity: Activity, private var transferList: ArrayList<Transfer>)
  : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  /**
   * Marks the placeholder row; any itemType other than DATA is inflated as a progress row.
   */
  private val PROGRESS = 1
  /**
   * Compared against each row's itemType in onCreateViewHolder, so transfers must carry 0 to get
   * the data layout.
   */
  private var DATA = 0
  /**
   * Starts true so the first showLoading call goes through; showLoading clears it and only setMore
   * sets it again.
   */
  private var isMoreLoading = true

  interface OnLoadMoreListener {
    fun onLoadMore();
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return if (viewType == DATA) {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.item_stripe, parent, false)
      StripeViewHolder(view)
    } else {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.item_progress_stripe, parent, false)
      ProgressViewHolder(view)
    }
  }

  /**
   * Replaces the list reference, so later showLoading and removeLoading calls change the caller's
   * list object.
   */
  fun updateHistory(transferList: ArrayList<Transfer>) {
    this.transferList = transferList
    notifyDataSetChanged()
  }

  fun showLoading() {
    if (isMoreLoading) {
      isMoreLoading = false
      // The no-argument Handler posts to the calling thread's looper, so the placeholder insert
      // and onLoadMore run on a later pass rather than inside this call.
      Handler().post {
        transferList.add(Transfer())
        transferList[transferList.size - 1].itemType = PROGRESS
        notifyItemInserted(transferList.size - 1)
        onLoadMoreListener.onLoadMore()
      }
    }
  }

  fun removeLoading() {
    // No-op on an empty list or when the last row is not a placeholder, so extra calls do no harm.
    if (transferList.size > 0 && transferList[transferList.size - 1].itemType == PROGRESS) {
      transferList.removeAt(transferList.size - 1)
      // After removal, size equals the removed index; with 5 rows, index 4 is removed and size
      // becomes 4, the position reported.
      notifyItemRemoved(transferList.size)
    }
  }

  override fun getItemViewType(position: Int): Int {
    return transferList[position].itemType
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // Progress rows have nothing to bind.
    if (holder is StripeViewHolder) {
      val payment = transferList[position]
      holder.tvJobId.text = "#" + payment.jobId
      holder.tvAmount.text = Restring.getString(activity, R.string.amount) + " : " + Utils.convertToTwoDecimal(payment.amount.toString()) + " " + payment.currency
      // The creation time is shifted by the configured timezone offset, then formatted with the
      // configured pattern and locale.
      holder.tvTimeAndType.text = DateUtils.getInstance().getFormattedDate(DateUtils.getInstance().convertTimeIntoTimezone(payment.creationDatetime, Dependencies.getTimeZoneInMinutes(), activity),
          Dependencies.getDateAndTimeFormat(activity), Dependencies.getLocale(activity))
      if (payment.isTransfered) {
        holder.tvJobStatus.text = Restring.getString(activity, R.string.successful_text)
        holder.tvJobStatus.setBackgroundResource(R.color.snackbar_bg_color_success)
      } else {
        holder.tvJobStatus.text = Restring.getString(activity, R.string.failed_text)
        holder.tvJobStatus.setBackgroundResource(R.color.snackbar_bg_color_error)
      }
      // The reason is hidden again on success because holders are recycled and may still show a
      // failed row's reason.
      if (payment.isTransfered) {
        holder.tvReason.visibility = View.GONE
      } else {
        holder.tvReason.visibility = View.VISIBLE
        holder.tvReason.text = Restring.getString(activity, R.string.reason) + ": " + payment.stripeResponse
      }
    }
  }

  /**
   * Spans the whole string; ForegroundColorSpan takes a packed color value.
   */
  fun getColoredString(mString: String, colorId: Int): Spannable {
    val spannable: Spannable = SpannableString(mString)
    spannable.setSpan(ForegroundColorSpan(colorId), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return spannable
  }

  override fun getItemCount(): Int = transferList.size

  class StripeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvJobId: TextView = itemView.findViewById(R.id.tvJobId)
    val tvTimeAndType: TextView = itemView.findViewById(com.truckfix.driver.R.id.tvTimeAndType)
    val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
    val tvJobStatus: TextView = itemView.findViewById(R.id.tvJobStatus)
    val tvReason: TextView = itemView.findViewById(R.id.tvReason)
  }

  class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

  /**
   * Re-arms showLoading once the previous page has been handled.
   */
  fun setMore() {
    isMoreLoading = true
  }

}
