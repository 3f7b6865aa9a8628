/*
 * Shows template strings; tapping one returns it to the caller under the extra "selected_template"
 * with RESULT_OK and closes the activity. The caller must start the activity for a result to
 * receive the choice.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.utility.Utils
import java.util.ArrayList

/**
 * Displays list of templates
 */

class TemplatesAdapter(private val activity: Activity, private val templatesArray: ArrayList<String>) : RecyclerView.Adapter<TemplatesAdapter.ViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view = LayoutInflater.from(activity).inflate(R.layout.template_item_create_task, parent, false)
    return ViewHolder(view)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    holder.tvTemplate.text = templatesArray[holder.adapterPosition]

    // adapterPosition is read again at click time, so the template returned matches the row's
    // current position rather than the one at bind time.
    holder.rlParent.setOnClickListener {

      val intent = Intent()
      val bundle = Bundle()
      bundle.putString("selected_template", templatesArray[holder.adapterPosition])
      intent.putExtras(bundle)
      // The result is set before finish so it is delivered when the activity closes.
      activity.setResult(Activity.RESULT_OK, intent)
      activity.finish()
      // finish only schedules the close, so the view is still attached when the keyboard is
      // hidden.
      Utils.hideSoftKeyboard(activity, it)
    }
  }

  override fun getItemCount() = templatesArray.size

  inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvTemplate: TextView = itemView.findViewById(R.id.tvTemplate)
    val rlParent: RelativeLayout = itemView.findViewById(R.id.rlParent)
  }
}
