/*
 * Lists one day's tasks for the agent and hosts the side menu, the notification badge and the duty
 * switch. render reads FleetInfo from the intent or AppManager and restores a saved date. It then
 * binds the views, builds the menu, registers the refresh receiver, may sync pending offline work,
 * and calls loadTasks. loadTasks asks viewTaskForDate for the selected day, and showTasks flattens
 * the server's route and linked groups into one adapter list, marks each task's place in its group
 * and stores the day in the offline cache. selectedDay and shownToday are shared by every date
 * control: shownToday lets a reload after midnight move a screen left on Today to the new today.
 * Results from child screens, the swipe and the broadcast all end in loadTasks.
 */
package com.obvalin

import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvalin.activities.AgentIncentivesActivity
import com.obvalin.activities.AgentTagBasedIncentivesActivity
import com.obvalin.activities.AgentWalletActivity
import com.obvalin.activities.CapacityActivity
import com.obvalin.activities.CreateTaskActivity
import com.obvalin.activities.EarningsActivity
import com.obvalin.activities.FreeLancerTaskActivity
import com.obvalin.activities.HeatMapActivity
import com.obvalin.activities.NewTaskActivity
import com.obvalin.activities.PayoutActivity
import com.obvalin.activities.ProfileActivity
import com.obvalin.activities.ScheduleActivity
import com.obvalin.activities.StripeHistoryActivity
import com.obvalin.activities.TaxiActivity
import com.obvalin.adapter.TasksAsListAdapter
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants.TASK_LINKING_STATUS
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.NotificationOperations
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.ChangeFleetStatus
import com.obvalin.model.Filters
import com.obvalin.model.FleetInfo
import com.obvalin.model.FullDayTaskData
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The agent's home: the tasks of the chosen day (today at first; previous/next day or a date
 * picker for another), the count of stored notifications, the agent's duty switch, and the side
 * menu that opens every other screen. It loads the day again when a child screen returns home_refresh or
 * reload_tasks_list, and on the local broadcast AppManager.ACTION_HOME_REFRESH.
 */
