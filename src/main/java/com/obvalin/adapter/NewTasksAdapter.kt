/*
 * Shows a list of incoming tasks in a RecyclerView, each with accept and decline buttons, and a
 * "just now" or "earlier today" header row for dummy entries. The constructor and
 * refreshDataAdapterSet copy the task list and the grouped NewTaskData, then cancel every
 * countdown held in the shared AppManager timerList. onBindViewHolder builds each row's labels,
 * its linking layout and optional distance, and starts a countdown that setTimer registers in that
 * map under the task's job_id. A button tap goes through changeTaskStatus, with checkForReason
 * first for decline. That call posts the new status to the server and, on success, asks
 * NewTaskActivity to reload the list.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.obvalin.R
import com.obvalin.activities.NewTaskActivity
import com.obvalin.activities.RelatedTaskActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TextInputDialog
import com.obvalin.location.LocationUtils
import com.obvalin.metering.utils.MapUtils
import com.obvalin.model.NewTask
import com.obvalin.model.NewTaskData
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils
import com.obvalin.utility.ViewUtils

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.concurrent.TimeUnit

/**
 * The adapter needs an Activity host: timer expiry, status changes and an empty refresh all cast
 * it to NewTaskActivity, and bind checks it for RelatedTaskActivity.
 */
