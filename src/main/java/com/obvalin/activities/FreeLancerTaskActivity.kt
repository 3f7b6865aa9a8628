/*
 * Shows the freelance tasks available for one day and lets the user accept or decline them, change
 * the day through a month calendar, and sort the list by time or distance. On create it reads an
 * optional date extra and the saved sorting filter, then fetches that day's tasks from the server
 * into allAvailableTaskList. updateList passes that list through the sorting step to renderUI,
 * which either fills the RecyclerView adapter or shows the empty state. Accept and decline actions
 * arrive from the adapter through changeJobStatus and remove the task locally once the server
 * succeeds, while managePush reloads the list or removes a task. Unsaved sorting choices exist
 * only as tick-icon visibility until Apply persists them.
 */
package com.obvalin.activities

import android.animation.Animator
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.obvalin.R
import com.obvalin.adapter.CalendarAdapter
import com.obvalin.adapter.FreelancerTaskAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants.TaskSortingFilter
import com.obvalin.appdata.Constants.TaskStatus
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.listener.CalenderListener
import com.obvalin.listener.OnJobStatusChangedListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.AppNotification
import com.obvalin.model.DateInfo
import com.obvalin.model.DateItem
import com.obvalin.model.DateTasks
import com.obvalin.model.Filters
import com.obvalin.model.FreeLancerTaskModel.Data
import com.obvalin.model.FreeLancerTaskModel.FreelancerTask
import com.obvalin.model.NewTask
import com.obvalin.plugin.MyGridView
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/**
 * The suppression covers the deprecated platform calls used below, such as Resources.getColor(int)
 * and the onBackPressed override.
 */
@Suppress("DEPRECATION")
class FreeLancerTaskActivity : BaseActivity(), View.OnClickListener, CalenderListener, OnJobStatusChangedListener {

    /**
     * Server order of the tasks for the shown day. Sorting always works on a copy, so this list
     * keeps the fetched order, and local removals are made here before re-rendering.
     */
    private var allAvailableTaskList: ArrayList<FreelancerTask> = arrayListOf()
    private lateinit var layoutCalender: View
    private lateinit var rvAvailable: RecyclerView

