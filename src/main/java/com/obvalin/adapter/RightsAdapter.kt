/*
 * Lists rights as text rows and reports the tapped row's rightType to the OnItemListener supplied
 * by the owner. Each row has a vRights view that is hidden on the first row and shown on every
 * other row.
 */
package com.obvalin.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.model.Rights

class RightsAdapter(
    private val onItemListener: OnItemListener,
    private val rightsList: ArrayList<Rights>,
) : RecyclerView.Adapter<RightsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_settings_rights, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The holder's current adapter position drives both the first-row check and the lookup in
        // rightsList.
        val pos=holder.adapterPosition
        if (pos != 0) {
            holder.vRights.visibility= View.VISIBLE
        }else{
            holder.vRights.visibility= View.GONE
        }

        val rights = rightsList[pos]
        holder.tvRight.text = rights.rightText
        // The tap sends rightType, not the position, so the listener gets the same value however
        // the list is ordered.
        holder.parentLayout.setOnClickListener {
            onItemListener.onFleetRightSelected(rights.rightType)
        }
    }

    override fun getItemCount(): Int {
        return rightsList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRight: TextView = itemView.findViewById(R.id.tv_right)
        val parentLayout: View = itemView.findViewById(R.id.parent_layout)
        val vRights: View = itemView.findViewById(R.id.vRights)
    }

    interface OnItemListener {
        fun onFleetRightSelected(value: Int)
    }
}