class HomeActivity : BaseActivity(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Bound once in render; every method that touches these views needs render to have run first.
     */
    private lateinit var tvSelectedDate: TextView
    private lateinit var tvNoTasks: TextView
    private lateinit var tvNotificationBadge: TextView
    private lateinit var srlTasks: SwipeRefreshLayout
    private lateinit var svMenu: ScrollView
    private lateinit var llMenu: LinearLayout
    private lateinit var swDuty: SwitchCompat
    private lateinit var tasksAdapter: TasksAsListAdapter

    /**
     * Null when neither the intent nor AppManager has one; loadTasks then requests nothing and the
     * menu leaves out the entries that depend on fleet flags.
     */
    private var fleetInfo: FleetInfo? = null
    /**
     * The day listed, changed in place by changeDay, pickDate and loadTasks, and read back through
     * selectedDate as yyyy-MM-dd.
     */
    private val selectedDay: Calendar = Calendar.getInstance()
    /** The date shown as "Today" when the day last loaded (null when another day was shown). */
    private var shownToday: String? = null
    /** The day's tasks as the server groups them (each route, then each set of linked tasks). */
    private val taskGroups = ArrayList<ArrayList<Task>>()
    /** The payout method PayoutActivity returned last (-1 none), handed back to it as transferMode. */
    private var payoutMode = -1
    /**
     * Created on first use inside manageNotificationBadge's UI-thread block, so it is only touched
     * from the main thread.
     */
    private var notificationOperations: NotificationOperations? = null

    /**
     * Registered in render and unregistered in onDestroy; each ACTION_HOME_REFRESH sent through
     * LocalBroadcastManager reloads whichever day is selected.
     */
    private val homeRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadTasks()
        }
    }

    /**
     * The passed layout id is ignored; this screen always uses activity_home.
     */
    override fun init(layoutResourceId: Int) {
        super.init(R.layout.activity_home)
    }

    override fun render(savedInstanceState: Bundle?) {
        val extras = intent.extras
        // The extra is keyed by FleetInfo's class name, the same key fleetBundle writes; a found
        // value is copied into appManager so later reads see this screen's fleet.
        fleetInfo = extras?.getParcelable<FleetInfo>(FleetInfo::class.java.name) ?: appManager.getFleetInfo(this)
        if (fleetInfo != null) appManager.fleetInfo = fleetInfo
        savedInstanceState?.getString(SELECTED_DATE)?.let {
            // Parsed with the same DATE_FORMAT and Locale.ENGLISH that selectedDate formats with,
            // so the string saved in onSaveInstanceState round-trips to the same day.
            selectedDay.time = SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(it)!!
        }

        tvSelectedDate = findViewById(R.id.tvSelectedDate)
        tvNoTasks = findViewById(R.id.tvNoTasks)
        tvNotificationBadge = findViewById(R.id.tvNotificationBadge)
        srlTasks = findViewById(R.id.srlTasks)
        svMenu = findViewById(R.id.svMenu)
        llMenu = findViewById(R.id.llMenu)
        swDuty = findViewById(R.id.swDuty)
        val rvTasks = findViewById<RecyclerView>(R.id.rvTasks)
        rvTasks.layoutManager = LinearLayoutManager(this)
        // Starts empty; showTasks fills it through refreshAdapterDataSet after each load.
        tasksAdapter = TasksAsListAdapter(this, ArrayList(), false)
        rvTasks.adapter = tasksAdapter
        srlTasks.setOnRefreshListener(this)
        // One listener for all these views; onClick tells them apart by id.
        Utils.setOnClickListener(this, findViewById(R.id.tvMenu), findViewById(R.id.tvNotifications),
                findViewById(R.id.tvPreviousDay), findViewById(R.id.tvNextDay), tvSelectedDate, swDuty)
        tvNoTasks.text = Restring.getString(this, R.string.no_task_message)
        // Runs after fleetInfo is set above, because the menu reads its feature flags.
        buildMenu()
        LocalBroadcastManager.getInstance(this).registerReceiver(homeRefreshReceiver, IntentFilter(AppManager.ACTION_HOME_REFRESH))

        // Work left in the offline cache from before goes to the server first; its end refreshes
        // home through RealmOperations.refreshTasksFragment.
        if (extras != null && extras.getBoolean("is_first_time_home_open") && RealmOperations.isPending(this)) {
            RealmOperations.syncPendingTask(this, true, "home_first_open")
        }
        // The first load of the restored or current day.
        loadTasks()
    }

    override fun onResume() {
        super.onResume()
        // The badge and switch are read from stored state on every return, so they match whatever
        // changed while another screen was open.
        manageNotificationBadge()
        showFleetStatus()
        // Only a screen left on Today across a date change reloads here; other returns reload
        // through onActivityResult or the broadcast.
        if (todayPassed) loadTasks()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stored as yyyy-MM-dd and parsed back in render.
        outState.putString(SELECTED_DATE, selectedDate)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Pairs with the registration in render so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(homeRefreshReceiver)
        super.onDestroy()
    }

    /** The search and sort the agent saved for the task list (null when none). */
    fun getFilter(): Filters? = Dependencies.getFilters(this)

    /** The group of tasks (route or linked pickups and deliveries) of the day that holds task. */
    fun getParentTaskList(task: Task): ArrayList<Task> {
        // A task is matched by job_id. Tasks listed from the offline cache after a failed load are
        // in no group, because showTasks clears taskGroups first, so they get an empty list.
        for (group in taskGroups) {
            // A copy is returned, so the caller can change it without altering the groups kept
            // here.
            if (group.any { it.job_id == task.job_id }) return ArrayList(group)
        }
        return ArrayList()
    }

    /** Shows the number of stored notifications on the badge; callable from any thread. */
    fun manageNotificationBadge() {
        // Wrapped in runOnUiThread so pushes or services on other threads can call it; the badge
        // shows the total count and hides at zero.
        runOnUiThread {
            if (notificationOperations == null) notificationOperations = NotificationOperations(this)
            val count = notificationOperations!!.allNotifications.size
            tvNotificationBadge.text = count.toString()
            tvNotificationBadge.visibility = if (count > 0) View.VISIBLE else View.GONE
        }
    }

    /** Shows the saved duty status on the switch; callable from any thread. */
    fun showFleetStatus() {
        // Also used after a failed change to put the switch back on the last saved status.
        runOnUiThread { swDuty.isChecked = appManager.getFleetStatus(this) }
    }

    /** Sends the duty the agent switched to; the server's answer applies it (tracking starts or stops), a failure shows the saved one again. */
    private fun changeFleetStatus(isOnDuty: Boolean) {
        // is_available is sent as 1 for on duty and 0 for off.
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("is_available", if (isOnDuty) 1 else 0)
                .build()
        RestClient.getApiInterface(this).changeFleetStatus(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
                    override fun success(commonResponse: CommonResponse) {
                        // The saved status changes only after the server accepts; the switch
                        // already shows the new state from the agent's tap.
                        appManager.setFleetStatus(this@HomeActivity, isOnDuty)
                        // A pop-up message is shown only when the response carries one with
                        // isActive equal to 1.
                        commonResponse.toResponseModel(ChangeFleetStatus::class.java)?.popUpMessage?.let {
                            if (it.isActive == 1) Utils.snackBar(this@HomeActivity, it.message, 1)
                        }
                    }

                    override fun failure(error: APIError<*>?) {
                        // The tap already flipped the switch, so it is reset to the saved,
                        // unchanged status.
                        showFleetStatus()
                    }
                })
    }

    /**
     * Recomputed on each read, so it always follows selectedDay; the same string is sent to the
     * server and used as the cache key.
     */
    private val selectedDate: String
        get() = DateUtils.getInstance().getFormattedDate(selectedDay.time, DATE_FORMAT)

    /** Home was left on Today and the date has changed since. */
    private val todayPassed: Boolean
        get() = shownToday.let { it != null && it != DateUtils.getInstance().getFormattedDate(Calendar.getInstance().time, DATE_FORMAT) }

    private fun loadTasks() {
        // Without fleet info there is no user or fleet id to send, so nothing is requested.
        val info = fleetInfo ?: return
        // Home left on Today moves to the new today once the date has changed, whatever reloads it.
        if (todayPassed) selectedDay.time = Calendar.getInstance().time
        // The header and shownToday are updated before the request, so they follow the day being
        // asked for.
        showSelectedDate()
        // fleet_id goes through Utils.toInt; the date is the yyyy-MM-dd form of selectedDay.
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("user_id", info.user_id)
                .add("fleet_id", Utils.toInt(info.fleet_id))
                .add("date", selectedDate)
                .add("version", "v2")
                .build()
        RestClient.getApiInterface(this).viewTaskForDate(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
                    override fun success(commonResponse: CommonResponse) {
                        // A null model reaches showTasks as null data, which lists nothing from
                        // the server.
                        showTasks(commonResponse.toResponseModel(FullDayTaskData::class.java))
                    }

                    // With no error object the caching check gets status code 0; without caching
                    // the list comes out empty.
                    override fun failure(error: APIError<*>?) {
                        // With caching on and no network, the day kept on the device is listed.
                        showTasks(null, if (appManager.isCachingRequiredForTask(this@HomeActivity, error?.statusCode ?: 0))
                            RealmOperations.getTasksOfDate(this@HomeActivity, selectedDate) else emptyList())
                    }
                })
    }

    /**
     * Lists the day's tasks group by group, routes first, each task marked with its place in its
     * group for the connecting lines. With the fleet's isActiveTask, completed tasks are left out.
     */
    private fun showTasks(data: FullDayTaskData?, cached: List<Task> = emptyList()) {
        // The spinner stops on both the success and failure paths, since both end here.
        srlTasks.isRefreshing = false
        // Rebuilt from scratch so getParentTaskList sees exactly the groups listed now.
        taskGroups.clear()
        // Routed groups go in before the other groups, which sets the order on screen.
        data?.routed_tasks?.let { taskGroups.addAll(it) }
        data?.data?.let { taskGroups.addAll(it) }
        // Cached tasks from a failed load come first and keep whatever link status they were
        // stored with.
        val tasks = ArrayList<Task>(cached)
        for (group in taskGroups) {
            // removeAll changes the stored group itself, so getParentTaskList also leaves
            // completed tasks out, and link positions are counted after removal: in a group of
            // three with the first completed, the other two become FIRST and LAST.
            if (fleetInfo?.isActiveTask == true) group.removeAll { it.isCompleted }
            for ((i, task) in group.withIndex()) {
                // Worked example: a group of one is ONLY_TASK; a group of three gives FIRST_TASK,
                // NONE, LAST_TASK.
                task.linkedLineStatus = when {
                    group.size == 1 -> TASK_LINKING_STATUS.ONLY_TASK
                    i == 0 -> TASK_LINKING_STATUS.FIRST_TASK
                    i == group.size - 1 -> TASK_LINKING_STATUS.LAST_TASK
                    else -> TASK_LINKING_STATUS.NONE
                }.status
                tasks.add(task)
            }
        }
        tasksAdapter.refreshAdapterDataSet(tasks, false)
        // The empty message shows whenever nothing was listed, whether from the server or the
        // cache.
        tvNoTasks.visibility = if (tasks.isEmpty()) View.VISIBLE else View.GONE
        // The offline cache holds the day shown, so tasks open without network; it is not
        // replaced while it still holds work that has not reached the server.
        if (data != null && appManager.isCachingEnable(this) && !RealmOperations.isPending(this)) {
            RealmOperations.saveTaskInDb(this, tasks, selectedDate)
        }
    }

    private fun showSelectedDate() {
        // shownToday holds today's date only when the selected day is today and null otherwise,
        // which is what todayPassed tests.
        val today = DateUtils.getInstance().getFormattedDate(Calendar.getInstance().time, DATE_FORMAT)
        shownToday = today.takeIf { selectedDate == it }
        // Today gets the translated label; any other day is written as EEE, d MMM yyyy in the
        // device locale.
        tvSelectedDate.text = if (selectedDate == today) Restring.getString(this, R.string.today)
        else DateUtils.getInstance().getFormattedDate(selectedDay.time, "EEE, d MMM yyyy", Locale.getDefault())
    }

    /** The day an agent's pick counts from: the new today when Home was left on Today before midnight; the pick then stays. */
    private fun pickedDay(): Calendar {
        // Clearing shownToday stops loadTasks from moving the day again. Shown on day D and picked
        // after midnight, next day becomes D+1 plus one, that is D+2, and loadTasks keeps it.
        if (todayPassed) selectedDay.time = Calendar.getInstance().time
        shownToday = null
        return selectedDay
    }

    private fun changeDay(days: Int) {
        // Calendar.add rolls months and years, so the next day after the last of a month is the
        // first of the next.
        pickedDay().add(Calendar.DATE, days)
        loadTasks()
    }

    private fun pickDate() {
        // The picker opens on the new today when Home was left on Today before midnight, and on
        // the selected day otherwise.
        val from = if (todayPassed) Calendar.getInstance() else selectedDay
        DatePickerDialog(this, { _, year, month, day ->
            pickedDay().set(year, month, day)
            loadTasks()
        }, from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * A swipe reloads the same selected day.
     */
    override fun onRefresh() {
        loadTasks()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The menu is shown or hidden in place; onBackPressed and every entry's click also
            // hide it.
            R.id.tvMenu -> svMenu.visibility = if (svMenu.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            R.id.tvNotifications -> open(NotificationsActivity::class.java, null)
            R.id.tvPreviousDay -> changeDay(-1)
            R.id.tvNextDay -> changeDay(1)
            R.id.tvSelectedDate -> pickDate()
            // The click has already flipped the switch, so isChecked is the status the agent asked
            // for.
            R.id.swDuty -> changeFleetStatus(swDuty.isChecked)
        }
    }

    /**
     * One entry for each screen of the menu; an entry whose feature the fleet has turned off
     * (create task, earnings, Stripe transfers, schedule) is left out.
     */
    private fun buildMenu() {
        // Cleared first so a rebuild after Settings returns does not duplicate entries.
        llMenu.removeAllViews()
        // Read once, so the entries use the fleet info of this build; the menu is rebuilt when
        // Settings returns a new one.
        val info = fleetInfo
        addMenuEntry(R.string.new_tasks) {
            // The result of this request may carry a Task, which onActivityResult opens on the
            // taxi screen.
            open(NewTaskActivity::class.java, Bundle().apply { putBoolean("is_from_home", true) }, REQUEST_NEW_TASKS)
        }
        addMenuEntry(R.string.home_freelance_jobs) {
            // The freelance screen gets the selected day; its RESULT_OK reloads the list.
            open(FreeLancerTaskActivity::class.java, Bundle().apply { putString("selected_date", selectedDate) }, REQUEST_FREELANCE)
        }
        if (AccessControl.isCreateTask(this)) addMenuEntry(R.string.home_create_task) {
            open(CreateTaskActivity::class.java, fleetBundle())
        }
        if (info != null && info.isEarningsEnable) addMenuEntry(R.string.earnings) {
            open(EarningsActivity::class.java, Bundle().apply {
                // Task earnings are always enabled here; the hourly and meal add-ons follow the
                // fleet info.
                putBoolean("isTaskEarningsEnable", true)
                putBoolean("isAgentHourlyEarningAddonEnabled", info.isAgentHourlyEarningAddonEnabled)
                putBoolean("isMealEarningsEnable", info.isAgentMealEarningAddonEnabled)
            })
        }
        addMenuEntry(R.string.agent_wallet) {
            open(AgentWalletActivity::class.java, Bundle().apply {
                // With no fleet info both add-on flags are sent as false.
                putBoolean("isAgentHourlyEarningAddonEnabled", info?.isAgentHourlyEarningAddonEnabled == true)
                putBoolean("isAgentMealEarningAddonEnabled", info?.isAgentMealEarningAddonEnabled == true)
            })
        }
        addMenuEntry(R.string.lbl_incentives) { open(AgentIncentivesActivity::class.java, null) }
        addMenuEntry(R.string.home_tag_incentives) { open(AgentTagBasedIncentivesActivity::class.java, null) }
        addMenuEntry(R.string.lbl_payout) {
            // The payout method returned last time is handed back, and REQUEST_PAYOUT's result
            // updates it.
            open(PayoutActivity::class.java, Bundle().apply { putInt("transferMode", payoutMode) }, REQUEST_PAYOUT)
        }
        if (info != null && info.isStripeConnect) addMenuEntry(R.string.home_transfer_history) {
            open(StripeHistoryActivity::class.java, Bundle().apply { putBoolean("is_from_side_menu", true) })
        }
        if (AccessControl.isReadSchedule(this)) addMenuEntry(R.string.lbl_schedule) {
            open(ScheduleActivity::class.java, fleetBundle())
        }
        addMenuEntry(R.string.heatmap) {
            open(HeatMapActivity::class.java, Bundle().apply { putInt("heatMap_type", 0) })
        }
        addMenuEntry(R.string.lbl_capacity) { open(CapacityActivity::class.java, null) }
        // Settings is given the fleet info and may return a changed one under REQUEST_SETTINGS.
        addMenuEntry(R.string.settings) { open(SettingsActivity::class.java, fleetBundle(), REQUEST_SETTINGS) }
        addMenuEntry(R.string.notifications_text) { open(NotificationsActivity::class.java, null) }
        addMenuEntry(R.string.home_profile) { open(ProfileActivity::class.java, fleetBundle()) }
        addMenuEntry(R.string.logout) { askUserToLogout() }
    }

    private fun addMenuEntry(labelId: Int, action: () -> Unit) {
        val entry = TextView(this)
        entry.text = Restring.getString(this, labelId)
        entry.textSize = 16f
        // 16 dp is turned into pixels by the screen density: at density 2.0 the padding is 32 px
        // on each side. The plain setTextSize call uses sp.
        val padding = (16 * resources.displayMetrics.density).toInt()
        entry.setPadding(padding, padding, padding, padding)
        entry.setOnClickListener {
            // The menu is closed before the action runs, so a screen opened from it starts with
            // the menu already hidden.
            svMenu.visibility = View.GONE
            action()
        }
        llMenu.addView(entry)
    }

    /**
     * Uses the FleetInfo class-name key that render reads; the value may be null when no fleet
     * info was found.
     */
    private fun fleetBundle() = Bundle().apply { putParcelable(FleetInfo::class.java.name, fleetInfo) }

    private fun open(screen: Class<*>, extras: Bundle?, requestCode: Int = REQUEST_SCREEN) {
        // Every screen is opened for a result; the default REQUEST_SCREEN only counts through the
        // home_refresh and reload_tasks_list extras.
        Transition.transitForResult(this, screen, requestCode, extras)
    }

    /** After the agent confirms, pending offline work is sent and RealmOperations then logs out. */
    private fun askUserToLogout() {
        OptionsDialog.Builder(this)
                .message(Restring.getString(this, R.string.are_you_sure_text))
                .positiveButton(Restring.getString(this, R.string.logout))
                .negativeButton(Restring.getString(this, R.string.cancel_text))
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(dialogId: Int, bundle: Bundle?) {
                        // Only the confirm button acts; the sync gets "logout" as its reason.
                        RealmOperations.syncPendingTask(this@HomeActivity, true, "logout")
                    }

                    override fun performNegativeAction(dialogId: Int, bundle: Bundle?) {}
                })
                .build()
                .show()
    }

    override fun onBackPressed() {
        // Back first closes an open menu and only leaves the screen when the menu is already
        // hidden.
        if (svMenu.visibility == View.VISIBLE) svMenu.visibility = View.GONE
        else super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Checked before the extras guard, because a RESULT_OK from the freelance screen may carry
        // no data.
        if (requestCode == REQUEST_FREELANCE && resultCode == RESULT_OK) loadTasks()
        // Without extras no other result applies.
        val extras = data?.extras ?: return
        when (requestCode) {
            // An in-progress taxi task found by the new-task screen opens on the taxi screen.
            REQUEST_NEW_TASKS -> extras.getParcelable<Task>(Task::class.java.name)?.let {
                // The taxi screen is opened with REQUEST_TAXI, the same code TasksAsListAdapter
                // uses.
                Transition.transitForResult(this, TaxiActivity::class.java, REQUEST_TAXI,
                        Bundle().apply { putParcelable(Task::class.java.name, it) })
            }
            REQUEST_SETTINGS -> extras.getParcelable<FleetInfo>(FleetInfo::class.java.name)?.let {
                // Both this screen and appManager take the new fleet info, and the menu is rebuilt
                // because its flags may have changed.
                fleetInfo = it
                appManager.fleetInfo = it
                buildMenu()
            }
            // Without a payout_mode extra the previous value stays.
            REQUEST_PAYOUT -> payoutMode = extras.getInt("payout_mode", payoutMode)
        }
        // The home_refresh key reloads the list whenever it is present, whatever its value;
        // reload_tasks_list must be true.
        if (extras.containsKey("home_refresh") || extras.getBoolean("reload_tasks_list", false)) {
            loadTasks()
        }
    }

    companion object {
        /**
         * The form of every date sent, saved and compared here.
         */
        private const val DATE_FORMAT = "yyyy-MM-dd"
        private const val SELECTED_DATE = "selected_date"
        /**
         * Request codes for the screens the menu opens; onActivityResult tells the results apart
         * by these codes.
         */
        private const val REQUEST_SCREEN = 600
        private const val REQUEST_NEW_TASKS = 601
        private const val REQUEST_SETTINGS = 602
        private const val REQUEST_PAYOUT = 603
        private const val REQUEST_FREELANCE = 604
        /** The request code TasksAsListAdapter opens the taxi screen with. */
        private const val REQUEST_TAXI = 552
    }
}
