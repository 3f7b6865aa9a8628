/*
 * Shows cancel reasons as radio rows whose on/off icon comes from each CancelReason's own checked
 * flag, not from a position held here. A tap sends the row index and reason text to the listener.
 * The owner is expected to update the flags and redraw, either through updateAdapter or a notify
 * call. Construction stores the context, list and listener in the init block at the end.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.listener.OnItemCheckedListener
import com.obvalin.model.CancelReason

import java.util.ArrayList

class DialogListWithRadioButtonAdapter(context: Context, onItemCheckedListener: OnItemCheckedListener, mArrayItems: ArrayList<CancelReason>) : RecyclerView.Adapter<DialogListWithRadioButtonAdapter.ViewHolder>() {


    /**
     * The empty list is replaced by the constructor argument in the init block, which runs after
     * these property initializers because it is declared later.
     */
    private var mArrayItems = ArrayList<CancelReason>()
    private var itemCheckedlistener: OnItemCheckedListener? = null
    private val mContext: Context
    /**
     * Keeps a reference to the given list rather than a copy, then redraws every row.
     */
    fun updateAdapter(updatedList:ArrayList<CancelReason>){
        mArrayItems= updatedList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder {

        val mInflater = LayoutInflater.from(mContext)
        val view = mInflater.inflate(R.layout.item_dialog_with_list_and_radio_buttons, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mArrayItems.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        viewHolder.tvItemName.text = mArrayItems[i].getReason()

        if (mArrayItems[i].isChecked()) {
            viewHolder.ivButtonOff.setBackgroundResource(R.drawable.ic_radio_button_on)
        } else {
            viewHolder.ivButtonOff.setBackgroundResource(R.drawable.ic_radio_button_off)
        }

        viewHolder.itemView.setOnClickListener {
            // A null reason throws here rather than reaching the listener.
            val reason: String = mArrayItems[i].getReason()!!
            itemCheckedlistener!!.onItemChecked(i, reason)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvItemName: TextView = itemView.findViewById(R.id.dialog_list_button_tv_name)
        var ivButtonOff: AppCompatImageView = itemView.findViewById(R.id.ivButtonOff)

    }

    init {
        mContext = context
        // this. is needed because the bare name refers to the constructor parameter that shadows
        // the property.
        this.mArrayItems = mArrayItems
        itemCheckedlistener = onItemCheckedListener
    }
}
