/*
 * Lists barcode verification results, one row per Datum. Each row shows the Datum's display name,
 * a verified or not-verified text and a matching tick or cross icon. A divider separates the rows
 * and is dropped after the final row.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.model.verifybarcode.Datum

class VerifyBarcodeAdapter
    (
    private val context: Context,
    private val mArrayList: ArrayList<Datum>
) :
    RecyclerView.Adapter<VerifyBarcodeAdapter.ViewHolder>() {
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(
            R.layout.list_item_verify_barcode,
            viewGroup, false
        )
        return ViewHolder(
            view
        )
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvCustomFieldValue.text = mArrayList[position].displayName

        // Any isVerified value above zero counts as verified. Zero or a negative value shows the
        // not_verified text and the cross icon.
        viewHolder.verifyTV.setText(if (mArrayList[position].isVerified > 0) context.getString(R.string.verified) else context.getString(
            R.string.not_verified
        ))
        viewHolder.verifyIV.setImageResource(if (mArrayList[position].isVerified > 0) R.drawable.ic_barcode_tick else R.drawable.ic_barcode_cross)
        // Hides the divider only on the last row. With three items, position 2 gets GONE and
        // positions 0 and 1 get VISIBLE.
        viewHolder.vSeparator.visibility = if (mArrayList.size - 1 == position) View.GONE else View.VISIBLE
    }

    override fun getItemCount(): Int {
        return mArrayList.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomFieldValue: TextView = view.findViewById(R.id.tvCustomFieldValue)
        val verifyTV: TextView = view.findViewById(R.id.verifyTV)
        val verifyIV: ImageView = view.findViewById(R.id.verifyIV)
        val vSeparator: View = view.findViewById(R.id.vSeparator)
    }
}
