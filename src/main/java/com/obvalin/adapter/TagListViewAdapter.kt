/*
 * Shows tag strings as checkboxes and keeps the ticked ones in checkedTags, keyed by tag text, so
 * the state survives row recycling. Tags with the same text share one checked state. The activity
 * passed in is cast to VerificationActivity; null is allowed.
 */
package com.obvalin.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import java.util.ArrayList

/**
 * Displays list of tags as check list items
 */
class TagListViewAdapter(activity: Activity?, private val tagsList: ArrayList<String>) : RecyclerView.Adapter<TagListViewAdapter.ViewHolder>() {
  private val activity: VerificationActivity?
  private val checkedTags = HashSet<String>()

  init {
    // A non-null activity of any other type makes this cast throw ClassCastException.
    this.activity = activity as VerificationActivity?
  }

  inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val cbCheckListItem: AppCompatCheckBox

    init {
      cbCheckListItem = itemView.findViewById(R.id.cbCheckListItem)
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    // Inflated without a parent, so the root view's layout parameters are not resolved against the
    // RecyclerView.
    val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_checklist_item, null)
    return ViewHolder(view)
  }

  override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
    val tag = tagsList[position]
    viewHolder.cbCheckListItem.text = tag
    // Reset from the set on every bind, because a recycled checkbox still holds the previous row's
    // state.
    viewHolder.cbCheckListItem.isChecked = checkedTags.contains(tag)
    // The click listener records the checked state per tag so recycled rows show the right state.
    viewHolder.cbCheckListItem.setOnClickListener {
      // A checkbox toggles itself before its click listener runs, so isChecked here is the new
      // state.
      if (viewHolder.cbCheckListItem.isChecked) checkedTags.add(tag) else checkedTags.remove(tag)
    }
  }

  override fun getItemCount(): Int {
    return tagsList.size
  }

}
