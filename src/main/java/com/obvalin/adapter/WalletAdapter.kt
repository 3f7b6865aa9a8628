/*
 * Lists wallets in a RecyclerView, one item_wallet row per Wallet showing its name and its
 * balance. refreshAdapterDataSet replaces the contents of the held list in place and redraws all
 * rows.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.model.Wallet

class WalletAdapter(private val mContext: Context, private val walletList: ArrayList<Wallet>) :
        RecyclerView.Adapter<WalletAdapter.ViewHolder>() {
    private var mString: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wallet, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        val position = holder.adapterPosition
        val wallet = walletList[position]
        holder.tvWalletBalanceLabel.text = wallet.walletName
        // The balance is shown through toString, so no currency or decimal formatting is applied
        // here.
        holder.tvWalletBalanceValue.text = wallet.walletBalance.toString()

    }

    override fun getItemCount(): Int {
        return walletList.size
    }

    /**
     * The argument must be non-null and a different list from the held one. The held list is
     * cleared first, so a null argument throws NullPointerException at the !! only after the old
     * rows are gone.
     */
    fun refreshAdapterDataSet(walletList: ArrayList<Wallet>?) {
        this.walletList.clear()
        this.walletList.addAll(walletList!!)
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvWalletBalanceLabel: TextView = itemView.findViewById(R.id.tvWalletBalanceLabel)
        val tvWalletBalanceValue: TextView = itemView.findViewById(R.id.tvWalletBalanceValue)

    }
}
