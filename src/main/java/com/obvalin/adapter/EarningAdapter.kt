/*
 * Displays a list of earning tasks as RecyclerView rows, each showing time, job type, a coloured
 * status label, IDs, amount, distance, duration and date. Each row's timeline dot and connector
 * lines depend on where it is shown. Inside RelatedTaskActivity they follow the row's position in
 * the list; anywhere else they follow the task's linking status. Tapping a row opens
 * EarningDetailsActivity with the task and a shared-element transition over four of the row's text
 * views, and expects a result back.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.activities.EarningDetailsActivity
import com.obvalin.activities.RelatedTaskActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants.TASK_LINKING_STATUS
import com.obvalin.appdata.Restring
import com.obvalin.model.earnings.WeekTask
import com.obvalin.utility.Utils

import java.util.ArrayList

/**
 * tasksList is read by position on every bind and its size drives getItemCount, so changes to it
 * must be followed by a notify call from the owner.
 */
class EarningAdapter(private val activity: Activity, private val tasksList: ArrayList<WeekTask>) : RecyclerView.Adapter<EarningAdapter.ViewHolder>() {

    /**
     * Set only in onCreateViewHolder and later used to build the details Intent, so it is null
     * until the first holder has been created.
     */
    private var context: Context? = null

    inner class ViewHolder(taskView: View) : RecyclerView.ViewHolder(taskView) {
        val imgRightArrow: ImageView = taskView.findViewById(R.id.imgRightArrow)
        val tvTaskId: TextView = taskView.findViewById(R.id.tvTaskId)
        val tvtaskDistanceTime: TextView = taskView.findViewById(R.id.tvtaskDistanceTime)
        val tvMoneyEarned: TextView = taskView.findViewById(R.id.tvMoneyEarned)
        val tvOrderId: TextView = taskView.findViewById(R.id.tvOrderId)
        val tvDate: TextView = taskView.findViewById(R.id.tvDate)
        val tvTaskTimeAndType: TextView = taskView.findViewById(R.id.tvTimeAndType)
        val vSeparatorAboveimgDot: View = taskView.findViewById(R.id.vSeparatorAboveimgDot)
        val vVerticalSeparator: View = taskView.findViewById(R.id.vSeparator)
        val imgDot: ImageView = taskView.findViewById(R.id.imgDotPickup)
        val rlTask: View = taskView.findViewById(R.id.rlTask)
        val vDivider: View = taskView.findViewById(R.id.vDivider)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val taskView = inflater.inflate(R.layout.layout_earning_item, parent, false)
        return ViewHolder(taskView)
    }

    override fun getItemCount(): Int = tasksList.size