    /**
     * Rebuilt on every month render and replaced each time, so it never carries state from one
     * month to the next.
     */
    private var calendarAdapter: CalendarAdapter? = null
    private var freelancerTaskAdapter: FreelancerTaskAdapter? = null
    private lateinit var dateInfoList: ArrayList<DateInfo>
    /**
     * Date part, as yyyy-MM-dd, of the last fetched day. isDateSelected reads it to highlight the
     * calendar cell.
     */
    private var currentDate: String? = null
    private var selectedDate: String? = null
    /**
     * Zero-based month (January is 0), matching GregorianCalendar. Together with year it picks the
     * month the calendar grid shows.
     */
    private var month: Int = 0
    private var year: Int = 0
    /**
     * Saved sorting choice. While null, updateList renders the list unsorted.
     */
    private var filters: Filters? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_freelance_task)
        initView()
        // Reading this property runs its getter for its side effects. It must come before the
        // fetch on the last line so that a date passed in the intent is used instead of today.
        bundleExtras
        setString()
        setOnclickListener()
        initCalendar()
        // A null selectedDate here makes the fetch fall back to today's date.
        apiGetFreelanceTaskForDate(selectedDate, true)
    }

    /**
     * A getter with side effects rather than a value: it sets selectedDate from the
     * "selected_date" extra, loads the saved filters and syncs the sorting ticks to them.
     */
    private val bundleExtras: Unit
        get() {
            val bundle = intent.extras
            if (bundle != null) {
                selectedDate = bundle.getString("selected_date")
            }
            filters = Dependencies.getFreeLanceFilters(this)
            setSortingUI()
        }

    override fun onDateSelected(date: String) {
        // The picked date is normalised to yyyy-MM-dd, because the fetch and setDateText append "
        // 00:00:00" to it and parse it back.
        val date1 = DateUtils.getInstance().getDate(date, this@FreeLancerTaskActivity)
        this.selectedDate = DateUtils.getInstance().getFormattedDate(date1, "yyyy-MM-dd")
        // Performs the close-button click so the calendar closes through the same path, including
        // the redraw check in onClick.
        findViewById<LinearLayout>(R.id.llCloseCalender).performClick()
        apiGetFreelanceTaskForDate(this.selectedDate, true)
    }

    private fun setString() {
        // The header combines the localized word for "available" with the app's configured term
        // for a task, camel-cased.
        findViewById<TextView>(R.id.tvFreeLancerHeader).text =
            "${Restring.getString(this, R.string.available)} ${
                Utils.toCamelCase(appManager.callTaskas(this))
            }"
        findViewById<TextView>(R.id.tvTodayDate).text =
            DateUtils.getInstance().getTodaysDate("dd", Dependencies.getLocale(this))
        findViewById<TextView>(R.id.tvFilterTaskBy).text =
            "${Restring.getString(this, R.string.filter_text)} ${
                appManager.callTaskas(this).uppercase(Locale.getDefault())
            } ${Restring.getString(this, R.string.by_text)}"
    }

    // *****************************Click event**************************
    private fun setOnclickListener() {
        Utils.setOnClickListener(
            this, findViewById(R.id.llBack), findViewById(R.id.llDate), findViewById(R.id.llCloseCalender),
            findViewById(R.id.btnNext), findViewById(R.id.btnPrevious), findViewById(R.id.llFilterIcon),
            findViewById(R.id.llCloseFilters), findViewById(R.id.rlSortingTime), findViewById(R.id.rlSortingDistance),
            findViewById(R.id.btnApplyFilter), findViewById(R.id.rlClearSorting), findViewById(R.id.llToday)
        )
        // Pull-to-refresh on either the list or the empty-state view re-fetches the same day
        // without the loading indicator, because the swipe spinner is already shown.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_freelance).setOnRefreshListener {
            apiGetFreelanceTaskForDate(selectedDate, false)
        }
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshNoTask).setOnRefreshListener {
            apiGetFreelanceTaskForDate(
                selectedDate,
                false
            )
        }
    }

    private fun initView() {
        layoutCalender = findViewById(R.id.layout_calendar_view)
        rvAvailable = findViewById(R.id.rvAvailable)
        rvAvailable.layoutManager = LinearLayoutManager(this)
        findViewById<RelativeLayout>(R.id.rlCalenderButtons).visibility = View.GONE
    }

    /**
     * Get all the freelance tasks for today or selected date
     * @param date date
     */
    private fun apiGetFreelanceTaskForDate(date: String?, isShowLoading: Boolean) {
        // With no date given, today is taken as the first space-separated token of DateUtils'
        // date-time string. A given date is stored unchanged as currentDate.
        currentDate = date ?: DateUtils.getInstance().todaysDate.split(" ".toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        // currentDate is set synchronously before the request goes out, so callers that redraw the
        // calendar right after this call already see the new day.
        selectedDate = date ?: currentDate
        setDateText(selectedDate)

        val commonParams: CommonParams? =
            CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this))
                .add("job_date", selectedDate).build()

        RestClient.getApiInterface(this).getFreelancerJobForDate(commonParams!!.map).enqueue(
            object :
                ResponseResolver<CommonResponse?>(this, isShowLoading, true) {
                override fun success(commonResponse: CommonResponse?) {
                    // A response whose freelancerTasks is null throws here, because of the
                    // non-null assertion.
                    val data: Data = commonResponse!!.toResponseModel(Data::class.java) as Data
                    // A new list replaces the old one rather than clearing it, so a list the
                    // adapter still holds is not changed under it.
                    allAvailableTaskList = arrayListOf()
                    allAvailableTaskList.addAll(data.freelancerTasks!!)
                    updateList(allAvailableTaskList)
                    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_freelance).isRefreshing = false
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshNoTask).isRefreshing = false
                }

                override fun failure(error: APIError<*>?) {
                    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_freelance).isRefreshing = false
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshNoTask).isRefreshing = false
                    // On failure the list is emptied, so the screen shows the empty state instead
                    // of the previous day's tasks.
                    allAvailableTaskList = arrayListOf()
                    updateList(allAvailableTaskList)
                }
            })
    }

    fun managePush(appNotification: AppNotification) {
        // Posted to the UI thread because every branch touches views or starts a request that
        // updates them.
        runOnUiThread {
            // Flag 25 reloads the day with the loading indicator. Other notifications either
            // remove a task locally, when they carry job ids, or silently reload the day.
            if (appNotification.flag == 25) {
                apiGetFreelanceTaskForDate(selectedDate, true)
            } else {
                val jobIds = appNotification.job_ids
                if (jobIds != null && jobIds.isNotEmpty()) {
                    findAndDeleteTask(appNotification)
                } else {
                    apiGetFreelanceTaskForDate(selectedDate, false)
                }
            }
        }
    }

    /**
     * Only the first job id of the notification is compared, and only against the job_id of the
     * first pickup or first delivery of each task. The task's type flags decide which of those is
     * checked. The list is re-rendered after every step.
     */
    private fun findAndDeleteTask(appNotification: AppNotification) {
        val listSize: Int = allAvailableTaskList.size
        if (listSize > 0) {
            var i = 0
            while (true) {
                if (allAvailableTaskList[i].isPickUpOnly) {
                    if ((allAvailableTaskList[i].pickups[0] as NewTask).job_id ==
                            appNotification.job_ids!![0].toString()
                    ) {
                        allAvailableTaskList.removeAt(i)
                    }
                } else if (allAvailableTaskList[i].isDeliveryOnly) {
                    if ((allAvailableTaskList[i].deliveries[0] as NewTask).job_id ==
                            appNotification.job_ids!![0].toString()
                    ) {
                        allAvailableTaskList.removeAt(i)
                    }
                } else {
                    if ((allAvailableTaskList[i].pickups[0] as NewTask).job_id ==
                            appNotification.job_ids!![0].toString()
                    ) {
                        allAvailableTaskList.removeAt(i)
                    } else if ((allAvailableTaskList[i].deliveries[0] as NewTask)
                            .job_id == appNotification.job_ids!![0].toString()
                    ) {
                        allAvailableTaskList.removeAt(i)
                    }
                }
                updateList(this.allAvailableTaskList)
                // The index is advanced after a removal too, and the loop stops as soon as it
                // reaches the list's current size. If the list becomes empty, 1 >= 0 ends the
                // loop.
                if (++i >= allAvailableTaskList.size) {
                    break
                }
            }
        }
    }

    override fun isDateSelected(dateItem: DateItem): Boolean {
        // currentDate is parsed at midnight and its day, month and year are compared with the
        // cell. Calendar.MONTH counts January as 0, so DateItem.month must use the same basis. A
        // failed parse throws at the non-null assertion below.
        val date = DateUtils.getInstance().getDate("$currentDate 00:00:00", this@FreeLancerTaskActivity)
        val calendar = Calendar.getInstance()
        calendar.time = date!!
        return dateItem.day == calendar.get(Calendar.DAY_OF_MONTH) && dateItem.month == calendar.get(
            Calendar.MONTH
        ) && dateItem.year == calendar.get(Calendar.YEAR)
    }

    override fun onBackPressed() {
        // RESULT_OK is returned on every back press, whether or not a task was accepted or
        // declined.
        setResult(RESULT_OK)
        Transition.exit(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.llBack -> onBackPressed()
            R.id.llDate -> {
                // The calendar only opens while the device is online. Otherwise a snackbar is
                // shown and nothing else happens.
                if (!NetworkUtils.isDeviceOnline(this)) {
                    Utils.snackBar(
                        this@FreeLancerTaskActivity,
                        Restring.getString(this, R.string.not_connected_to_internet_text),
                        0
                    )
                    return
                }
                manageCalenderVisibility(false)
            }

            R.id.llCloseCalender -> {
                if (selectedDate != null) {
                    // The grid is redrawn only when the shown day differs from currentDate, so the
                    // highlighted cell follows the last fetched day.
                    if (currentDate != selectedDate) {
                        calendarAdapter?.notifyDataSetChanged()
                    }
                }
                manageCalenderVisibility(true)
            }

            R.id.btnNext -> renderNextMonth()
            R.id.btnPrevious -> renderPreviousMonth()
            R.id.llFilterIcon -> {
                showFiltersLayout(true)
                // The Apply button is hidden on opening. Only a later tick change shows it again,
                // because setFilterUI makes it visible.
                findViewById<Button>(R.id.btnApplyFilter).visibility = View.GONE
            }

            R.id.llCloseFilters -> {
                // Closing without Apply throws away any unsaved tick changes by reloading the
                // saved filters and re-syncing the UI.
                this.filters = Dependencies.getFreeLanceFilters(this)
                setSortingUI()
                showFiltersLayout(false)
            }

            R.id.rlSortingTime -> {
                // A fresh Filters object replaces the current one. The tick state below then
                // decides what saveFilters stores.
                this.filters = Filters()
                AppManager.getInstance().logFirebaseEvent("filter_sorting_time")
                findViewById<ImageView>(R.id.imgTickDistance).visibility = View.INVISIBLE
                // Tapping an option that is already ticked unticks it, and the other sorting tick
                // is always cleared first. Example: with time ticked, tapping time leaves neither
                // option selected, so the clear row is hidden.
                val selectTime = findViewById<ImageView>(R.id.imgSortingTime).visibility != View.VISIBLE
                setFilterUI(
                    selectTime,
                    findViewById(R.id.imgSortingTime),
                    findViewById(R.id.tvSortingTime),
                    null
                )
                checkForClearSortingButton()
            }

            R.id.rlSortingDistance -> {
                this.filters = Filters()
                AppManager.getInstance().logFirebaseEvent("filter_sorting_distance")
                findViewById<ImageView>(R.id.imgSortingTime).visibility = View.INVISIBLE
                val selectDistance = findViewById<ImageView>(R.id.imgTickDistance).visibility != View.VISIBLE
                setFilterUI(
                    selectDistance,
                    findViewById(R.id.imgTickDistance),
                    findViewById(R.id.tvSortingDistance),
                    null
                )
                checkForClearSortingButton()
            }

            R.id.btnApplyFilter -> {
                saveFilters()
                showFiltersLayout(false)
                // The list is re-rendered from the full fetched list, so the new sorting applies
                // to all the tasks of the day.
                updateList(allAvailableTaskList)
            }

            R.id.rlClearSorting -> {
                findViewById<RelativeLayout>(R.id.rlClearSorting).visibility = View.GONE
                // Clearing saves DEFAULT sorting immediately, without waiting for Apply.
                // setSortingUI hides this row and untick both options.
                filters?.let {
                    it.taskSorting = TaskSortingFilter.DEFAULT.code
                    setSortingUI()
                    saveFilters()
                }
                // This runs after setSortingUI, which made Apply visible through setFilterUI, so
                // Apply is hidden again when no clear row is left.
                setApplyButtonVisibility()
            }

            R.id.llToday -> {
                // The calendar is closed and today is fetched. currentDate is already today when
                // the adapter is notified, because the fetch sets it before going async.
                manageCalenderVisibility(true)
                apiGetFreelanceTaskForDate(null, true)
                calendarAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * To decide whether to show or hide button
     */
    private fun setApplyButtonVisibility() {
        // Apply stays visible if any of the four clear rows (keyword, status, sorting, template)
        // is still showing. Only when all are gone is it hidden.
        if (findViewById<RelativeLayout>(R.id.rlClearKeyword).visibility == View.GONE &&
            findViewById<RelativeLayout>(R.id.rlClearStatus).visibility == View.GONE &&
            findViewById<RelativeLayout>(R.id.rlClearSorting).visibility == View.GONE && findViewById<RelativeLayout>(
                R.id.rlClearTemplate
            ).visibility == View.GONE
        ) findViewById<Button>(R.id.btnApplyFilter).visibility = View.GONE
    }

    private fun setSortingUI() {
        filters?.let {
            // DEFAULT, or no saved filter, leaves both options unticked, hides the clear row and
            // shows the normal empty-state text. DISTANCE or TIME ticks that option and shows the
            // clear row. Any other code leaves the UI as it is.
            when (TaskSortingFilter.getTaskFilterByCode(it.taskSorting)) {
                TaskSortingFilter.DEFAULT -> {
                    setFilterUI(
                        false, findViewById(R.id.imgTickDistance),
                        findViewById(R.id.tvSortingDistance), null
                    )
                    setFilterUI(
                        false, findViewById(R.id.imgSortingTime), findViewById(R.id.tvSortingTime), null
                    )
                    findViewById<RelativeLayout>(R.id.rlClearSorting).visibility = View.GONE
                    toggleFilter(false)
                }

                TaskSortingFilter.DISTANCE -> {
                    setFilterUI(
                        true, findViewById(R.id.imgTickDistance),
                        findViewById(R.id.tvSortingDistance), null
                    )
                    setFilterUI(
                        false, findViewById(R.id.imgSortingTime), findViewById(R.id.tvSortingTime), null
                    )
                    findViewById<RelativeLayout>(R.id.rlClearSorting).visibility = View.VISIBLE
                    toggleFilter(true)
                }

                TaskSortingFilter.TIME -> {
                    setFilterUI(
                        false, findViewById(R.id.imgTickDistance),
                        findViewById(R.id.tvSortingDistance), null
                    )
                    setFilterUI(
                        true, findViewById(R.id.imgSortingTime), findViewById(R.id.tvSortingTime), null
                    )
                    findViewById<RelativeLayout>(R.id.rlClearSorting).visibility = View.VISIBLE
                    toggleFilter(true)
                }

                else -> {}
            }
        } ?: run {
            setFilterUI(false, findViewById(R.id.imgTickDistance), findViewById(R.id.tvSortingDistance), null)
            setFilterUI(false, findViewById(R.id.imgSortingTime), findViewById(R.id.tvSortingTime), null)
            findViewById<RelativeLayout>(R.id.rlClearSorting).visibility = View.GONE
            toggleFilter(false)
        }
    }

    private fun checkForClearSortingButton() {
        // The clear row's visibility follows the tick icons, which hold the unsaved selection.
        findViewById<RelativeLayout>(R.id.rlClearSorting).visibility =
            if (isChecked(findViewById(R.id.imgTickDistance)) || isChecked(findViewById(R.id.imgSortingTime)))
                View.VISIBLE
            else View.GONE
    }

    private fun setFilterUI(isSelect: Boolean, imgTick: ImageView, tvStatus: TextView, tvCount: TextView?) {
        // INVISIBLE rather than GONE keeps the row layout stable. isChecked reads this same
        // visibility as the selection state.
        imgTick.visibility = if (isSelect) View.VISIBLE else View.INVISIBLE
        TextViewCompat.setTextAppearance(tvStatus, if (isSelect) R.style.CustomTextAppearance_SemiBold else R.style.CustomTextAppearance_Light)
        tvStatus.setTextColor(resources.getColor(R.color.text_color))
        tvCount?.let {
            TextViewCompat.setTextAppearance(tvCount, if (isSelect) R.style.CustomTextAppearance_SemiBold else R.style.CustomTextAppearance_Light)
            tvCount.setTextColor(resources.getColor(R.color.text_color))
        }
        // Every call shows Apply, including the calls setSortingUI makes, which is why callers
        // hide it again afterwards when needed.
        findViewById<Button>(R.id.btnApplyFilter).visibility = View.VISIBLE
    }

    private fun apiChangeJobStatus(task: NewTask?, position: Int) {
        // The job is marked ACCEPTED as a freelancer task, with the device's last known
        // coordinates and empty reason and custom fields.
        val commonParams: CommonParams? =
            CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this))
                .add("job_status", TaskStatus.ACCEPTED.value).add("job_id", task?.job_id)
                .add("reason", "").add("custom_fields", "")
                .add("lat", LocationUtils.getLATITUDE(this)).add("version", "v2")
                .add("lng", LocationUtils.getLONGITUDE(this))
                .add("freelancer_task", 1).build()

        RestClient.getApiInterface(this).changeJobStatus(commonParams!!.map).enqueue(
            object : ResponseResolver<CommonResponse>(this, true, true) {
                override fun success(commonResponse: CommonResponse) {
                    // The position is the row's in the sorted list, so the job is found by its task.
                    allAvailableTaskList.removeAll { it.pickups.orEmpty().contains(task) || it.deliveries.orEmpty().contains(task) }
                    updateList(allAvailableTaskList)
                }

                // On failure the task stays in the list unchanged.
                override fun failure(error: APIError<*>) {
                }
            })
    }

    /**
     * Public entry point for re-rendering. With no saved filter, the list is shown exactly as
     * given.
     */
    fun updateList(allAvailableTaskList: ArrayList<FreelancerTask>) {
        if (filters != null) {
            filterTaskBySorting(allAvailableTaskList)
        } else {
            renderUI(allAvailableTaskList)
        }
    }

    private fun apiDeclineJob(task: NewTask?, position: Int) {
        val commonParams: CommonParams? =
            CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", task?.job_id)
                .add("pickup_delivery_relationship", task?.pickup_delivery_relationship).build()

        RestClient.getApiInterface(this).declineFreelancerJob(commonParams!!.map).enqueue(
            object : ResponseResolver<CommonResponse>(this, true, true) {
                override fun success(commonResponse: CommonResponse) {
                    // The task is found by object containment in the same way as on accept, and
                    // removing it from the full list drops every task that holds it.
                    allAvailableTaskList.removeAll { it.pickups.orEmpty().contains(task) || it.deliveries.orEmpty().contains(task) }
                    updateList(allAvailableTaskList)
                }

                override fun failure(error: APIError<*>) {}
            })
    }

    private fun filterTaskBySorting(taskToBeSorted: ArrayList<FreelancerTask>) {
        // Each sorting branch copies the list first, so the caller's list, usually
        // allAvailableTaskList, keeps its order. A single task or an empty list is rendered
        // without sorting.
        when (TaskSortingFilter.getTaskFilterByCode(filters!!.taskSorting)) {
            TaskSortingFilter.DISTANCE -> {
                val tasksForDistanceSorting: ArrayList<FreelancerTask> = arrayListOf()
                tasksForDistanceSorting.addAll(taskToBeSorted)
                if (taskToBeSorted.size > 1)
                    sortTasksAccordingToDistance(tasksForDistanceSorting)
                else
                    renderUI(tasksForDistanceSorting)
                toggleFilter(true)
            }

            TaskSortingFilter.TIME -> {
                val tasksOfSortingTime: ArrayList<FreelancerTask> = arrayListOf()
                tasksOfSortingTime.addAll(taskToBeSorted)
                if (taskToBeSorted.size > 1)
                    sortTasksAccordingToTime(tasksOfSortingTime)
                else
                    renderUI(tasksOfSortingTime)
                toggleFilter(true)
            }

            else -> {
                toggleFilter(false)
                renderUI(taskToBeSorted)
            }
        }
    }

    private fun renderUI(timeSortedTasksList: ArrayList<FreelancerTask>) {
        // The empty state pulses only when it first appears, not on every re-render while it is
        // already showing.
        if (Utils.isEmpty(timeSortedTasksList)) {
            if (findViewById<FrameLayout>(R.id.frameNoTask).visibility != View.VISIBLE) {
                findViewById<FrameLayout>(R.id.frameNoTask).visibility = View.VISIBLE
                YoYo.with(Techniques.Pulse).duration(300).playOn(findViewById<FrameLayout>(R.id.frameNoTask))
            }
            rvAvailable.visibility = View.GONE
        } else {
            findViewById<FrameLayout>(R.id.frameNoTask).visibility = View.GONE
            rvAvailable.visibility = View.VISIBLE
            // The adapter is created once and then only given new lists, so scroll state survives
            // re-renders.
            if (freelancerTaskAdapter != null) {
                freelancerTaskAdapter!!.updateList(timeSortedTasksList)
            } else {
                freelancerTaskAdapter = FreelancerTaskAdapter(this, this, timeSortedTasksList)
                rvAvailable.adapter = freelancerTaskAdapter
            }
        }
    }

    /**
     * Set time and sort tasks accordingly
     * @param freelancerTaskList free lance tasks list
     */
    private fun sortTasksAccordingToTime(freelancerTaskList: ArrayList<FreelancerTask>) {
        // The sort key is the first pickup's time for pickup-only and pickup-and-delivery tasks,
        // and the first delivery's time for delivery-only tasks. It is stored on each model, so
        // the shared task objects are changed.
        for (model in freelancerTaskList) {
            val time = if (model.isPickUpOnly) {
                (model.pickups[0] as NewTask).job_pickup_datetime
            } else if (model.isDeliveryOnly) {
                (model.deliveries[0] as NewTask).job_delivery_datetime
            } else {
                (model.pickups[0] as NewTask).job_pickup_datetime
            }
            model.setTimeForSorting(time)
        }
        // Times are parsed with the app's configured date-time pattern in English, so month and
        // day names parse the same whatever the device language.
        val format =
            SimpleDateFormat(Dependencies.getDateAndTimeFormat(this), Locale.ENGLISH)
        freelancerTaskList.sortWith(Comparator { o1, o2 ->
            try {
                return@Comparator format.parse(o1.getTimeForSorting(this@FreeLancerTaskActivity))
                    .compareTo(
                        format
                            .parse(
                                o2.getTimeForSorting(this@FreeLancerTaskActivity)
                            )
                    )
            } catch (e: ParseException) {
                // A time that fails to parse makes that pair compare as equal instead of aborting
                // the sort.
                e.printStackTrace()
            }
            0
        })
        renderUI(freelancerTaskList)
    }

    /**
     * Set distance and sort tasks accordingly
     * @param freelanceTask free lance tasks list
     */
    private fun sortTasksAccordingToDistance(freelanceTask: ArrayList<FreelancerTask>) {
        for (model in freelanceTask) {
            // The first pickup's coordinates are used for pickup-only and pickup-and-delivery
            // tasks, and the first delivery's for delivery-only tasks. A task with none of these
            // flags gets null.
            val latLng = if (model.isPickUpOnly) {
                (model.pickups[0] as NewTask).latLng
            } else if (model.isDeliveryOnly) {
                (model.deliveries[0] as NewTask).latLng
            } else if (model.isPickupAndDelivery) {
                (model.pickups[0] as NewTask).latLng
            } else {
                null
            }
            model.distanceOfTaskFromUser = latLng
        }
        val tasksToBeSorted: ArrayList<FreelancerTask> = arrayListOf()
        tasksToBeSorted.addAll(freelanceTask)
        val tasksSortedAccordingToDistance: ArrayList<FreelancerTask> = arrayListOf()
        // Selection sort: each pass scans the remaining tasks, moves the one nearest to the last
        // known location into the result, and removes it from the candidates.
        var distance: Int? = null
        val currentLocation: Location = LocationUtils.getLastLocation(this)
        // The size checked by the loop is the one before the removal, so the last task is also picked
        var size = tasksToBeSorted.size
        while (size > 1) {
            size = tasksToBeSorted.size
            var lowestDistanceTask: FreelancerTask? = null
            if (size > 0) {
                for (i in 0 until size) {
                    val nextTask = tasksToBeSorted[i]
                    // Location.distanceTo returns metres as a float. Truncating to Int means tasks
                    // within the same whole metre tie.
                    val taskDistanceFromCurrentLocation: Int =
                        currentLocation.distanceTo(
                            LocationUtils.toLocation(
                                nextTask.distanceOfTaskFromUser
                            )
                        ).toInt()
                    if (distance == null) {
                        distance = taskDistanceFromCurrentLocation
                        lowestDistanceTask = nextTask
                    }
                    // Because the comparison is <=, the later of two equally distant tasks in the
                    // remaining list wins the pass. Example: distances [40, 25, 25] pick index 2
                    // first.
                    if (taskDistanceFromCurrentLocation <= distance) {
                        distance = taskDistanceFromCurrentLocation
                        lowestDistanceTask = nextTask
                    }
                }
            }
            // The running minimum is reset so the next pass starts from its own first task.
            distance = null
            if (lowestDistanceTask != null) tasksSortedAccordingToDistance.add(lowestDistanceTask)
            tasksToBeSorted.remove(lowestDistanceTask)
        }
        renderUI(tasksSortedAccordingToDistance)
    }

    /**
     * The same switch drives both the filter icon and the empty state, so an empty result reads
     * "no result" while a sorting filter is on and "all clear" otherwise.
     */
    private fun toggleFilter(isFilterApplied: Boolean) {
        findViewById<ImageView>(R.id.imgFilterIcon).setImageResource(
            if (isFilterApplied) R.drawable.filter_applied_white
            else R.drawable.ic_combined_shape
        )
        findViewById<ImageView>(R.id.imgSunFace)
            .setBackgroundResource(if (isFilterApplied) R.drawable.ic_sad_face else R.drawable.ic_sun)
        findViewById<TextView>(R.id.tvAllClear)
            .text = Restring.getString(this, if (isFilterApplied) R.string.no_result_found else R.string.all_clear)
        val noTaskMessage = if (isFilterApplied) {
            // English builds the sentence from the configured task term, lowercased, plus the
            // plural suffix. Other languages use one fixed translated message, since the words
            // cannot be joined that way.
            if (appManager.isEnglishLanguage(this)) {
                "${Restring.getString(this, R.string.looks_like_there_are_no)} ${
                    appManager
                        .callTaskas(this).lowercase(Locale.getDefault())
                }${Restring.getString(this, R.string.s_word).lowercase(Locale.getDefault())} " +
                        Restring.getString(this, R.string.for_the_filters_applied)
            } else {
                Restring.getString(this, R.string.no_task_after_filter)
            }
        } else {
            if (appManager.isEnglishLanguage(this)) {
                "${Restring.getString(this, R.string.looks_like_you_have_no)} ${
                    appManager
                        .callTaskas(this).lowercase(Locale.getDefault())
                }${Restring.getString(this, R.string.s_word).lowercase(Locale.getDefault())} " +
                        Restring.getString(this, R.string.for_this_day)
            } else {
                Restring.getString(this, R.string.no_task_message)
            }
        }
        findViewById<TextView>(R.id.tvNoTaskMessage).text = noTaskMessage
    }

    /**
     * Filter layout visibility : true = visible, false = gone
     *
     * @param isShow is filter layout visible
     */
    private fun showFiltersLayout(isShow: Boolean) {
        // Opening the panel collapses the status, template and search sections and rotates their
        // arrows, leaving only the sorting options expanded.
        if (isShow) {
            findViewById<LinearLayout>(R.id.llStatusBar).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlStatusArrow).rotation = 180f
            findViewById<View>(R.id.vSorting).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rlSortingArrow).rotation = 180f
            findViewById<View>(R.id.vStatus).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llTemplateParent).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlTemplateArrow).rotation = 180f
            findViewById<LinearLayout>(R.id.llSearchFilter).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llTemplateHeader).visibility = View.GONE
        }
        YoYo.with(if (isShow) Techniques.BounceInDown else Techniques.SlideOutUp)
            .duration(600)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // The panel becomes visible when the drop-in starts and is removed only after
                    // the slide-out ends, so both animations can be seen.
                    if (isShow) findViewById<View>(R.id.vFreelancerFilter).visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (!isShow) findViewById<View>(R.id.vFreelancerFilter).visibility = View.GONE
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            .playOn(findViewById(R.id.vFreelancerFilter))
    }

    private fun saveFilters() {
        if (filters == null)
            filters = Filters()
        // Distance is checked before time, and neither tick is expected to be on at once. With no
        // tick, taskSorting keeps its current value, then the filter is persisted.
        when {
            isChecked(findViewById(R.id.imgTickDistance)) -> {
                filters!!.taskSorting = TaskSortingFilter.DISTANCE.code
            }
            isChecked(findViewById(R.id.imgSortingTime)) -> {
                filters!!.taskSorting = TaskSortingFilter.TIME.code
            }
        }
        Dependencies.saveFreelanceFilters(this, filters)
    }

    private fun isChecked(imgTickAssign: ImageView): Boolean {
        return imgTickAssign.visibility == View.VISIBLE
    }

    /**
     * Manage calender
     *
     * @param isCalenderVisible true : calender is already open, false calender is closed
     */
    private fun manageCalenderVisibility(isCalenderVisible: Boolean) {
        // The parameter means the calendar is open now, so false opens it and true closes it.
        // Opening renders the month first so the grid is filled before it animates in.
        if (!isCalenderVisible) {
            renderAndFetch()
            YoYo.with(Techniques.BounceInDown)
                .duration(500)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        layoutCalender.visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.ivCalendarOverlay).visibility = View.VISIBLE
                        YoYo.with(Techniques.FadeIn).duration(550)
                            .playOn(findViewById(R.id.ivCalendarOverlay))
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        AppManager.getInstance().logFirebaseEvent("open_calendar")
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(layoutCalender)
        } else {
            YoYo.with(Techniques.SlideOutUp)
                .duration(300)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        YoYo.with(Techniques.FadeOut).duration(350)
                            .playOn(findViewById(R.id.ivCalendarOverlay))
                    }

                    // The calendar and overlay are hidden only after the slide-out ends, so the
                    // animation stays visible.
                    override fun onAnimationEnd(animation: Animator) {
                        layoutCalender.visibility = View.GONE
                        findViewById<ImageView>(R.id.ivCalendarOverlay).visibility = View.GONE
                        AppManager.getInstance().logFirebaseEvent("close_calendar")
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(layoutCalender)
        }
    }

    /**
     * Render the shown month on the calendar
     */
    private fun renderAndFetch() {
        setMonthYear()
        // Both counters are reset to 0 on every month change.
        findViewById<TextView>(R.id.tvPendingTasksValue).text = 0.toString()
        findViewById<TextView>(R.id.tvTotalTasksValue).text = 0.toString()
        renderMonthOnCalendar()
    }

    private fun setMonthYear() {
        val calendar: Calendar = GregorianCalendar(year, month, 1)
        val date = calendar.time
        // The title uses the device locale. For example, month 2 renders as March followed by the
        // year.
        findViewById<TextView>(R.id.tvMonthYear).text =
            SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(date)
    }

    private fun initCalendar() {
        findViewById<TextView>(R.id.tvMonthYear).setOnClickListener(this)
        // Renders the month of the current date when the screen opens.
        renderCurrentMonth()
    }

    /**
     * Renders current Month.
     */
    private fun renderCurrentMonth() {
        val curMonth = DateUtils.getInstance().currentMonth
        val curYear = DateUtils.getInstance().currentYear
        // Nothing is redrawn when the current month is already shown. On the first call month and
        // year are still 0, so the current month always renders.
        if (month == curMonth && year == curYear) {
            return
        }
        month = curMonth
        year = curYear
        renderAndFetch()
    }

    /**
     * Renders next Month.
     */
    private fun renderNextMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month")
        // Month 11 wraps to 0 of the next year, keeping month in 0..11.
        if (month == 11) {
            month = 0
            year += 1
        } else {
            month += 1
        }
        renderAndFetch()
    }

    /**
     * Renders previous Month.
     */
    private fun renderPreviousMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month")
        // Month 0 wraps to 11 of the previous year.
        if (month == 0) {
            month = 11
            year -= 1
        } else {
            month -= 1
        }
        renderAndFetch()
    }

    /**
     * Render a month date items.
     */
    private fun renderMonthOnCalendar() {
        dateInfoList = arrayListOf()

        val datesInMonth: ArrayList<DateItem> = DateUtils.getInstance().getAllDatesInMonth(month, year)

        // The weekday of the 1st decides how many leading cells the previous month fills, and that
        // month's length supplies their numbers.
        val firstDate = datesInMonth[0]
        val firstDateInCalendar = GregorianCalendar(firstDate.year, firstDate.month, firstDate.day)
        val dayOfWeek = DateUtils.getInstance().get(firstDateInCalendar, Calendar.DAY_OF_WEEK)
        val daysOfPrevMonth = if (month == 0)
            DateUtils.getInstance().getDaysCount(11, year - 1)
        else
            DateUtils.getInstance().getDaysCount(month - 1, year)

        for (dt in datesInMonth) {
            val dInfo = DateInfo()
            dInfo.dateItem = dt
            dateInfoList.add(dInfo)
        }

        // Leading cells count down from the previous month's last day and are each inserted at
        // index 0, so they end up ascending. Example: 31 days and 3 cells give 29, 30, 31.
        val prevMonthCount = dayOfWeek - 1
        if (prevMonthCount > 0) {
            for (i in 0 until prevMonthCount) {
                val dateVal = daysOfPrevMonth - i
                val di = DateItem.create(dateVal)
                val dInfo = DateInfo()
                dInfo.dateItem = di
                dInfo.setIsExtra(true)
                dateInfoList.add(0, dInfo)
            }
        }

        // The grid always has 42 cells (6 rows of 7). Example: a 30-day month with 3 leading cells
        // has 33 cells, so next month's days 1 to 9 fill the rest.
        val count = 42 - dateInfoList.size

        for (i in 1..count) {
            val di = DateItem.create(i)
            val dInfo = DateInfo()
            dInfo.dateItem = di
            dInfo.setIsExtra(true)
            dateInfoList.add(dInfo)

            datesInMonth.add(DateItem.create(i))
        }

        invokeAdapter()
    }

    private fun invokeAdapter() {
        // A new adapter is attached on each render, so the grid and isDateSelected checks reflect
        // the new month.
        calendarAdapter = CalendarAdapter(this, dateInfoList)
        findViewById<MyGridView>(R.id.gvCalendar).adapter = calendarAdapter
    }

    private fun setDateText(date: String?) {
        // date is expected as yyyy-MM-dd. It is shown as month name and day in the app's locale.
        val date1 = DateUtils.getInstance().parseDateAs(
            "$date 00:00:00", "MMMM dd",
            Dependencies.getLocale(this), this@FreeLancerTaskActivity
        )
        findViewById<TextView>(R.id.tvDate).text = date1
    }

    override fun updateCalender(dateTasks: DateTasks) {
    }

    /**
     * Called from the task adapter: accept marks the job ACCEPTED, and decline calls the separate
     * freelancer decline endpoint. Either way the task leaves the list only after the server
     * succeeds.
     */
    override fun changeJobStatus(isAccept: Boolean, task: NewTask?, position: Int) {
        if (isAccept)
            apiChangeJobStatus(task, position)
        else apiDeclineJob(task, position)
    }
}
