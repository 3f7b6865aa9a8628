package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.adapter.NewTasksAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.model.FullDayTaskData
import com.obvalin.model.NewTask
import com.obvalin.model.NewTaskData
import com.obvalin.model.Task
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * Screen that lists new task groups, lets the user close it with llClose or back, and reacts to
 * status changes reported by TaskNotificationDialog; everything it shows is rebuilt from
 * newTaskData, which it shares with appManager.globalNewTaskData.
 */
class NewTaskActivity : BaseActivity(), View.OnClickListener, TaskNotificationDialog.Listener {

    private lateinit var rvNewTasks: RecyclerView
    private lateinit var tvNewTasks: TextView
    private lateinit var tvNewTaskLabel: TextView
    private var newTasksAdapter: NewTasksAdapter? = null
    private val TAG = NewTaskActivity::class.java.name

    /**
     * Guards refreshData against starting a second load while one is running; render clears it
     * when it finishes.
     */
    private var isRefreshing = false
    /**
     * Tasks whose just_now is not 1; populateData and refreshTaskList fill and trim this list in
     * place.
     */
    private val timeSortedTasksList = ArrayList<NewTask>()
    /**
     * Tasks with just_now == 1, shown in their own section above the time sorted ones.
     */
    private val latestTaskList = ArrayList<NewTask>()
    /**
     * Rows handed to the adapter: the two sections plus dummy header rows, rebuilt on every
     * render.
     */
    private val allTaskList = ArrayList<NewTask>()
    /**
     * Counts task groups (the inner lists of newTaskData.newTasks), not single tasks.
     */
    private var newTasksCount = 0
    private var newTaskData: NewTaskData? = null
    private var isRefreshHome = false
    private var reasonRefreshHome: String? = null
    /**
     * Starts at 1 and grows by each count passed to setRefreshHome; performBackAction sends it to
     * the home refresh.
     */
    private var refreshExtraLimit = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_task)
        initializeData()
    }

    /**
     * Binds the views, sets the singular label, clears appManager timers, then shows the cached
     * global data if it has groups, or else fetches from the server with the loader shown.
     */
    private fun initializeData() {
        rvNewTasks = findViewById(R.id.rvNewTasks)
        val mLayoutManager = LinearLayoutManagerWithSmoothScroller(this)
        mLayoutManager.isAutoMeasureEnabled = true
        rvNewTasks.layoutManager = mLayoutManager
        tvNewTasks = findViewById(R.id.tvNewTasks)
        tvNewTaskLabel = findViewById(R.id.tvNewTaskLabel)

        val targetString: String = if (appManager.isEnglishLanguage(this)) {
            "${Restring.getString(this, R.string.new_text)} ${appManager.callTaskas(this)}"
        } else {
            Restring.getString(this, R.string.new_tasks)
        }
        tvNewTaskLabel.text = targetString

        findViewById<LinearLayout>(R.id.llClose).setOnClickListener(this)
        appManager.clearAllTimer()
        if (appManager.globalNewTaskData != null) {
            newTaskData = appManager.globalNewTaskData
            if (Utils.isEmpty(newTaskData?.newTasks)) {
                loadTasksFor(true)
            } else {
                newTasksCount = newTaskData?.newTasks?.size ?: 0
                populateData()
            }
        } else {
            loadTasksFor(true)
        }
    }

    /**
     * Runs the whole setup again, so a cached non-empty globalNewTaskData is shown again without a
     * network call.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.e(TAG, "on New Intent")
        initializeData()
    }

    private fun loadTasksFor(showLoader: Boolean) {
        var commonParams: CommonParams?
        val date = DateUtils.getInstance().todaysDate.split(" ".toRegex()).toTypedArray()[0]
        commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("date", date)
                .build()
        RestClient.getApiInterface(this).getNewTasks(commonParams.map).enqueue(object : ResponseResolver<CommonResponse>(this, showLoader, false) {
            public override fun success(commonResponse: CommonResponse) {
                try {
                    newTaskData = commonResponse.toResponseModel(NewTaskData::class.java) as NewTaskData
                    if (newTaskData?.newTasks != null) {
                        // Stamps each task with the moment it was received and copies the server's
                        // seconds left into parentJobTimer as a Long.
                        for (newTaskList in newTaskData?.newTasks?.iterator()!!) {
                            for (task in newTaskList) {
                                task.push_time = System.currentTimeMillis()
                                task.parentJobTimer = task.time_left_in_seconds.toLong()
                            }
                        }
                    }
                    // The cache is written before rendering, so initializeData and
                    // onTaskStatusChanged can reuse this response later.
                    appManager.globalNewTaskData = newTaskData
                    if (newTaskData?.newTasks == null) {
                        newTasksCount = 0
                        // With no groups, render takes its empty branch, which closes the screen
                        // after 100 ms.
                        render(null, null, 100, false)
                    } else {
                        newTasksCount = newTaskData?.newTasks?.size ?: 0
                        populateData()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A parse failure is handled like an empty response: the screen closes after
                    // 100 ms, and a snackbar says the response could not be parsed.
                    render(null, null, 100, false)
                    Utils.snackBar(this@NewTaskActivity, Restring.getString(this@NewTaskActivity, R.string.failed_to_parse_response), window.decorView.findViewById(android.R.id.content), 0)
                }
            }

            override fun failure(error: APIError<*>) {
                // Any API failure also closes the screen through render's empty branch.
                render(null, null, 100, false)
            }
        })
    }

    /**
     * Makes two passes over newTaskData: the first drops expired groups and recounts them, and the
     * second tags each task and sorts it into one of the two sections before rendering.
     */
    internal fun populateData() {
        try {
            timeSortedTasksList.clear()
            latestTaskList.clear()
            if (newTaskData != null) {
                if (!Utils.isEmpty(newTaskData?.newTasks)) {
                    val tempTaskLists = ArrayList<List<NewTask>>()
                    for (newTaskList in newTaskData?.newTasks!!) {
                        var isExpired = false
                        for (task in newTaskList) {
                            // Time left is recomputed from the stored values; if any task in a
                            // group has expired, the whole group is dropped. For example, a group
                            // of three whose second task has expired is removed entirely.
                            task.time_left_in_seconds = appManager.getTimeLeftInSeconds(task)
                            Log.e(TAG, "After Calculation :: ${task.job_id}  ${task.isTimerExpired}")
                            if (task.isTimerExpired) {
                                isExpired = task.isTimerExpired
                            }
                        }
                        if (isExpired) {
                            tempTaskLists.add(newTaskList)
                        }
                    }
                    // Removal happens after the loop, so the list is not changed while it is being
                    // iterated.
                    newTaskData?.newTasks?.removeAll(tempTaskLists)
                    newTasksCount = newTaskData?.newTasks?.size ?: 0
                    appManager.globalNewTaskData = newTaskData
                } else newTasksCount = 0
            } else newTasksCount = 0

            if (newTaskData != null) {
                if (!Utils.isEmpty(newTaskData?.newTasks)) {
                    var i = 0
                    val l = newTaskData?.newTasks?.size!! - 1
                    while (i <= l) {
                        val newTaskList = newTaskData?.newTasks!![i]
                        var j = 0
                        val n = newTaskList.size - 1
                        while (j <= n) {
                            val newTask = newTaskList[j]
                            // A one-task group gets ONLY_TASK. In longer groups, index 0 gets
                            // FIRST_TASK and the last index gets LAST_TASK. Middle tasks keep
                            // whatever status they already had, so in a group of three, index 1 is
                            // left unchanged.
                            if (newTaskList.size == 1) {
                                newTask.linkedLineStatus = Constants.TASK_LINKING_STATUS.ONLY_TASK.status
                            } else if (j == 0) {
                                newTask.linkedLineStatus = Constants.TASK_LINKING_STATUS.FIRST_TASK.status
                            } else if (j == newTaskList.size - 1) {
                                newTask.linkedLineStatus = Constants.TASK_LINKING_STATUS.LAST_TASK.status
                            }
                            // Every task in a group carries the first task's job_id as an Int;
                            // refreshTaskList matches on this to remove a whole group.
                            newTask.parentJobID = Utils.toInt(newTaskList[0].job_id)
                            if (newTask.just_now == 1) {
                                latestTaskList.add(newTaskList[j])
                            } else timeSortedTasksList.add(newTaskList[j])
                            // Each task records its group size.
                            newTask.job_count = newTaskList.size
                            j++
                        }
                        rvNewTasks.visibility = View.VISIBLE
                        i++
                    }
                }
            }
            // Passes the member lists themselves, so later refreshTaskList calls trim the same
            // lists that were rendered.
            render(timeSortedTasksList, latestTaskList, 100, false)
        } catch (e: Exception) {
            e.printStackTrace()
            render(null, null, 100, false)
            Utils.snackBar(this, Restring.getString(this, R.string.failed_to_parse_response), window.decorView.findViewById(android.R.id.content), 0)
        }
    }

    /**
     * Only records the request; performBackAction carries it out when the screen closes. Each call
     * adds newTasksCount to the extra limit, so limits from repeated calls accumulate.
     */
    fun setRefreshHome(reason: String?, isRefreshHome: Boolean, newTasksCount: Int) {
        this.reasonRefreshHome = reason
        refreshExtraLimit += newTasksCount
        this.isRefreshHome = isRefreshHome
    }

    /**
     * Synchronized on the activity, so two renders never interleave.
     */
    @Synchronized
    internal fun render(timeSortedTasksList: ArrayList<NewTask>?, latestTasksList: ArrayList<NewTask>?, timer: Int, openTaxiTask: Boolean) {
        try {
            Log.e(TAG, "render")
            // The screen counts as empty if there are no groups or both sections are empty. Its
            // shared cache list is cleared and the screen is closed or handed off, but execution
            // does not return here: the label and list below are still updated.
            if (newTasksCount <= 0 || (Utils.isEmpty(timeSortedTasksList).and(Utils.isEmpty(latestTasksList)))) {
                if (appManager.globalNewTaskData != null) {
                    appManager.globalNewTaskData.newTasks = null
                }
                setResult(Activity.RESULT_OK)
                rvNewTasks.visibility = View.GONE
                // Only a caller that asks to open a taxi task, on a screen started with
                // is_from_home, checks for a single running taxi task instead of closing after the
                // delay.
                if (openTaxiTask && intent.getBooleanExtra("is_from_home", false)) {
                    getTaskDetails()
                } else Handler().postDelayed({ performBackAction() }, timer.toLong())
            }
            // refreshTaskList can push the count below zero, so it is clamped before being
            // displayed.
            if (newTasksCount < 0) {
                newTasksCount = 0
            }
            tvNewTasks.text = "" + newTasksCount
            val targetString: String
            // For more than one group, English builds the plural by appending s_word; other
            // languages use the new_tasks string.
            if (newTasksCount > 1) {
                targetString = if (appManager.isEnglishLanguage(this)) {
                    "${Restring.getString(this, R.string.new_text)} ${appManager.callTaskas(this)}${Restring.getString(this, R.string.s_word)}"
                } else {
                    Restring.getString(this, R.string.new_tasks)
                }
                tvNewTaskLabel.text = targetString
            } else {
                targetString = if (appManager.isEnglishLanguage(this)) {
                    "${Restring.getString(this, R.string.new_text)} ${appManager.callTaskas(this)}"
                } else {
                    Restring.getString(this, R.string.new_task)
                }
                tvNewTaskLabel.text = targetString
            }
            allTaskList.clear()

            // A dummy NewTask with just_now 1 acts as the header of the just-now section.
            if (latestTasksList != null && latestTasksList.isNotEmpty()) { //for just now tasks
                val latestTaskSection = NewTask()
                latestTaskSection.isDummyTask = true
                latestTaskSection.just_now = 1
                allTaskList.add(latestTaskSection)
                allTaskList.addAll(latestTasksList)
            }

            //for tasks between approved time
            if (timeSortedTasksList != null && timeSortedTasksList.isNotEmpty()) {
                // The second header is added only when both sections exist. For example, 2 latest
                // and 3 timed tasks give [header1, L, L, header0, T, T, T], which is 7 rows.
                if (latestTasksList != null && latestTasksList.isNotEmpty()) {
                    val timeTaskSection = NewTask()
                    timeTaskSection.isDummyTask = true
                    timeTaskSection.just_now = 0
                    allTaskList.add(timeTaskSection)
                }
                allTaskList.addAll(timeSortedTasksList)
            }

            if (allTaskList.isNotEmpty()) {
                rvNewTasks.visibility = View.VISIBLE
                // The adapter is created once; later renders pass the same allTaskList instance to
                // refreshDataAdapterSet.
                if (newTasksAdapter == null) {
                    newTasksAdapter = NewTasksAdapter(this, allTaskList, newTaskData)
                    rvNewTasks.adapter = newTasksAdapter
                } else newTasksAdapter?.refreshDataAdapterSet(rvNewTasks, allTaskList, newTaskData)
            } else {
                rvNewTasks.visibility = View.GONE
            }
        } catch (ex: Exception) {
            // Any error hides the list and closes the screen after the given delay.
            ex.printStackTrace()
            rvNewTasks.visibility = View.GONE
            Handler().postDelayed({ performBackAction() }, timer.toLong())
        }
        // Always cleared, even after an error, so the next refreshData can start a load.
        isRefreshing = false
    }

    /**
     * Loads the whole day's tasks and merges routed_tasks and then data into one flat list, to
     * decide whether a single in-progress taxi task should be returned to the caller.
     */
    private fun getTaskDetails() {
        val fleetInfo = AppManager.getInstance().fleetInfo
        var commonParams: CommonParams?
        var date = DateUtils.getInstance().todaysDate
        date = date.split(" ".toRegex()).toTypedArray()[0]
        commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("user_id", fleetInfo.user_id)
                .add("fleet_id", Utils.toInt(fleetInfo.fleet_id))
                .add("date", date)
                .add("version", "v2")
                .build()

        RestClient.getApiInterface(this).viewTaskForDate(commonParams.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, false, false) {
                    override fun success(commonResponse: CommonResponse) {
                        ProgressDialog.dismiss()
                        try {
                            // Groups are flattened in order, so task holds every task of the day
                            // with no grouping.
                            val taskData = commonResponse.toResponseModel(FullDayTaskData::class.java) as FullDayTaskData
                            val tasks = ArrayList<List<Task>>()
                            val task = ArrayList<Task>()
                            if (taskData.routed_tasks != null) {
                                if (taskData.routed_tasks.isNotEmpty())
                                    tasks.addAll(taskData.routed_tasks)
                            }
                            if (taskData.data != null) {
                                if (taskData.data.isNotEmpty())
                                    tasks.addAll(taskData.data)
                            }
                            for (taskList in tasks) {
                                task.addAll(taskList)
                            }

                            // Only when exactly one task exists across all groups, and it is both
                            // a taxi task and in progress, is it returned as a Parcelable extra
                            // keyed by the Task class name.
                            if (task.size == 1 && task[0].isTaxiTask && task[0].isInProgress) {
                                val bundle = Bundle()
                                bundle.putParcelable(Task::class.java.name, task[0])
                                val intent = Intent()
                                intent.putExtras(bundle)
                                setResult(Activity.RESULT_OK, intent)
                                // This path finishes directly, so performBackAction's home refresh
                                // result, adapter timer cleanup and exit animation are not run.
                                finish()
                            } else performBackAction()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            performBackAction()
                        }
                    }

                    override fun failure(error: APIError<*>) {
                        isRefreshing = false
                        // A failed lookup drops the shared cache, so the next setup fetches fresh
                        // data.
                        AppManager.getInstance().globalNewTaskData = null
                        performBackAction()
                    }
                })
    }

    override fun onBackPressed() {
        appManager.logFirebaseEvent("action_settings_android_back")
        performBackAction()
    }

    /**
     * If a home refresh is pending, it sets a result with the reason and limit and also asks
     * AppManager to refresh. The flag is then reset, so a repeated call does not refresh twice.
     * Every call finishes the screen and stops the adapter's countdown timers.
     */
    fun performBackAction() {
        if (isRefreshHome) {
            val intent = Intent(this, HomeActivity::class.java)
            intent.putExtra("home_refresh", reasonRefreshHome)
            intent.putExtra("task_refresh_extra_limit", refreshExtraLimit)
            setResult(Activity.RESULT_OK, intent)
            AppManager.getInstance().refreshHomeData(this, reasonRefreshHome, refreshExtraLimit)
            isRefreshHome = false
            reasonRefreshHome = null
        }
        finish()
        newTasksAdapter?.clearCounterTimers()
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.llClose -> performBackAction()
            else -> {
            }
        }
    }

    /**
     * Ignored while a load or render is still running; isRefreshing is reset by render.
     */
    fun refreshData(showLoader: Boolean) {
        if (!isRefreshing) {
            isRefreshing = true
            loadTasksFor(showLoader)
        }
    }

    /**
     * Removes every task of the group with parentJobID jobID from the section chosen by justNow.
     * It then removes that group from newTaskData and re-renders, which closes the screen if
     * nothing is left.
     */
    fun refreshTaskList(jobID: Int, justNow: Int, timer: Int, openTaxiTask: Boolean) {
        try {
            Log.e(TAG, "Refresh Tasklist")
            if (justNow == 1) {
                val resultArrayList = ArrayList<NewTask>()
                for (task in latestTaskList) {
                    if (task.parentJobID != jobID) resultArrayList.add(task)
                }
                latestTaskList.clear()
                if (resultArrayList.size > 0) latestTaskList.addAll(resultArrayList)
            } else {
                val resultArrayList = ArrayList<NewTask>()
                for (task in timeSortedTasksList) {
                    if (task.parentJobID != jobID) resultArrayList.add(task)
                }
                timeSortedTasksList.clear()
                if (resultArrayList.size > 0) timeSortedTasksList.addAll(resultArrayList)
            }
            // A provisional decrement; it is replaced by the real group count below whenever
            // newTaskData still has groups.
            newTasksCount--

            if (newTaskData != null) {
                if (!Utils.isEmpty(newTaskData?.newTasks)) {
                    var tempNewTaskList: List<NewTask>? = null
                    // job_id strings are compared to jobID ignoring case, so 42 matches "42". The
                    // break only leaves the inner loop, so if several groups match, the last one
                    // wins.
                    for (newTaskList in newTaskData?.newTasks!!) {
                        var j = 0
                        val n = newTaskList.size - 1
                        while (j <= n) {
                            val task = newTaskList[j]
                            if (task.job_id.equals(jobID.toString(), true)) {
                                tempNewTaskList = newTaskList
                                break
                            }
                            ++j
                        }
                    }
                    tempNewTaskList?.let {
                        newTaskData?.newTasks?.remove(it)
                        appManager.globalNewTaskData = newTaskData
                    }
                    newTasksCount = newTaskData?.newTasks?.size ?: 0
                }
            }

            // Set before render so that refreshData calls made during the render are ignored;
            // render clears it at the end.
            isRefreshing = true

            if (newTasksCount < 0) {
                newTasksCount = 0
            }
            tvNewTasks.text = "" + newTasksCount
            render(timeSortedTasksList, latestTaskList, timer, openTaxiTask)
        } catch (e: Exception) {
            e.printStackTrace()
            isRefreshing = true
            render(timeSortedTasksList, latestTaskList, timer, openTaxiTask)
        }
    }

    /**
     * Purposes 1 and 2 redraw from the cached global data without a network call, unless the cache
     * is null. Every other purpose, and a missing cache, fetches again without a loader.
     */
    override fun onTaskStatusChanged(purpose: Int, backpack: Bundle?) {
        when (purpose) {
            1, 2 -> {
                Log.e(TAG, "onTaskStatusChanged")
                if (appManager.globalNewTaskData != null) {
                    newTaskData = appManager.globalNewTaskData
                    newTasksCount = newTaskData?.newTasks?.size ?: 0
                    populateData()
                } else refreshData(false)
            }
            else -> refreshData(false)
        }
    }

}
