/*
 * Shows tag incentive records, one row per entry with the plan name and the incentive amount
 * converted to an Int so no decimal part is shown. refreshData replaces the contents of the
 * adapter's own list in place rather than swapping the reference, then redraws everything.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.model.incentive.TagIncentive
import java.util.ArrayList

class TagIncentiveHistoryAdapter(private val tagIncentiveList: ArrayList<TagIncentive>) : RecyclerView.Adapter<TagIncentiveHistoryAdapter.TagIncentiveViewHolder>() {
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagIncentiveViewHolder {
    val vi = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view = vi.inflate(R.layout.recycler_item_tag_incentive, parent, false)
    return TagIncentiveViewHolder(view)
  }

  override fun onBindViewHolder(holder: TagIncentiveViewHolder, position: Int) {
    val incentive = tagIncentiveList[position]
    holder.planName.text = "Plan Name: ${incentive.plan_name}"
    // Converted with toInt before display, so any fractional part is dropped.
    holder.incentiveAmount.text = incentive.incentives_amount.toInt().toString()
  }

  fun refreshData(tagIncentiveList: ArrayList<TagIncentive>){
    // The copy is taken first because the caller may pass the adapter's own list; clearing it
    // would otherwise empty the source before addAll.
    val newItems = ArrayList(tagIncentiveList)
    this.tagIncentiveList.clear()
    this.tagIncentiveList.addAll(newItems)
    notifyDataSetChanged()
  }

  inner class TagIncentiveViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val planName: TextView = itemView.findViewById<View>(R.id.text_view_plan_name) as TextView
    val incentiveAmount: TextView = itemView.findViewById<View>(R.id.text_view_incentive_amount) as TextView
  }

  override fun getItemCount(): Int {
    return tagIncentiveList.size
  }
}
