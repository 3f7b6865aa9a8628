/*
 * Fills a RecyclerView of created tasks, each row showing a formatted time label, a
 * name-and-address line and a timeline dot with connector lines above and below it. The list is
 * fixed at construction and read by position. onCreateViewHolder inflates rows and
 * onBindViewHolder fills them. A tap on a row calls back into the owning CreateTaskActivity's
 * editTask with that row's task.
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
import com.obvalin.activities.CreateTaskActivity
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.TaskCreated
import com.obvalin.utility.DateUtils

class CreatedTasksListAdapter(private val activity: CreateTaskActivity, private val tasksList: List<TaskCreated>) : RecyclerView.Adapter<CreatedTasksListAdapter.ViewHolder>() {

    /**
     * The same activity typed as Context, used for the date format and string lookups.
     */
    private var context: Context = activity

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false so that RecyclerView attaches the row itself while the parent's
        // layout params still apply.
        val taskView = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_task_item, parent, false)
        return ViewHolder(taskView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val taskCreated = tasksList[position]
        var timeAndType: String
        // Delivery and pick-up tasks show one time followed by the type label. Every other type
        // shows a "from to end" range, so those tasks need a non-null endDate as well as a date.
        when (taskCreated.taskType) {
            Constants.TaskType.DELIVERY, Constants.TaskType.PICK_UP -> {
                // date must be non-null and match yyyy-MM-dd HH:mm:ss. It is reformatted into the
                // user's date-and-time format and locale.
                val time = DateUtils.getInstance().parseDateAs(taskCreated.date!!, "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(context), Dependencies.getLocale(activity))
                val taskType = Restring.getString(context, taskCreated.taskType.resourceId)
                timeAndType = "$time - $taskType"
            }
            else -> {
                val from = DateUtils.getInstance().parseDateAs(taskCreated.date!!, "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(context), Dependencies.getLocale(activity))
                val to = Restring.getString(context, R.string.to_text)
                val end = DateUtils.getInstance().parseDateAs(taskCreated.endDate!!, "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(context), Dependencies.getLocale(activity))
                timeAndType = "$from $to $end"
            }
        }
        viewHolder.itemView.findViewById<TextView>(R.id.tvTimeAndType).text = timeAndType
        // name must be non-null. An empty name shows the address alone, otherwise "name, address".
        if (taskCreated.name!!.isEmpty()) {
            // The regex removes newlines without adding a space, so "line1\nline2" becomes
            // "line1line2".
            viewHolder.itemView.findViewById<TextView>(R.id.tvAddress).text = taskCreated.address!!.replace("\\n".toRegex(), "")
        } else {
            val completeAddress = "${taskCreated.name}, ${taskCreated.address!!.replace("\\n".toRegex(), "")}"
            viewHolder.tvTaskAddress.text = completeAddress
        }

        viewHolder.imgDot.setBackgroundResource(
            when (position) {
                0 -> R.drawable.black_color_oval
                else -> R.drawable.white_oval_stroke
            }
        )
        // Maps the raw linkedStatus to a linking status. The connectors and dot then draw the
        // task's place in a linked chain.
        val taskLinkingStatus = Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(taskCreated.linkedStatus)
        when (taskLinkingStatus) {
            // A standalone task hides both connectors and gets a filled dot.
            Constants.TASK_LINKING_STATUS.ONLY_TASK -> {
                viewHolder.vSeparatorBelowDot.visibility = View.GONE
                viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                viewHolder.vSeparatorAboveDot.visibility = View.GONE
            }
            Constants.TASK_LINKING_STATUS.FIRST_TASK -> {
                viewHolder.vSeparatorBelowDot.visibility = View.VISIBLE
                viewHolder.vSeparatorAboveDot.visibility = View.GONE
                viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
            }
            // The last task in a chain keeps only the upper connector and gets a hollow dot.
            Constants.TASK_LINKING_STATUS.LAST_TASK -> {
                viewHolder.vSeparatorBelowDot.visibility = View.GONE
                viewHolder.vSeparatorAboveDot.visibility = View.VISIBLE
                viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
            }
            else -> {
                viewHolder.vSeparatorBelowDot.visibility = View.VISIBLE
                viewHolder.vSeparatorAboveDot.visibility = View.VISIBLE
                viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
            }
        }

        // The lambda captures this bind's task, so a tap edits the task the row was last bound to.
        viewHolder.rlTask.setOnClickListener { activity.editTask(taskCreated) }
    }

    override fun getItemCount(): Int {
        return tasksList.size
    }

    /**
     * Looks each child view up once per holder, so binding reuses the cached references.
     */
    inner class ViewHolder(taskView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(taskView) {
        val tvTaskTimeAndType: TextView = taskView.findViewById(R.id.tvTimeAndType)
        val tvTaskAddress: TextView = taskView.findViewById(R.id.tvAddress)
        val vSeparatorBelowDot: View = taskView.findViewById(R.id.vSeparator)
        val vSeparatorAboveDot: View = taskView.findViewById(R.id.vSeparatorAboveDot)
        val imgDot: ImageView = taskView.findViewById(R.id.imgDotPickup)
        val rlTask: View = taskView.findViewById(R.id.rlTask)
    }
}
