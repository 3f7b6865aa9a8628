/*
 * Renders task statuses as a single-choice list, labelling each by its passive text and checking
 * the row at mSelectedPos. A tap reports the row index and the status value to the listener; the
 * adapter never moves the selection itself. A new selection appears only after setSelectedPosition
 * and a redraw.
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
import com.obvalin.appdata.Constants
import com.obvalin.listener.OnListItemClickListener

import java.util.ArrayList

class DialogListWithButtonAdapter(private val mContext: Context, private val mListItemClickListener: OnListItemClickListener, private val taskStatusArrayList: ArrayList<Constants.TaskStatus>, private var mSelectedPos: Int) : RecyclerView.Adapter<DialogListWithButtonAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder {

        val mInflater = LayoutInflater.from(mContext)
        val view = mInflater.inflate(R.layout.item_dialog_list_with_buttons, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return taskStatusArrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        viewHolder.tvItemName.text = taskStatusArrayList[i].getPassive(mContext)

        // At most one row is checked. A position outside the list, such as -1, leaves every row
        // unchecked.
        if (mSelectedPos == i) {
            viewHolder.ivSelected.setBackgroundResource(R.drawable.ic_icon_filter_check)
        } else {
            viewHolder.ivSelected.setBackgroundResource(R.drawable.ic_icon_filter_uncheck)
        }

        // The lambda captures i from bind time, which stays correct only while the list is not
        // reordered without a rebind.
        viewHolder.itemView.setOnClickListener { mListItemClickListener.onListItemSelected(i, taskStatusArrayList[i].value) }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvItemName: TextView = itemView.findViewById(R.id.dialog_list_button_tv_name)
        val ivSelected: ImageView = itemView.findViewById(R.id.dialog_list_button_iv_selected)

    }

    /**
     * Stores the index without notifying, so the caller must refresh the old and new rows (or the
     * whole list) for the icons to change.
     */
    fun setSelectedPosition(mSelectedPosition: Int) {
        mSelectedPos = mSelectedPosition
    }
}