class NewTasksAdapter(activity: Activity,
                      tasksList: ArrayList<NewTask>, private var newTaskData: NewTaskData?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val TAG: String = NewTasksAdapter::class.java.name

    /**
     * Holds its own copy of the tasks, so later changes to the caller's list are not seen until
     * refreshDataAdapterSet copies them in again.
     */
    val tasksList: MutableList<NewTask> = ArrayList()
    private val context: Context
    /**
     * Reused for every key/value label during a bind and rebuilt for each pair, so it holds no
     * state between rows.
     */
    private var spannableString: SpannableStringBuilder? = null
    val activity: Activity
    private val isTaskView: Boolean
    /**
     * View types from getItemViewType: entries flagged isDummyTask become header rows and all
     * others become task rows.
     */
    private val NORMAL_TASK = 0
    private val DUMMY_TASK = 1

    /**
     * Timers left over from an earlier adapter are cancelled before the shared map is replaced, so
     * none of them keep ticking unseen.
     */
    init {
        context = activity
        this.activity = activity

        this.tasksList.clear()
        this.tasksList.addAll(tasksList)

        this.newTaskData = newTaskData
        clearCounterTimers()
        AppManager.getInstance().timerList = HashMap()
        // Read once here, so a change to the fleet's task-view setting only shows once a new
        // adapter is built.
        isTaskView = AppManager.getInstance().fleetInfo.isTaskView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val holder: RecyclerView.ViewHolder

        // Any view type other than NORMAL_TASK gets the header layout.
        if (viewType == NORMAL_TASK) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_new_task_item, parent, false)
            holder = NewTaskViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_header_item_list, parent, false)
            holder = ListTitleViewHolder(view)
        }
        return holder

    }


    /**
     * Task rows get their labels, linking style, buttons, timer and distance here. Header rows
     * only get their title text.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val task = tasksList[position]

        if (holder is NewTaskViewHolder) {

            // Stops RecyclerView from recycling this holder, so the key/value views added below
            // and the holder's cdTimer stay with this row.
            holder.setIsRecyclable(false)

            // Type one pulls a row up by 20dp so it joins the row above, and is used for later
            // tasks in a linked chain. Type two leaves a 9dp gap and is used for standalone tasks
            // and the first task of a chain.
            val linearLayoutParamTypeOne = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            linearLayoutParamTypeOne.setMargins(0, -Utils.dpToPx(context, 20f), 0, 0)
            val linearLayoutParamTypeTwo = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            linearLayoutParamTypeTwo.setMargins(0, Utils.dpToPx(context, 9f), 0, 0)

            (holder as NewTaskViewHolder).llKeyValue.removeAllViews()
            // Key/value rows are removed first so a rebind does not add the same labels twice.
            val taskType = task.taskType

            // custom label and it's values
            val m = task.m
            // m holds pipe-separated key/value pairs. For example "t_d|Fragile|Floor|3" gives two
            // lines, "Description: Fragile" and "Floor: 3". The key t_d is swapped for the
            // localized description label. A string with an odd number of parts shows nothing.
            if (Utils.hasData(m)) {
                val ss = m.split("\\|".toRegex()).toTypedArray()
                if (ss.size % 2 == 0) {
                    var i = 0
                    while (i < ss.size) {
                        val tvKeyValue = TextView(context)
                        spannableString = if (ss[i] == "t_d") {
                            SpannableStringBuilder(context.getString(R.string.description) + ": ")
                        } else {
                            SpannableStringBuilder(ss[i] + ": ")
                        }
                        // The bold span stops one character short of the end, so the trailing
                        // space and the value appended later are not inside it.
                        spannableString!!.setSpan(StyleSpan(Typeface.BOLD), 0, spannableString!!.length - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        tvKeyValue.text = spannableString
                        // The int-only setTextAppearance overload exists from API 23, so older
                        // devices keep the default appearance.
                        if (Build.VERSION.SDK_INT >= 23)
                            tvKeyValue.setTextAppearance(R.style.CustomTextAppearance_Bold)
                        tvKeyValue.setTextColor(context.resources.getColor(R.color.text_color))
                        // The pre-increment moves to the value, and the i++ at the end of the loop
                        // moves on to the next key, so each pass uses two entries.
                        tvKeyValue.append(ss[++i])
                        tvKeyValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                        holder.llKeyValue.addView(tvKeyValue)
                        i++
                    }
                }
            }


            // Title formats are "type - job id" for taxi tasks, "time - type - job id" for
            // deliveries and pickups, and "time - job id" for anything else.
            if (task.isTaxiTask)
                holder.tvTaskTimeAndType.text = task.getTaskTypeText(activity) + " - " + task.job_id
            else if (taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP)
                holder.tvTaskTimeAndType.text = task.getTimeAndDateOfTask(activity) + " - " + task.getTaskTypeText(activity) + " - " + task.job_id
            else
                holder.tvTaskTimeAndType.text = task.getTimeAndDateOfTask(activity) + " - " + task.job_id

            if (task.customerName.isNotEmpty())
                // Newlines are removed from the address so it stays on one line, and the customer
                // name comes first when there is one.
                holder.tvTaskAddress.text = task.customerName + String.format(", %s", task.jobAddress.replace("\\n".toRegex(), ""))
            else
                holder.tvTaskAddress.text = task.jobAddress.replace("\\n".toRegex(), "")
            holder.vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line)

            // Inside RelatedTaskActivity, rows form a simple timeline: the separator is hidden on
            // the last row and only the first row gets the filled dot. The linking branch is
            // skipped there, so buttons and timers keep their layout defaults.
            if (activity is RelatedTaskActivity) {
                holder.vVerticalSeparator.visibility = if (position == tasksList.size - 1) View.GONE else View.VISIBLE
                holder.imgDot.setBackgroundResource(if (position == 0) R.drawable.black_color_oval else R.drawable.white_oval_stroke)
            } else {
                // For a chain of linked tasks, only the standalone task and the last task of the
                // chain get buttons and a timer. The first task gets a filled dot and its
                // separator continues down. Middle tasks (the else branch) get a hollow dot and no
                // buttons.
                when (Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(task.linkedStatus)) {
                    Constants.TASK_LINKING_STATUS.ONLY_TASK -> {
                        holder.vVerticalSeparator.visibility = View.GONE
                        holder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                        holder.llBottomButtons.visibility = View.VISIBLE
                        holder.rlRoot.layoutParams = linearLayoutParamTypeTwo
                        // A countdown starts only when parentJobTimer is above zero; otherwise the
                        // timer text is hidden.
                        if (task.parentJobTimer > 0) {
                            setTimer(holder, task)
                        } else {
                            holder.tvTimerText.visibility = View.GONE
                        }
                    }

                    Constants.TASK_LINKING_STATUS.FIRST_TASK -> {
                        holder.vVerticalSeparator.visibility = View.VISIBLE
                        holder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                        holder.llBottomButtons.visibility = View.GONE
                        holder.rlRoot.layoutParams = linearLayoutParamTypeTwo
                    }

                    Constants.TASK_LINKING_STATUS.LAST_TASK -> {
                        holder.vVerticalSeparator.visibility = View.GONE
                        holder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                        holder.llBottomButtons.visibility = View.VISIBLE
                        holder.rlRoot.layoutParams = linearLayoutParamTypeOne
                        if (task.parentJobTimer > 0) {
                            setTimer(holder, task)
                        } else {
                            holder.tvTimerText.visibility = View.GONE
                        }
                    }

                    else -> {
                        holder.vVerticalSeparator.visibility = View.VISIBLE
                        holder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                        holder.llBottomButtons.visibility = View.GONE
                        holder.rlRoot.layoutParams = linearLayoutParamTypeOne
                    }
                }
            }

            // If accept_button is not numeric, toInt throws and the catch keeps the layout's
            // default labels. Decline stays visible only when the button type is 1.
            try {
                val positiveButtonType = task.accept_button.toInt()
                holder.tvAccept.text = getPositiveButtonText(positiveButtonType)
                holder.tvDecline.text = Restring.getString(activity, R.string.decline_text)
                if (positiveButtonType != 1)
                    holder.llDecline.visibility = View.GONE

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The position is looked up again at click time and falls back to the bound position,
            // because items can shift after binding. The task's nextPositiveStatusNotification is
            // the status that gets sent.
            holder.llAccept.setOnClickListener {
                try {
                    val holderPosition = holder.adapterPosition
                    val pos = if (holderPosition != RecyclerView.NO_POSITION)
                        holder.adapterPosition
                    else
                        position

                    if (pos != RecyclerView.NO_POSITION && !tasksList.isEmpty() && tasksList[pos] != null) {
                        val currentTask = tasksList[pos]
                        changeTaskStatus(currentTask.parentJobID, currentTask.nextPositiveStatusNotification, null, pos, currentTask)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Decline goes through checkForReason, which may ask for a reason before the status is
            // sent.
            holder.llDecline.setOnClickListener {
                try {
                    var pos = position
                    if (holder.adapterPosition != RecyclerView.NO_POSITION)
                        pos = holder.adapterPosition
                    if (pos != RecyclerView.NO_POSITION && !tasksList.isEmpty() && tasksList[pos] != null) {
                        checkForReason(pos, tasksList[pos])
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Task-view mode draws rows as flat cards. The key/value divider shows only if some
            // label was added, the bottom line shows, the timeline separator and dot are hidden,
            // and padding is applied.
            if (isTaskView) {

                holder.vKeyValueLine.visibility = if (holder.llKeyValue.childCount > 0) View.VISIBLE else View.GONE
                ViewUtils.show(holder.vBottomLine)
                ViewUtils.hide(holder.vVerticalSeparator, holder.imgDot)
                ViewUtils.setPadding(holder.tvTaskTimeAndType, 10, 0, 10, 0)
                ViewUtils.setPadding(holder.tvTaskAddress, 10, 0, 10, 0)
                ViewUtils.setPadding(holder.llKeyValue, 10, 0, 10, 0)
                ViewUtils.setPadding(holder.rlRoot, 0, 10, 0, 10)
                ViewUtils.setPadding(holder.llBottomButtons, 10, 0, 10, 0)

                // When isShowDistance is true but the task has no latLng, tvTaskDistance keeps
                // whatever visibility the layout gives it.
                if (isShowDistance(task, taskType)) {
                    if (task.latLng != null) {
                        try {
                            holder.tvTaskDistance.visibility = View.VISIBLE
                            val distance: Double
                            // Uses the last good location when its latitude is above zero, and
                            // otherwise the stored last LatLng.
                            val lastLatLng: LatLng = if (LocationUtils.getLastGoodLocation(activity).latitude > 0) {
                                LatLng(LocationUtils.getLastGoodLocation(activity).latitude, LocationUtils.getLastGoodLocation(activity).longitude)
                            } else {
                                LocationUtils.getLastLatLng(activity)
                            }
                            // The unit follows the fleet's isDistanceIn setting and the result is
                            // multiplied by distancefactor. For example, 3.456 km with a factor of
                            // 1 prints as 3.46 followed by the km_away text, formatted for the
                            // user's locale.
                            distance = if (AppManager.getInstance().fleetInfo.isDistanceIn() == "MILE") {
                                MapUtils.distanceInMiles(lastLatLng, task.latLng)
                            } else {
                                MapUtils.distanceInKM(lastLatLng, task.latLng)
                            }
                            val f = distance * AppManager.getInstance().fleetInfo.distancefactor
                            val decFormatter = NumberFormat.getNumberInstance(Dependencies.getLocale(activity)) as DecimalFormat
                            Log.e(TAG, "Last Latlng :: $lastLatLng")
                            decFormatter.applyPattern("0.00")
                            var latLng = decFormatter.format(f) + " "
                            latLng += if (AppManager.getInstance().fleetInfo.isDistanceIn() == "MILE") {
                                Restring.getString(activity, R.string.miles_away)
                            } else {
                                Restring.getString(activity, R.string.km_away)
                            }

                            holder.tvTaskDistance.text = latLng
                        } catch (e: Exception) {
                            // Any failure while working out or formatting the distance is reported
                            // as a Firebase event with the exception message, and the row is still
                            // bound.
                            val bundle = Bundle()
                            bundle.putString("exception_message", e.message)
                            AppManager.getInstance().logFirebaseEvent("double_distance_parse_exception", bundle)
                            e.printStackTrace()
                        }

                    }
                } else
                    holder.tvTaskDistance.visibility = View.GONE
                // A standalone task with no key/value rows has nothing to separate, so its bottom
                // line is hidden again.
                if (Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(task.linkedStatus) == Constants.TASK_LINKING_STATUS.ONLY_TASK && holder.llKeyValue.childCount == 0)
                    ViewUtils.hide(holder.vBottomLine)
            }
        } else if (holder is ListTitleViewHolder) {
            // The header at position 0 reads "just now" and every later header reads "earlier
            // today".
            if (holder.adapterPosition == 0)
                holder.tvListTitle.text = Restring.getString(context, R.string.just_now)
            else
                holder.tvListTitle.text = Restring.getString(context, R.string.earlier_today)

        }

    }

    /**
     * Each job_id has at most one running countdown. Any timer already registered for the job, and
     * any timer on this holder, is cancelled before a new one starts from time_left_in_seconds and
     * ticks once a second.
     */
    fun setTimer(viewHolder: NewTaskViewHolder, task: NewTask?) {
        if (AppManager.getInstance().timerList != null && AppManager.getInstance().timerList != null && AppManager.getInstance().timerList[task?.job_id] != null) {
            if (AppManager.getInstance().timerList != null) {
                val cd = AppManager.getInstance().timerList[task?.job_id]
                cd?.cancel()
            }
            if (AppManager.getInstance().timerList != null) {
                AppManager.getInstance().timerList.remove(task?.job_id)
            }
        }
        if (viewHolder.cdTimer != null)
            viewHolder.cdTimer!!.cancel()
        // The task must not be null here; the non-null assertion throws otherwise.
        viewHolder.cdTimer = object : CountDownTimer(task!!.time_left_in_seconds * 1000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // Shows the remaining time as minutes and seconds within the hour. For example,
                // 3,725,000 ms gives 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds, so the text
                // reads "02:05".
                val hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))
                viewHolder.tvTimerText.text = hms
                Log.e(TAG, "Job ID :: " + task!!.job_id + "  Time :: " + hms + " Timer Running :: " + AppManager.getInstance().timerList.size)
                if (task.time_left_in_seconds > millisUntilFinished) {
                    task.isTimerExpired = true
                    viewHolder.cdTimer!!.cancel()
                } else {
                    // The remaining whole seconds are written back to the task, so a rebind or
                    // restart continues from the current value. The first tick with push_time at
                    // zero also records push_time and parentJobTimer.
                    task.isTimerExpired = false
                    task.time_left_in_seconds = millisUntilFinished / 1000
                    if (task.push_time == 0L) {
                        task.push_time = System.currentTimeMillis()
                        task.parentJobTimer = task.time_left_in_seconds
                    }
                }
            }

            // If more than one second is left and the task is not expired, the countdown is
            // restarted through setTimer. Otherwise the task is marked expired and NewTaskActivity
            // reloads the list.
            override fun onFinish() {
                Log.e(TAG, "Job ID :: " + task!!.job_id + "on Finish")
                if (task.time_left_in_seconds > 1 && !task.isTimerExpired) {
                    setTimer(viewHolder, task)
                } else {
                    viewHolder.cdTimer!!.cancel()
                    task.isTimerExpired = true
                    (activity as NewTaskActivity).refreshTaskList(task.parentJobID, task.just_now, 100, false)
                }
            }
        }
        viewHolder.tvTimerText.visibility = View.VISIBLE
        if (viewHolder.cdTimer != null)
            viewHolder.cdTimer!!.start()
        if (AppManager.getInstance().timerList != null)
            // The timer is registered under job_id so a later setTimer or clearCounterTimers can
            // cancel it.
            AppManager.getInstance().timerList.put(task.job_id, viewHolder.cdTimer)
        if (AppManager.getInstance().timerList != null)
            Log.e("timer running", "" + AppManager.getInstance().timerList.size)

    }

    override fun getItemCount(): Int {
        return tasksList.size
    }

    /**
     * Maps accept_button to the label: 1 gives the accepted label, 2 the OK label, and 0 or any
     * unknown value the acknowledged label.
     */
    private fun getPositiveButtonText(value: Int): String {
        when (value) {
            0 -> return Constants.TaskStatus.ACKNOWLEDGED.getActive(context)
            1 -> return Constants.TaskStatus.ACCEPTED.getActive(context)
            2 -> return Constants.TaskStatus.OK.getActive(context)
            else -> return Constants.TaskStatus.ACKNOWLEDGED.getActive(context)
        }
    }

    /**
     * The home screen is always flagged for refresh, passing job_count only when the status is
     * ACCEPTED. If isCachingRequired returns true, pending cached tasks are synced and this status
     * change is not sent.
     */
    private fun changeTaskStatus(parentTaskId: Int, taskStatus: Int, reason: String?, pos: Int, currentTask: NewTask) {
        val jobCount = if (taskStatus == Constants.TaskStatus.ACCEPTED.value) currentTask.job_count else 0
        (activity as NewTaskActivity).setRefreshHome("home_refresh_new_task_on_change_status", true, jobCount)
        if (isCachingRequired(taskStatus, false, reason)) return
        var showLoader = true
        // Accepting a taxi task when the list holds exactly two entries uses a blocking
        // ProgressDialog instead of the resolver's loader. The same condition later asks the
        // activity to fetch active tasks.
        if (taskStatus == Constants.TaskStatus.ACCEPTED.value && tasksList.size == 2 && currentTask.isTaxiTask) {
            showLoader = false
            ProgressDialog.show(activity)
        }
        val commonParams = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(activity)).add("job_status", taskStatus).add("job_id", parentTaskId).add("reason", reason).add("lat", LocationUtils.getLATITUDE(activity)).add("version", "v2").add("lng", LocationUtils.getLONGITUDE(activity))
                .build()

        val call = RestClient.getApiInterface(activity).changeJobStatus(commonParams.map)
        call.enqueue(object : ResponseResolver<CommonResponse>(activity, showLoader, true) {
            override fun success(commonResponse: CommonResponse) {
                val statusCode = Codes.StatusCode.get(commonResponse.status)
                // If the server reports the task as deleted, the dialog is closed, the list is
                // reloaded and the server's message is shown in a snackbar.
                if (statusCode == Codes.StatusCode.TASK_DELETED) {
                    ProgressDialog.dismiss()
                    (activity as NewTaskActivity).refreshTaskList(currentTask.parentJobID, currentTask.just_now, 100, false)
                    Utils.snackBar(activity, commonResponse.message, 0)
                } else {
                    val callGetMyActiveTask = taskStatus == Constants.TaskStatus.ACCEPTED.value && tasksList.size == 2 && currentTask.isTaxiTask
                    (activity as NewTaskActivity).refreshTaskList(currentTask.parentJobID, currentTask.just_now, 100, callGetMyActiveTask)
                }

            }

            // A failed request is only logged; the list is not reloaded.
            override fun failure(error: APIError<*>) {
                Log.e("FAILURE", error.statusCode.toString() + "\t" + error.message)
            }
        })

    }


    /**
     * Decides between the two layouts chosen in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return if (tasksList[position].isDummyTask)
            DUMMY_TASK
        else
            NORMAL_TASK

    }

    /**
     * A cancel status first opens a text dialog, and the typed text under the bundle key "message"
     * is sent as the reason; discarding sends nothing. Any other negative status is sent at once
     * with no reason.
     */
    private fun checkForReason(pos: Int, currentTask: NewTask) {
        val taskStatus = tasksList[pos].nextNegativeStatusNotification
        if (taskStatus == Constants.TaskStatus.CANCELED.value) {
            TextInputDialog.Builder(activity).hint(Restring.getString(activity, R.string.add_a_reason_text)).positiveButton(Restring.getString(activity, R.string.submit)).negativeButton(Restring.getString(activity, R.string.discard_text)).listener(object : TextInputDialog.Listener {
                override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                    ProgressDialog.dismiss()
                    changeTaskStatus(currentTask.parentJobID, taskStatus, backpack!!.getString("message"), pos, currentTask)
                }

                override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
            }).build().show()
        } else {
            ProgressDialog.dismiss()
            changeTaskStatus(tasksList[pos].parentJobID, taskStatus, null, pos, currentTask)
        }
    }

    /**
     * Returns true only when caching is enabled, the device is online and pending cached tasks
     * exist; in that case those tasks are synced. Offline or with caching off it returns false,
     * and the caller sends the request directly.
     */
    private fun isCachingRequired(taskStatus: Int, jobId: Boolean, reason: String?): Boolean {
        return if (AppManager.getInstance().isCachingEnable(activity) && NetworkUtils.isDeviceOnline(activity)) {
            if (RealmOperations.isPending(activity)) {
                // pending cached tasks are synced first
                RealmOperations.syncPendingTask(activity, jobId, reason)
                return true
            } else {
                return false
            }
        } else {
            false
        }
    }

    /**
     * Pickups always show distance, and appointment and mobile-workforce tasks never do. Other
     * tasks show it only if their group is found and contains no pickup task.
     */
    private fun isShowDistance(currentTask: NewTask, taskType: Constants.TaskType): Boolean {
        var isPickupPresent = false
        if (taskType == Constants.TaskType.PICK_UP) {
            return true
        } else if (taskType == Constants.TaskType.APPOINTMENT || taskType == Constants.TaskType.MOBILE_WORKFORCE) {
            return false
        }
        val nearbyTasks = getParentTaskList(currentTask)
        if (Utils.hasData(nearbyTasks)) {
            for (nearbyTask in nearbyTasks) {
                if (nearbyTask.taskType === Constants.TaskType.PICK_UP) {
                    isPickupPresent = true
                    break
                }
            }
            return !isPickupPresent
        }
        return false
    }

    /**
     * newTasks is a list of task groups. The loop checks the groups in order and returns a copy of
     * the first group holding a task whose job_id matches, ignoring case. If no group matches, or
     * there is no data, it returns an empty list.
     */
    private fun getParentTaskList(currentTask: NewTask): ArrayList<NewTask> {
        val nearbyTask: ArrayList<NewTask> = ArrayList()
        if (Utils.hasData(newTaskData?.newTasks)) {
            var index = 0
            var next = index + 1
            val length = (newTaskData!!.newTasks.size-1)
            if (length >= index) {
                do {
                    val taskList = newTaskData!!.newTasks[index]
                    for (task in taskList) {
                        val jobId = task.job_id
                        if (jobId.equals(currentTask.job_id, ignoreCase = true)) {
                            nearbyTask.addAll(taskList)
                            return nearbyTask
                        }
                    }
                    // Stops after the last group index; otherwise moves on to the next group.
                    if (next > length) {
                        break
                    } else
                        index = next
                    next = index + 1
                } while (true)
            }
        }
        return nearbyTask
    }

    /**
     * The old timers are cancelled before the list is swapped, because bound rows still hold
     * countdowns for the old tasks.
     */
    fun refreshDataAdapterSet(recyclerView: RecyclerView, tasksList: ArrayList<NewTask>, newTaskData: NewTaskData?) {
        clearCounterTimers()
        this.tasksList.clear()
        this.tasksList.addAll(tasksList)
        this.newTaskData = newTaskData
        // The list is redrawn at once only when RecyclerView is not laying out or scrolling.
        // Otherwise scrolling is stopped and the redraw waits 1000ms.
        if (!recyclerView.isComputingLayout && recyclerView.scrollState != RecyclerView.SCROLL_STATE_DRAGGING && recyclerView.scrollState != RecyclerView.SCROLL_STATE_SETTLING) {

            activity.runOnUiThread(Runnable {
                notifyDataSetChanged()
            })
        } else {
            recyclerView.stopScroll()
            recyclerView.postDelayed(Runnable {
                activity.runOnUiThread(Runnable {
                    notifyDataSetChanged()
                })
            }, 1000)
        }
        // An empty list sends NewTaskActivity back right away, even if the redraw is still
        // waiting.
        if (Utils.isEmpty(tasksList) && activity is NewTaskActivity) {
            activity.performBackAction()
        }

    }

    /**
     * Cancels every registered countdown and empties the shared map, keeping the same map
     * instance.
     */
    fun clearCounterTimers() {
        if (AppManager.getInstance().timerList != null) {
            for ((_, value) in AppManager.getInstance().timerList) {
                value.cancel()
            }
            AppManager.getInstance().timerList.clear()
        }
    }

    /**
     * Holds the views of a task row. cdTimer belongs to this holder so setTimer can cancel it
     * before starting a new one.
     */
    inner class NewTaskViewHolder(taskView: View) : RecyclerView.ViewHolder(taskView) {
        val tvTaskTimeAndType: TextView = taskView.findViewById(com.truckfix.driver.R.id.tvTimeAndType)
        val tvTaskAddress: TextView = taskView.findViewById(com.truckfix.driver.R.id.tvAddress)
        val vVerticalSeparator: View = taskView.findViewById(R.id.vSeparator)
        val imgDot: ImageView = taskView.findViewById(R.id.imgDotPickup)
        val llBottomButtons: LinearLayout = taskView.findViewById(R.id.llBottomButtons)
        val llDecline: LinearLayout = taskView.findViewById(R.id.llDecline)
        val llAccept: LinearLayout = taskView.findViewById(R.id.llAccept)
        val tvTimerText: TextView = taskView.findViewById(R.id.tvTimer)
        val rlRoot: RelativeLayout = taskView.findViewById(R.id.rlRoot)
        val tvAccept: TextView = taskView.findViewById(R.id.tvAccept)

        val vBottomLine: View = taskView.findViewById(R.id.vBottomLine)
        val llKeyValue: LinearLayout = taskView.findViewById(R.id.llKeyValue)
        val vKeyValueLine: View = taskView.findViewById(R.id.vKeyValueLine)
        var cdTimer: CountDownTimer? = null
        val tvTaskDistance: TextView = taskView.findViewById(R.id.tvtaskDistance)
        val tvDecline: TextView = taskView.findViewById(R.id.tvDeclineLabel)
    }

    /**
     * Holds the single title view of a header row.
     */
    inner class ListTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvListTitle: TextView = itemView.findViewById(R.id.tvJustNow)

    }

}
