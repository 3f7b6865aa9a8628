/*
 * Binds a list of tasks into task cards and routes card taps to the right detail screen.
 * refreshAdapterDataSet swaps the data and the history flag, and onBindViewHolder rebuilds every
 * card from the task, the host activity's filter and the fleet settings. The bind step sets the
 * time, type and status line, the timeline dots and separators, the route colouring, and a
 * disabled overlay for deliveries whose pickups are still open. A tap then opens the taxi screen,
 * the related-task detail pane or TaskDetailsActivity; editability under sequential fleets comes
 * from isTaskEditable.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.activities.RelatedTaskActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.activities.TaxiActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Constants.TASK_LINKING_STATUS
import com.obvalin.appdata.Constants.TaskSortingFilter
import com.obvalin.appdata.Constants.TaskStatus
import com.obvalin.appdata.Constants.TaskType
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.model.Task
import com.obvalin.plugin.DividerView
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.UiManager.isDarkModeEnabled
import com.obvalin.utility.Utils
import com.obvalin.utility.Utils.isClickable
import com.obvalin.utility.Utils.isEmpty
import com.obvalin.utility.Utils.snackBar
import java.util.Locale

class TasksAsListAdapter(private val activity: Activity, val tasksList: ArrayList<Task>, private var isHistoryScreen: Boolean) :
        RecyclerView.Adapter<TasksAsListAdapter.ViewHolder>() {
    /**
     * Set on the first onCreateViewHolder call. RecyclerView always creates a holder before it
     * binds one, so the `!!` reads in onBindViewHolder rely on this order.
     */
    private var context: Context? = null

    /**
     * Copies the new tasks into the list the adapter owns and rebinds every row, because both the
     * data and the history flag can change how each card looks.
     */
    fun refreshAdapterDataSet(tasksList: ArrayList<Task>, isHistoryScreen: Boolean) {
        this.isHistoryScreen = isHistoryScreen
        this.tasksList.clear()
        this.tasksList.addAll(tasksList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        this.context = parent.context
        val mInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val taskView =
                mInflater.inflate(R.layout.layout_task_item, parent, false)
        return ViewHolder(taskView)
    }

    /**
     * Every view property is set in each branch or reset up front, because recycled holders keep
     * the state of the task they showed before.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val task = tasksList[position]
        val taskType: Constants.TaskType = task.taskType
        if (taskType == TaskType.DELIVERY || taskType == TaskType.PICK_UP) {
            // Plain text is set first, so a colour value that fails to parse in the try block
            // below still leaves readable text.
            viewHolder.tvTaskTimeAndType.text = (task.getTimeOfTask(activity) + " - " +
                    task.getTaskTypeText(activity))
            if (AppManager.getInstance().fleetInfo?.appTaskTileColor != null) {
                try {
                    // The type part is coloured from the end of "time - " to the end of the
                    // string. For example, an 8-character time gives a span that starts at index
                    // 11. In dark mode the tile and text keep their default colours.
                    val spannableString = SpannableString(task.getTimeOfTask(activity) + " - " +
                            task.getTaskTypeText(activity))
                    if (!isDarkModeEnabled()) {
                        if (taskType == TaskType.PICK_UP) {
                            viewHolder.rlTask.setBackgroundColor(Color.parseColor(AppManager.getInstance().fleetInfo.appTaskTileColor.pickupTileColor))
                            spannableString.setSpan(ForegroundColorSpan(Color.parseColor(AppManager.getInstance().fleetInfo.appTaskTileColor.pickupTextColor)), (task.getTimeOfTask(activity) + " - ").length, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        } else {
                            viewHolder.rlTask.setBackgroundColor(Color.parseColor(AppManager.getInstance().fleetInfo.appTaskTileColor.deliveryTileColor))
                            spannableString.setSpan(ForegroundColorSpan(Color.parseColor(AppManager.getInstance().fleetInfo.appTaskTileColor.deliveryTextColor)), (task.getTimeOfTask(activity) + " - ").length, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                    viewHolder.tvTaskTimeAndType.setText(spannableString)
                } catch (ignored: Exception) {
                }
            }
        } else {
            viewHolder.tvTaskTimeAndType.text = task.getTimeOfTask(activity)
        }
        // Builds the rest of the line in order: two spaces, the status description in its status
        // colour, then " - " and the job id.
        viewHolder.tvTaskTimeAndType.append("  ")
        viewHolder.tvTaskTimeAndType.append(
                getColoredString(Restring.getString(activity, task.taskStatusDescription), ContextCompat.getColor(activity, task.taskStatus.colorResourceId))
        )

        viewHolder.tvTaskTimeAndType.append(" -" + " " + task.job_id)
        Log.i("tvTaskTimeAndType", "==${task.getTimeOfTask(activity)}")
        val customerName: String = task.customerName
        if (customerName.isEmpty()) {
            // The regex matches newline characters, so a multi-line address is joined onto one
            // line.
            viewHolder.tvTaskAddress.text = task.jobAddress.replace("\\n".toRegex(), "")
        } else {
            viewHolder.tvTaskAddress.text = customerName + ", " + task.jobAddress.replace("\\n".toRegex(), "")
        }
        viewHolder.vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line)
        // Only HomeActivity supplies a filter. On other hosts filter is null and the linking
        // layout below is used.
        val filter = if (activity is HomeActivity) activity.getFilter() else null
        viewHolder.tvRoutedTask.visibility = GONE
        // && binds tighter than ||, so this reads as (filter set and keyword non-empty) or (filter
        // set and sorting not default). A searched or re-sorted list shows each card as a
        // standalone item with a plain dot and divider.
        if (filter != null && !isEmpty(filter.getKeyword()) || filter != null && filter.getTaskSorting() != TaskSortingFilter.DEFAULT.code) {
            viewHolder.vVerticalSeparator.visibility = GONE
            viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
            viewHolder.vSeparatorAboveDot.visibility = GONE
            viewHolder.vDivider.visibility = View.VISIBLE
        } else {
            // On history and related-task screens the count is forced to -1, so the "more tasks"
            // label stays hidden, since it needs a count above 0.
            val moreTaskCount: Int = if (isHistoryScreen || activity is RelatedTaskActivity) {
                -1
            } else {
                task.moreTaskCount
            }
            // Formats the count before the localized sentence, with the task word replaced by the
            // fleet's task name. The plural suffix is added only when the count is above 1, so 1
            // gives the singular form and 3 the plural.
            val strMoreTask = String.format("%d %s", moreTaskCount, activity.getString(R.string.more_task_on_other_date).replace(activity.getString(R.string.task_en),
                    AppManager.getInstance().fleetInfo.getTaskName(activity) + if (moreTaskCount > 1) Restring.getString(activity, R.string.s_word_without_bracket) else ""))
            val linkingStatus: Constants.TASK_LINKING_STATUS = TASK_LINKING_STATUS.getLinkingStatusByValue(task.linkedStatus)
            // The linking status decides how a card joins its neighbours. FIRST_TASK draws only
            // the line below its dot, LAST_TASK only the line above it, ONLY_TASK neither, and any
            // other status both. The "more tasks" label can appear only on the last or only task.
            when (linkingStatus) {
                Constants.TASK_LINKING_STATUS.FIRST_TASK -> {
                    viewHolder.vVerticalSeparator.visibility = View.VISIBLE
                    viewHolder.vSeparatorAboveDot.visibility = GONE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                    viewHolder.vDivider.visibility = GONE
                    viewHolder.tvMoreTask.visibility = GONE
                }
                Constants.TASK_LINKING_STATUS.LAST_TASK -> {
                    viewHolder.vVerticalSeparator.visibility = GONE
                    viewHolder.vSeparatorAboveDot.visibility = View.VISIBLE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                    viewHolder.vDivider.visibility = View.VISIBLE
                    viewHolder.tvMoreTask.visibility = if (moreTaskCount > 0) View.VISIBLE else GONE
                    viewHolder.tvMoreTask.text = strMoreTask
                }
                Constants.TASK_LINKING_STATUS.ONLY_TASK -> {
                    viewHolder.vVerticalSeparator.visibility = GONE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                    viewHolder.vSeparatorAboveDot.visibility = GONE
                    viewHolder.vDivider.visibility = View.VISIBLE
                    viewHolder.tvMoreTask.visibility = if (moreTaskCount > 0) View.VISIBLE else GONE
                    viewHolder.tvMoreTask.text = strMoreTask
                }
                else -> {
                    viewHolder.vVerticalSeparator.visibility = View.VISIBLE
                    viewHolder.vSeparatorAboveDot.visibility = View.VISIBLE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                    viewHolder.vDivider.visibility = GONE
                    viewHolder.tvMoreTask.visibility = GONE
                }
            }
        }
        // For routed task linking
        if (task.isRoutedTask && !task.isFilterEnabled) {
            // routeNumber picks a colour from the multipleRoutesColor array at routeNumber - 1.
            // The separator above the dot is hidden so the route label takes its place.
            if (task.routeNumber != 0) {
                val route: String = Restring.getString(context, R.string.route) + " " + task.route_id
                viewHolder.tvRoutedTask.text = route
                viewHolder.tvRoutedTask.setTextColor(Color.parseColor(context!!.resources.getStringArray(R.array.multipleRoutesColor)[task.routeNumber - 1]))
                viewHolder.tvRoutedTask.visibility = View.VISIBLE
                viewHolder.vSeparatorAboveDot.visibility = GONE
            }
            // Maps the parent route number to a colour index in the range 0 to 9. For example,
            // parent route 13 gives 12 % 10 = 2, and parent route 5 gives 4. Parent route 0 or
            // less gives a negative index, which skips the colouring.
            var i: Int = if (task.getParentRouteNumber() - 1 > 9) {
                (task.getParentRouteNumber() - 1) % 10
            } else {
                task.getParentRouteNumber() - 1
            }
            if (i >= 0) {
                if (isDarkModeEnabled()) {
                    viewHolder.vVerticalSeparator.setColor(Color.parseColor(context!!.resources.getStringArray(R.array.multipleRoutesColor)[i]))
                    viewHolder.vSeparatorAboveDot.setColor(Color.parseColor(context!!.resources.getStringArray(R.array.multipleRoutesColor)[i]))
                }
            }
            // The last task of a route ends the vertical line below its dot.
            if (task.isLastRouteTask) {
                viewHolder.vVerticalSeparator.visibility = GONE
            }
            // A task with exactly one related job at index 0 is shown with a solid dot.
            if (task.related_job_count == 1) {
                if (task.getRelated_job_indexes().get(0) == 0) {
                    viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                }
            }
        } else {
            viewHolder.vVerticalSeparator.setColor(context!!.resources.getColor(R.color.text_color_50))
            viewHolder.vSeparatorAboveDot.setColor(context!!.resources.getColor(R.color.text_color_50))
        }

        // A delivery marked as disable-able is blocked while one of its parent pickups is still
        // open in this list. A parent pickup is open when it is not completed itself and the first
        // list entry with the same job id, ignoring case, is also not completed.
        if (task.isDeliveryDisable && task.taskType == Constants.TaskType.DELIVERY) {
            var parentTaskList = ArrayList<Task>()
            if (activity is HomeActivity) {
                parentTaskList.addAll(activity.getParentTaskList(task))
            } else if (activity is RelatedTaskActivity) {
                parentTaskList = activity.getParentTaskList()
            }
            var addressesComplete = true
            // A pending pickup that has no match in tasksList counts as complete. The loop stops
            // at the first pickup that blocks the delivery.
            for (parentTask in parentTaskList) {
                if (parentTask.taskType == TaskType.PICK_UP && !parentTask.isCompleted) {
                    var fromList = false
                    // The first task with the same job id decides
                    for (sameAddressTask in tasksList) {
                        if (sameAddressTask.job_id.equals(parentTask.job_id, true)) {
                            fromList = !sameAddressTask.isCompleted
                            break
                        }
                    }
                    addressesComplete = !fromList
                    if (!addressesComplete) {
                        break
                    }
                }
            }
            // A blocked card is disabled and covered by the overlay. Both branches reset these
            // views, so a recycled holder never keeps a stale overlay.
            if (!addressesComplete) {
                viewHolder.rlTask.isEnabled = false
                viewHolder.vOverlay.visibility = View.VISIBLE
            } else {
                viewHolder.rlTask.isEnabled = true
                viewHolder.vOverlay.visibility = GONE
            }
        } else {
            viewHolder.rlTask.isEnabled = true
            viewHolder.vOverlay.visibility = GONE
        }

        // The listener captures this row's task and holder at bind time. isClickable is checked
        // first so rapid repeat taps are ignored.
        viewHolder.rlTask.setOnClickListener { v: View? ->
            if (!isClickable()) {
                return@setOnClickListener
            }

            // A task without fields cannot open its details. The user gets a short snackbar,
            // worded around the fleet's task name in English and with a generic message in other
            // languages.
            if (task.fields == null) {
                var label = ""
                if (AppManager.getInstance().isEnglishLanguage(activity)) {
                    label = Restring.getString(activity, R.string.this_text) + " " +
                            AppManager.getInstance().callTaskas(activity).lowercase(Locale(AppManager.getInstance().getLanguage(activity))) +
                            " " + Restring.getString(activity, R.string.has_insufficient_data)
                } else {
                    label = Restring.getString(activity, R.string.insufficient_data)
                }
                snackBar(activity, label, 0)
                return@setOnClickListener
            }

            // On the related-task screen the details open in place through showTaskDetails, with
            // editability computed against that screen's parent task list.
            if (activity is RelatedTaskActivity) {
                val mActivity = activity as RelatedTaskActivity
                val jobList: ArrayList<Task> = mActivity.getParentTaskList()
                var isEditable = true
                if (AppManager.getInstance().fleetInfo != null && AppManager.getInstance().fleetInfo.isSequentialTask) {
                    isEditable = isTaskEditable(task, jobList)
                }
                AppManager.getInstance().setCurrentTask(task)
                mActivity.showTaskDetails(isEditable, task.job_id)
                return@setOnClickListener
            } else {
                // An open task with vertical 1 opens TaxiActivity for result with request code
                // 552, but only while the fleet is on duty. Otherwise the user is told to switch
                // on duty.
                if (!task.isCompleted && task.vertical == 1) {
                    if (AppManager.getInstance().getFleetStatus(activity)) {
                        val bundle = Bundle()
                        bundle.putParcelable(Task::class.java.name, task)
                        Transition.transitForResult(activity, TaxiActivity::class.java, 552, bundle)
                    } else {
                        snackBar(activity, Restring.getString(activity, R.string.switch_to_on_duty), 2)
                        return@setOnClickListener
                    }
                } else {
                    // Tells the details screen whether any task in this list is started or
                    // arrived. For example, one ARRIVED task anywhere makes this true.
                    var isTaskInProgress = false
                    for (mTask in this.tasksList) {
                        if (mTask.taskStatus == TaskStatus.STARTED || mTask.taskStatus == TaskStatus.ARRIVED) {
                            isTaskInProgress = true
                            break
                        }
                    }
                    // This branch requires the host to be HomeActivity, which supplies the filter
                    // and the parent task list.
                    val homeActivity = activity as HomeActivity
                    val filter = homeActivity.getFilter()
                    AppManager.getInstance().logFirebaseEvent("task_list_task_card")
                    val intent = Intent(context, TaskDetailsActivity::class.java)
                    // Only sorting codes 1 and 2 count as an applied filter for the details
                    // screen.
                    val isFilterApplied = if (filter != null && (filter.taskSorting == 1 || filter.taskSorting == 2)) true else false
                    val bundle = Bundle()
                    bundle.putBoolean("is_task_in_progress", isTaskInProgress)
                    bundle.putBoolean("is_filter_available", isFilterApplied)
                    bundle.putBoolean("isFromHistory", this.isHistoryScreen)
                    bundle.putString("job_id", task.job_id)
                    val jobList: ArrayList<Task> = homeActivity.getParentTaskList(task)
                    val isEditable: Boolean
                    val fleetInfo: FleetInfo? = AppManager.getInstance().fleetInfo
                    // is_task_editable is added to the bundle only for sequential fleets.
                    // Otherwise the key is absent.
                    if (fleetInfo != null && AppManager.getInstance().fleetInfo.isSequentialTask) {
                        isEditable = isTaskEditable(task, jobList)
                        bundle.putBoolean("is_task_editable", isEditable)
                    }
                    AppManager.getInstance().setCurrentTask(task)
                    intent.putExtras(bundle)
                    // The address and time views are shared elements, matched by the transition
                    // names "address" and "taskTypeAndTime" in the opened screen. The result comes
                    // back with request code 507.
                    val p1 = Pair.create<View, String>(viewHolder.tvTaskAddress, "address")
                    val p2 = Pair.create<View, String>(viewHolder.tvTaskTimeAndType, "taskTypeAndTime")
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, p1, p2)
                    activity.startActivityForResult(intent, 507, options.toBundle())
                }

            }
            Utils.hideSoftKeyboard(activity)
        }

    }

    /**
     * Decides whether a task may be worked on now under sequential ordering. Routed tasks and null
     * or empty job lists are always editable. Otherwise a delivery must be the first uncompleted
     * delivery in jobList, and any other type must be the first uncompleted non-delivery, compared
     * by job id ignoring case.
     */
    private fun isTaskEditable(currentJob: Task, jobList: ArrayList<Task>?): Boolean {
        var isTaskEditable = false
        if (currentJob.isRoutedTask) {
            isTaskEditable = true
        } else {
            if (jobList != null && !jobList.isEmpty()) {
                if (currentJob.taskType == TaskType.DELIVERY) {
                    // For example, with deliveries A (done), B (open) and C (open), only B is
                    // editable. If every delivery is completed, the result stays false.
                    for (job in jobList) {
                        if (job.taskType == TaskType.DELIVERY && !job.isCompleted) {
                            isTaskEditable = job.job_id.equals(currentJob.job_id, ignoreCase = true)
                            break
                        }
                    }
                } else {
                    for (job in jobList) {
                        if (job.taskType != TaskType.DELIVERY && !job.isCompleted) {
                            isTaskEditable = job.job_id.equals(currentJob.job_id, ignoreCase = true)
                            break
                        }
                    }
                }
            } else {
                isTaskEditable = true
            }
        }
        return isTaskEditable
    }

    override fun getItemCount(): Int {
        return tasksList.size
    }

    /**
     * Looks up each card's child views once, so binding does not repeat findViewById for every
     * row.
     */
    inner class ViewHolder(taskView: View) : RecyclerView.ViewHolder(taskView) {
        val imgRightArrow: ImageView
        val imgDot: ImageView
        val tvTaskTimeAndType: TextView
        val tvTaskAddress: TextView
        var tvMoreTask: TextView
        val vVerticalSeparator: DividerView
        val vSeparatorAboveDot: DividerView
        val rlTask: View
        val vDivider: View
        val vOverlay: View
        val tvRoutedTask: TextView

        init {
            imgRightArrow = taskView.findViewById(R.id.imgRightArrow)
            imgDot = taskView.findViewById(R.id.imgDotPickup)
            tvTaskTimeAndType = taskView.findViewById(com.truckfix.driver.R.id.tvTimeAndType)
            tvTaskAddress = taskView.findViewById(com.truckfix.driver.R.id.tvAddress)
            tvMoreTask = taskView.findViewById(R.id.tvMoreTask)
            vVerticalSeparator = taskView.findViewById(R.id.vSeparator)
            vSeparatorAboveDot = taskView.findViewById(R.id.vSeparatorAboveDot)
            rlTask = taskView.findViewById(R.id.rlTask)
            vDivider = taskView.findViewById(R.id.vDivider)
            vOverlay = taskView.findViewById(R.id.vOverlay)
            tvRoutedTask = taskView.findViewById<TextView>(R.id.tvRoutedTask)
        }
    }

    /**
     * Wraps the whole string in one foreground colour span. colorId must be a resolved colour
     * value, not a resource id.
     */
    private fun getColoredString(mString: String, colorId: Int): Spannable {
        val spannable: Spannable = SpannableString(mString)
        spannable.setSpan(
            ForegroundColorSpan(colorId),
            0,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannable
    }

    companion object {
        private val TAG: String = TasksAsListAdapter::class.java.name
    }
}
