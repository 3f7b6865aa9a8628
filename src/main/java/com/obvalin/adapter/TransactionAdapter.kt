/*
 * Shows wallet transactions in a RecyclerView, one item_transaction row per Transaction.
 * onBindViewHolder turns each transaction into an order id line, a debit or credit label with its
 * amount, an optional description and remark, and a date shifted into the app's time zone. The
 * mString field is scratch text that each bind overwrites before reading, so it carries nothing
 * from one row to the next. Callers replace the whole data set through refreshAdapterDataSet.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.Transaction
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils

class TransactionAdapter(private val mContext: Context, private val transactionList: ArrayList<Transaction>) :
        RecyclerView.Adapter<TransactionAdapter.ViewHolder>() {
    private var mString: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_transaction, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        // The row index is read from the holder rather than the pos parameter, and that index is
        // used for every field of this row.
        val position = holder.adapterPosition
        val transaction = transactionList[position]
        // A null or empty referenceId falls back to the n_a string, so the order id line always
        // has text after the dash.
        mString = if (transaction.referenceId.isNullOrEmpty()) {
            Restring.getString(mContext, R.string.order_id) + " - " + mContext.getString(R.string.n_a)
        } else {
            Restring.getString(mContext, R.string.order_id) + " - " + transaction.referenceId
        }
        // Wallet type 4 hides the order id and colours the amount with text_color; every other
        // type shows the order id and uses text_color_70. Both branches set visibility and colour
        // because a recycled holder keeps whatever the previous row set.
        if (transaction.walletType == 4) {
            holder.tvOrderId.visibility = View.GONE
            holder.tvWalletValue.setTextColor(
                    ContextCompat.getColor(
                            mContext, R.color.text_color
                    )
            )
        } else {
            holder.tvOrderId.visibility = View.VISIBLE
            holder.tvWalletValue.setTextColor(
                    ContextCompat.getColor(
                            mContext, R.color.text_color_70
                    )
            )
        }
        holder.tvOrderId.text = mString
        // Description and remarks each show with their label prefix only when non-null and
        // non-empty, and are hidden otherwise, so a recycled row never shows an earlier
        // transaction's note.
        if (transaction.description != null) {
            if (transaction.description.isNotEmpty()) {
                holder.tvDescriptionValue.visibility = View.VISIBLE
                holder.tvDescriptionValue.text = mContext.getString(
                        R.string.description
                ) + ": " + transaction.description
            } else {
                holder.tvDescriptionValue.visibility = View.GONE
            }
        } else {
            holder.tvDescriptionValue.visibility = View.GONE
        }
        if (transaction.remarks != null) {
            if (transaction.remarks.isNotEmpty()) {
                holder.tvRemarksValue.text = mContext.getString(R.string.remark) + ": " + transaction.remarks
                holder.tvRemarksValue.visibility = View.VISIBLE
            } else {
                holder.tvRemarksValue.visibility = View.GONE
            }
        } else {
            holder.tvRemarksValue.visibility = View.GONE
        }
        // transaction type 1 is a debit, everything else a credit
        mString = if (transaction.transactionType == 1) {
            Restring.getString(
                    mContext,
                    R.string.debit
            ).uppercase(Dependencies.getLocale(mContext))
        } else {
            Restring.getString(
                    mContext, R.string.credit
            ).uppercase(Dependencies.getLocale(mContext))
        }
        // A debit, for example, reads as the uppercased debit string, then " - ", then the amount
        // from Utils.convertToTwoDecimal in the app locale.
        mString =
            "$mString - ${
                Utils.convertToTwoDecimal(transaction.amount, Dependencies.getLocale(mContext))
            }"
        holder.tvWalletValue.text = mString
        // The creation time is first converted with the minute offset from
        // Dependencies.getTimeZoneInMinutes. It is then formatted with the configured
        // date-and-time pattern and locale.
        val date = DateUtils.getInstance().convertTimeIntoTimezone(
                transaction.creationDatetime,
                Dependencies.getTimeZoneInMinutes(), mContext
        )
        holder.tvDate.text = DateUtils.getInstance()
                .getFormattedDate(date, Dependencies.getDateAndTimeFormat(mContext), Dependencies.getLocale(mContext))
    }

    override fun getItemCount(): Int {
        return transactionList.size
    }

    /**
     * Copies the given items into the held list and redraws every row. The argument must be a
     * separate list, because the held list is cleared before the copy.
     */
    fun refreshAdapterDataSet(transactionList: ArrayList<Transaction>) {
        this.transactionList.clear()
        this.transactionList.addAll(transactionList)
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvWalletValue: TextView = itemView.findViewById(R.id.tvWalletValue)
        val tvOrderId: TextView = itemView.findViewById(R.id.tvOrderId)
        val tvDate: TextView = itemView.findViewById(com.truckfix.driver.R.id.tvDate)
        val tvDescriptionValue: TextView = itemView.findViewById(R.id.tvDescriptionValue)
        val tvRemarksValue: TextView = itemView.findViewById(R.id.tvRemarksValue)

    }

}