    /**
     * Every visibility and background is assigned on each bind because holders are recycled, and a
     * view left untouched would keep the state of the row it showed before.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val location = tasksList[position]
        val type = location.job_type

        // Builds "time - type" first and then appends to it, so the coloured status ends up after
        // a two-space gap, for example "10:30 - Pickup  Completed".
        val finalTime = location.time + " - " + type
        viewHolder.tvTaskTimeAndType.text = finalTime

        viewHolder.tvTaskTimeAndType.append("  ")
        // The status text and its colour both come from the task's status object, so the label
        // colour always matches that status's colour resource.
        viewHolder.tvTaskTimeAndType.append(getColoredString(
                Restring.getString(activity, location.taskStatusDescription),
                ContextCompat.getColor(activity, location.taskStatus.colorResourceId)))

        viewHolder.tvTaskId.text = Restring.getString(activity, R.string.id) + " " + location.job_id
        // The order line is hidden entirely with GONE when there is no order id, so it takes no
        // space in the row.
        if (!Utils.isEmpty(location.order_id)) {
            viewHolder.tvOrderId.visibility = View.VISIBLE
            viewHolder.tvOrderId.text = Restring.getString(activity, R.string.order_ID) + ": " + location.order_id
        } else {
            viewHolder.tvOrderId.visibility = View.GONE
        }
        viewHolder.tvMoneyEarned.text = location.total
        viewHolder.tvtaskDistanceTime.text = location.distance + " - " + location.duration
        viewHolder.tvDate.text = location.date
        viewHolder.vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line)

        // Inside RelatedTaskActivity the rows form one chain drawn by position. Elsewhere, each
        // task's own linking status decides how it joins its neighbours.
        when (activity) {
            is RelatedTaskActivity -> {
                // Only the final row hides its connector line; with 3 tasks, position 2 gets GONE
                // and positions 0 and 1 keep the line.
                viewHolder.vVerticalSeparator.visibility = if (position == tasksList.size - 1) View.GONE else View.VISIBLE
                // Only the first row gets the filled dot; all later rows get the outlined one.
                viewHolder.imgDot.setBackgroundResource(if (position == 0)
                    R.drawable.black_color_oval
                else
                    R.drawable.white_oval_stroke)

                viewHolder.imgRightArrow.visibility = View.GONE
            }
            else -> {
                // ONLY_TASK and FIRST_TASK show the filled dot and the date. LAST_TASK and any
                // other value show the outlined dot and hide the date. The lines above and below
                // the dot appear only where a linked neighbour exists on that side.
                when (TASK_LINKING_STATUS.getLinkingStatusByValue(location.linkedStatus)) {
                    TASK_LINKING_STATUS.ONLY_TASK -> {
                        viewHolder.vVerticalSeparator.visibility = View.GONE
                        viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                        viewHolder.vSeparatorAboveimgDot.visibility = View.GONE
                        viewHolder.tvDate.visibility = View.VISIBLE
                        viewHolder.vDivider.visibility = View.VISIBLE
                    }
                    TASK_LINKING_STATUS.FIRST_TASK -> {
                        // first task
                        viewHolder.vVerticalSeparator.visibility = View.VISIBLE
                        viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                        viewHolder.tvDate.visibility = View.VISIBLE
                        viewHolder.vSeparatorAboveimgDot.visibility = View.GONE
                        viewHolder.vDivider.visibility = View.GONE
                    }
                    TASK_LINKING_STATUS.LAST_TASK -> {
                        // Last Task
                        viewHolder.vVerticalSeparator.visibility = View.GONE
                        viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                        viewHolder.tvDate.visibility = View.GONE
                        viewHolder.vDivider.visibility = View.VISIBLE
                        viewHolder.vSeparatorAboveimgDot.visibility = View.VISIBLE
                    }
                    else -> {
                        viewHolder.vVerticalSeparator.visibility = View.VISIBLE
                        viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                        viewHolder.tvDate.visibility = View.GONE
                        viewHolder.vDivider.visibility = View.GONE
                        viewHolder.vSeparatorAboveimgDot.visibility = View.VISIBLE
                    }
                }
            }
        }
        // The listener captures this bind's task, so a tap always opens the task last bound to the
        // holder.
        viewHolder.rlTask.setOnClickListener {
            AppManager.getInstance().logFirebaseEvent("open_earning_details")
            val intent = Intent(context, EarningDetailsActivity::class.java)
            val bundle = Bundle()
            // The task is stored under the WeekTask class name as its key, so the details screen
            // must read the extra under that same key.
            bundle.putParcelable(WeekTask::class.java.name, location)
            intent.putExtras(bundle)
            val p1 = Pair.create<View, String>(viewHolder.tvTaskId, "taskId")
            val p2 = Pair.create<View, String>(viewHolder.tvTaskTimeAndType, "taskTypeAndTime")
            val p3 = Pair.create<View, String>(viewHolder.tvtaskDistanceTime, "distanceDuration")
            val p4 = Pair.create<View, String>(viewHolder.tvMoneyEarned, "moneyEarned")
            // Pairs each row view with a transition name; the details layout needs views with
            // matching names for the shared-element animation to connect.
            val optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, p1, p2, p3, p4)
            // Started for a result with request code 507, so the hosting activity receives the
            // outcome in onActivityResult under that code.
            activity.startActivityForResult(intent, 507, optionsCompat.toBundle())
            Utils.hideSoftKeyboard(activity)

        }
    }

    /**
     * The span covers the whole string, from 0 to its length. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
     * inserted at either edge from picking up the colour.
     */
    private fun getColoredString(mString: String, colorId: Int): Spannable {
        val spannable = SpannableString(mString)
        spannable.setSpan(ForegroundColorSpan(colorId), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }
}
