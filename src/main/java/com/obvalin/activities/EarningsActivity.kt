/*
 * Shows earnings for one week as seven animated bars with axis labels and a total, and uses tabs
 * to switch between task, hourly and meal earnings. onCreate reads feature flags from the intent,
 * binds the views, starts a shimmer placeholder and asks getWeekData for the current week. The
 * reply arrives asynchronously through EarningsWeekDataResolver. The lists, totals, offset,
 * numberOfDays and the loading flag are shared state: week navigation, bar taps, tab changes and
 * list scrolling each clear or reuse them before sending a new request. Tapping a bar narrows the
 * request to one day; tapping it again, or changing tab while it is selected, reloads the full
 * week.
 */
package com.obvalin.activities

import android.animation.ValueAnimator
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.obvalin.adapter.EarningTabAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.model.earnings.AgentMealData
import com.obvalin.model.earnings.HourlyEarningData
import com.obvalin.model.earnings.WeekReport
import com.obvalin.model.earnings.WeekTask
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.UiManager
import com.obvalin.utility.Utils
import com.truckfix.driver.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class EarningsActivity : BaseActivity(), View.OnClickListener {
    private val iBack = R.id.llBack
    /**
     * Public lists filled from outside this class. Every new request clears them first, so the
     * response appends to an empty list.
     */
    val weekTaskList = ArrayList<WeekTask>()
    val hourlyEarningData = ArrayList<HourlyEarningData>()
    var weekReportList: List<WeekReport> = ArrayList()
    var agentMealList = ArrayList<AgentMealData>()
    /**
     * Monday that the week navigation and day selection are based on. While it is empty, the
     * Monday of today's date is used instead. getSelectedDate parses it with the pattern
     * "yyyy-MM-dd hh:mm aa".
     */
    var currentMondayDate = ""
    var taskWeekEarning = "0.0"
    var week_hourly_earnings = 0.0
    /**
     * Start date of the single selected day. getSelectedDate stores it so that onScrolled can page
     * within that day.
     */
    private var currentSelectedDate: String = ""
    /**
     * The bar view currently selected (its tag is 1), or null while the whole week is shown.
     */
    private var selectedView: View? = null
    private var llBar0: LinearLayout? = null
    private var llBar1: LinearLayout? = null
    private var llBar2: LinearLayout? = null
    private var llBar3: LinearLayout? = null
    private var llBar4: LinearLayout? = null
    private var llBar5: LinearLayout? = null
    private var llBar6: LinearLayout? = null
    lateinit var tvCurrentMonth: TextView
    private lateinit var tvBarDate0: TextView
    private lateinit var tvBarDate1: TextView
    private lateinit var tvBarDate2: TextView
    private lateinit var tvBarDate3: TextView
    private lateinit var tvBarDate4: TextView
    private lateinit var tvBarDate5: TextView
    private lateinit var tvBarDate6: TextView
    private lateinit var tvBarValue0: TextView
    private lateinit var tvBarValue1: TextView
    private lateinit var tvBarValue2: TextView
    private lateinit var tvBarValue3: TextView
    private lateinit var tvBarValue4: TextView
    private lateinit var tvBarValue5: TextView
    private lateinit var tvBarValue6: TextView
    private lateinit var tvBarRange1: TextView
    private lateinit var tvBarRange2: TextView
    private lateinit var tvBarRange3: TextView
    private lateinit var tvBarRange4: TextView
    private lateinit var tvPreWeek: ImageView
    lateinit var tvCurrentWeek: TextView
    private lateinit var tvNextWeek: ImageView
    private lateinit var tvTotalEarnings: TextView
    private lateinit var tvTimeBarValue0: TextView
    private lateinit var tvTimeBarValue1: TextView
    private lateinit var tvTimeBarValue2: TextView
    private lateinit var tvTimeBarValue3: TextView
    private lateinit var tvTimeBarValue4: TextView
    private lateinit var tvTimeBarValue5: TextView
    private lateinit var tvTimeBarValue6: TextView
    /**
     * Holds the seven date labels in day order, index 0 first.
     */
    var barDateList: ArrayList<TextView>? = null
    /**
     * Task earnings per day. setValue reads indexes 0 to 6 whenever the list is not empty.
     */
    var barValueList: ArrayList<Double>? = null
    private lateinit var vBar0: View
    private lateinit var vBar1: View
    private lateinit var vBar2: View
    private lateinit var vBar3: View
    private lateinit var vBar4: View
    private lateinit var vBar5: View
    private lateinit var vBar6: View
    private lateinit var vTimeBar0: View
    private lateinit var vTimeBar1: View
    private lateinit var vTimeBar2: View
    private lateinit var vTimeBar3: View
    private lateinit var vTimeBar4: View
    private lateinit var vTimeBar5: View
    private lateinit var vTimeBar6: View
    var isAgentHourlyEarningAddonEnabled: Boolean = false
    var isTaskEarningsEnable: Boolean = false
    var isMealEarningsEnable: Boolean = false
    lateinit var layoutEarnings: CoordinatorLayout
    lateinit var shimmerFrameLayout: ShimmerFrameLayout
    lateinit var frameNoTask: FrameLayout
    lateinit var adapter: EarningTabAdapter
    private lateinit var viewPager: ViewPager
    private lateinit var taskEarningHintTV: TextView
    private lateinit var hourlyEarningHintTV: TextView
    private var fleetInfo: FleetInfo? = null
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Scroll counters that onScrolled refreshes on every downward scroll.
     */
    private var totalItemCount: Int = 0
    private var visibleItemCount: Int = 0
    private var pastVisibleItems: Int = 0
    /**
     * True while a request is pending. updateList ignores bar taps and onScrolled sends no further
     * page while it is set. Each request path sets it before calling getWeekData.
     */
    var loading: Boolean = false
    /**
     * Paging offset sent with every request. Each new query sets it to 0. While it is -1,
     * onScrolled loads no more pages.
     */
    var offset = 0
    /**
     * Divisor used by getHeight for bar scaling. Each week reload and each bar reset sets it back
     * to 0.0.
     */
    var range = 0.0
    private lateinit var appBarLayout: AppBarLayout
    var totalAgentMealEarning = 0.0
    /**
     * 7 while the whole week is requested and 1 while a single day is selected. onScrolled uses it
     * to choose which date to page.
     */
    private var numberOfDays = 7
    /**
     * Order matters here. initId creates the ViewPager that initBarUi reads, and setViewTags needs
     * the llBar views that initId binds. The bars are zeroed and the shimmer shown before the
     * first request, which is for the Monday of today, 7 days, with the graph redrawn.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_earnings)

        // Missing extras leave all three flags false. The flags are read before initId, which
        // passes them to the tab adapter.
        if (intent.extras != null) {
            isAgentHourlyEarningAddonEnabled = intent.extras!!.getBoolean("isAgentHourlyEarningAddonEnabled", false)
            isTaskEarningsEnable = intent.extras!!.getBoolean("isTaskEarningsEnable", false)
            isMealEarningsEnable = intent.extras!!.getBoolean("isMealEarningsEnable", false)
        }
        fleetInfo = getFleetInfo()
        val llBack = findViewById<LinearLayout>(iBack)
        initId()
        initBarUi()
        setViewTags()
        frameNoTask = findViewById(R.id.frameNoTask)
        (findViewById<View>(R.id.tvNoTaskMessage) as TextView).text = Restring.getString(this, R.string.no_earnings_message)
        shimmerFrameLayout.visibility = View.VISIBLE
        layoutEarnings.visibility = View.GONE
        clearHeight()

        numberOfDays = 7
        getWeekData(DateUtils.getInstance().getMondayDate(DateUtils.getInstance().getTodaysDate()), numberOfDays, 1)
        setStrings()
        Utils.setOnClickListener(this, llBack, tvPreWeek, tvNextWeek, llBar0, llBar1, llBar2, llBar3, llBar4, llBar5, llBar6)
    }

    /**
     * Returns the cached value, or reads appManager.fleetInfo the first time. A null result is not
     * cached, so the next call reads it again.
     */
    private fun getFleetInfo(): FleetInfo? {
        if (fleetInfo == null) {
            fleetInfo = appManager.fleetInfo
        }
        return fleetInfo
    }

    private fun setStrings() {
        (findViewById<View>(R.id.tvTitle) as TextView).text = Restring.getString(this, R.string.earnings)
        (findViewById<View>(R.id.tvTotalPayout) as TextView).text = Restring.getString(this, R.string.total_payout)
        (findViewById<View>(R.id.tvAllClear) as TextView).text = Restring.getString(this, R.string.all_clear)
    }

    /**
     * Binds every view and builds the tab pager. The adapter receives the three feature flags, so
     * they must already be read from the intent.
     */
    private fun initId() {
        barDateList = ArrayList()
        barValueList = ArrayList()
        layoutEarnings = findViewById<View>(R.id.coordinator_layout_earnings) as CoordinatorLayout
        vBar0 = findViewById<View>(R.id.vBar0)
        vBar1 = findViewById<View>(R.id.vBar1)
        vBar2 = findViewById<View>(R.id.vBar2)
        vBar3 = findViewById<View>(R.id.vBar3)
        vBar4 = findViewById<View>(R.id.vBar4)
        vBar5 = findViewById<View>(R.id.vBar5)
        vBar6 = findViewById<View>(R.id.vBar6)
        appBarLayout = findViewById(R.id.app_bar)
        llBar0 = findViewById(R.id.llBar0)
        llBar1 = findViewById(R.id.llBar1)
        llBar2 = findViewById(R.id.llBar2)
        llBar3 = findViewById(R.id.llBar3)
        llBar4 = findViewById(R.id.llBar4)
        llBar5 = findViewById(R.id.llBar5)
        llBar6 = findViewById(R.id.llBar6)
        tvCurrentMonth = findViewById<View>(R.id.tvCurrentMonth) as TextView
        tvBarDate0 = findViewById<View>(R.id.tvBarDate0) as TextView
        tvBarDate1 = findViewById<View>(R.id.tvBarDate1) as TextView
        tvBarDate2 = findViewById<View>(R.id.tvBarDate2) as TextView
        tvBarDate3 = findViewById<View>(R.id.tvBarDate3) as TextView
        tvBarDate4 = findViewById<View>(R.id.tvBarDate4) as TextView
        tvBarDate5 = findViewById<View>(R.id.tvBarDate5) as TextView
        tvBarDate6 = findViewById<View>(R.id.tvBarDate6) as TextView
        // barDateList is filled in day order so that index i matches bar i.
        barDateList!!.add(tvBarDate0)
        barDateList!!.add(tvBarDate1)
        barDateList!!.add(tvBarDate2)
        barDateList!!.add(tvBarDate3)
        barDateList!!.add(tvBarDate4)
        barDateList!!.add(tvBarDate5)
        barDateList!!.add(tvBarDate6)
        tvBarValue0 = findViewById<View>(R.id.tvBarValue0) as TextView
        tvBarValue1 = findViewById<View>(R.id.tvBarValue1) as TextView
        tvBarValue2 = findViewById<View>(R.id.tvBarValue2) as TextView
        tvBarValue3 = findViewById<View>(R.id.tvBarValue3) as TextView
        tvBarValue4 = findViewById<View>(R.id.tvBarValue4) as TextView
        tvBarValue5 = findViewById<View>(R.id.tvBarValue5) as TextView
        tvBarValue6 = findViewById<View>(R.id.tvBarValue6) as TextView
        tvBarRange1 = findViewById<View>(R.id.tvBarRange1) as TextView
        tvBarRange2 = findViewById<View>(R.id.tvBarRange2) as TextView
        tvBarRange3 = findViewById<View>(R.id.tvBarRange3) as TextView
        tvBarRange4 = findViewById<View>(R.id.tvBarRange4) as TextView
        tvPreWeek = findViewById<View>(R.id.tvPreWeek) as ImageView
        tvCurrentWeek = findViewById<View>(R.id.tvCurrentWeek) as TextView
        tvNextWeek = findViewById<View>(R.id.tvNextWeek) as ImageView
        tvTotalEarnings = findViewById<View>(R.id.tvTotalEarnings) as TextView
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container)
        tvTimeBarValue0 = findViewById<View>(R.id.tvTimeBarValue0) as TextView
        tvTimeBarValue0 = findViewById<View>(R.id.tvTimeBarValue0) as TextView
        tvTimeBarValue1 = findViewById<View>(R.id.tvTimeBarValue1) as TextView
        tvTimeBarValue2 = findViewById<View>(R.id.tvTimeBarValue2) as TextView
        tvTimeBarValue3 = findViewById<View>(R.id.tvTimeBarValue3) as TextView
        tvTimeBarValue4 = findViewById<View>(R.id.tvTimeBarValue4) as TextView
        tvTimeBarValue5 = findViewById<View>(R.id.tvTimeBarValue5) as TextView
        tvTimeBarValue6 = findViewById<View>(R.id.tvTimeBarValue6) as TextView
        vTimeBar0 = findViewById<View>(R.id.vTimeBar0)
        vTimeBar1 = findViewById<View>(R.id.vTimeBar1)
        vTimeBar2 = findViewById<View>(R.id.vTimeBar2)
        vTimeBar3 = findViewById<View>(R.id.vTimeBar3)
        vTimeBar4 = findViewById<View>(R.id.vTimeBar4)
        vTimeBar5 = findViewById<View>(R.id.vTimeBar5)
        vTimeBar6 = findViewById<View>(R.id.vTimeBar6)

        taskEarningHintTV = findViewById<View>(R.id.taskEarningHintTV) as TextView
        hourlyEarningHintTV = findViewById<View>(R.id.hourlyEarningHintTV) as TextView
        val hourlyEarningHintLL = findViewById<LinearLayout>(R.id.hourlyEarningHintLL)
        viewPager = findViewById(R.id.viewPager)
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        adapter = EarningTabAdapter(this, supportFragmentManager, isAgentHourlyEarningAddonEnabled, isTaskEarningsEnable, isMealEarningsEnable)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Recolours and empties the bars for the new tab. With a day selected, resetBar
            // reloads the whole week. Otherwise the graph is redrawn from the lists already
            // loaded. Offset is set to 0 just for that call so that the first-page branch also
            // updates the total; afterwards -1 stops onScrolled from loading more pages.
            override fun onPageSelected(position: Int) {
                barUIUpdate()
                if (selectedView != null) {
                    resetBar(selectedView!!)
                } else {
                    offset = 0
                    graphUpdateAccordingToPager(1)
                    offset = -1
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.setTabTextColors(resources.getColor(R.color.text_color), resources.getColor(R.color.status_bar_color))

        // The tab strip and the hourly hint stay visible only when both the hourly add-on and task
        // earnings are enabled. Either flag being false hides them.
        if (!isAgentHourlyEarningAddonEnabled) {
            tabLayout.visibility = View.GONE
            hourlyEarningHintLL.visibility = View.GONE
        }
        if (!isTaskEarningsEnable) {
            tabLayout.visibility = View.GONE
            hourlyEarningHintLL.visibility = View.GONE
        }
    }

    /**
     * Sets the tab's bar colour: the task colour on the first page when task earnings are on,
     * otherwise the hourly colour. It also zeroes all heights and hides every value label so that
     * the next draw animates from empty.
     */
    private fun barUIUpdate() {
        val colorSelected: Int
        colorSelected = if (viewPager.currentItem == 0 && isTaskEarningsEnable) {
            ContextCompat.getColor(this, R.color.status_bar_color)
        } else {
            ContextCompat.getColor(this, R.color.hourly_earning_color)
        }
        vBar0.setBackgroundColor(colorSelected)
        vBar1.setBackgroundColor(colorSelected)
        vBar2.setBackgroundColor(colorSelected)
        vBar3.setBackgroundColor(colorSelected)
        vBar4.setBackgroundColor(colorSelected)
        vBar5.setBackgroundColor(colorSelected)
        vBar6.setBackgroundColor(colorSelected)
        clearHeight()
        tvBarValue0.visibility = View.INVISIBLE
        tvBarValue1.visibility = View.INVISIBLE
        tvBarValue2.visibility = View.INVISIBLE
        tvBarValue3.visibility = View.INVISIBLE
        tvBarValue4.visibility = View.INVISIBLE
        tvBarValue5.visibility = View.INVISIBLE
        tvBarValue6.visibility = View.INVISIBLE
    }

    /**
     * Restores the unselected look: bars in the colour of the current tab, time bars in the hourly
     * colour and greyed date labels. It also configures and starts the shimmer as an endless
     * one-second restart loop at 0.1 base alpha. Because it reads viewPager.currentItem, it must
     * run after initId.
     */
    private fun initBarUi() {
        val colorSelected = ContextCompat.getColor(this@EarningsActivity, R.color.status_bar_color)
        val hourlyEarningsColor = ContextCompat.getColor(this@EarningsActivity, R.color.hourly_earning_color)
        val unSelectedColor = ContextCompat.getColor(this@EarningsActivity, R.color.text_color_50)
        val colorSelected1: Int
        colorSelected1 = if (viewPager.currentItem == 0 && isTaskEarningsEnable) {
            ContextCompat.getColor(this, R.color.status_bar_color)
        } else {
            ContextCompat.getColor(this, R.color.hourly_earning_color)
        }
        vBar0.setBackgroundColor(colorSelected1)
        vBar1.setBackgroundColor(colorSelected1)
        vBar2.setBackgroundColor(colorSelected1)
        vBar3.setBackgroundColor(colorSelected1)
        vBar4.setBackgroundColor(colorSelected1)
        vBar5.setBackgroundColor(colorSelected1)
        vBar6.setBackgroundColor(colorSelected1)
        vTimeBar0.setBackgroundColor(hourlyEarningsColor)
        vTimeBar1.setBackgroundColor(hourlyEarningsColor)
        vTimeBar2.setBackgroundColor(hourlyEarningsColor)
        vTimeBar3.setBackgroundColor(hourlyEarningsColor)
        vTimeBar4.setBackgroundColor(hourlyEarningsColor)
        vTimeBar5.setBackgroundColor(hourlyEarningsColor)
        vTimeBar6.setBackgroundColor(hourlyEarningsColor)
        tvBarDate0.setTextColor(unSelectedColor)
        tvBarDate1.setTextColor(unSelectedColor)
        tvBarDate2.setTextColor(unSelectedColor)
        tvBarDate3.setTextColor(unSelectedColor)
        tvBarDate4.setTextColor(unSelectedColor)
        tvBarDate5.setTextColor(unSelectedColor)
        tvBarDate6.setTextColor(unSelectedColor)
        shimmerFrameLayout.setAutoStart(false)
        shimmerFrameLayout.setDuration(1000)
        shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE)
        shimmerFrameLayout.setRepeatDelay(0)
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART)
        shimmerFrameLayout.setBaseAlpha(0.1f)
        shimmerFrameLayout.startShimmerAnimation()
    }

    /**
     * The tags on the vBar views record selection (0 means not selected, 1 means selected;
     * updateList sets 1). The tags on the llBar views hold each bar's day index, 0 to 6, which
     * onSelectBar adds to the Monday date. Calling this again clears every selection.
     */
    private fun setViewTags() {
        vBar0.tag = 0
        vBar1.tag = 0
        vBar2.tag = 0
        vBar3.tag = 0
        vBar3.tag = 0
        vBar4.tag = 0
        vBar5.tag = 0
        vBar6.tag = 0
        vBar2.tag = 0
        llBar0!!.tag = 0
        llBar1!!.tag = 1
        llBar2!!.tag = 2
        llBar3!!.tag = 3
        llBar4!!.tag = 4
        llBar5!!.tag = 5
        llBar6!!.tag = 6
    }

    /**
     * Both week arrows reset the paging, selection, bar and list state, show the shimmer, and
     * request 7 days whose start is shifted seven days from currentMondayDate, or from today's
     * Monday when that is empty. Bar taps pass the matching bar view to updateList.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == iBack) {
            performBackAction()
        } else if (id == R.id.tvPreWeek) {
            loading = true
            offset = 0
            setViewTags()
            barValueList!!.clear()
            range = 0.0
            clearHeight()
            numberOfDays = 7
            initBarUi()
            appBarLayout.setExpanded(true)
            weekTaskList.clear()
            hourlyEarningData.clear()
            agentMealList.clear()
            layoutEarnings.visibility = View.GONE
            frameNoTask.visibility = View.GONE
            shimmerFrameLayout.visibility = View.VISIBLE
            if (currentMondayDate.isNotEmpty()) {
                getWeekData(DateUtils.getInstance().getPreSevenDate(currentMondayDate), numberOfDays, 1)
            } else {
                getWeekData(DateUtils.getInstance().getPreSevenDate(DateUtils.getInstance().getMondayDate(DateUtils.getInstance().getTodaysDate())), numberOfDays, 1)
            }
        } else if (id == R.id.tvNextWeek) {
            offset = 0
            setViewTags()
            numberOfDays = 7
            loading = true
            barValueList!!.clear()
            range = 0.0
            appBarLayout.setExpanded(true)
            initBarUi()
            clearHeight()
            weekTaskList.clear()
            hourlyEarningData.clear()
            agentMealList.clear()
            frameNoTask.visibility = View.GONE
            layoutEarnings.visibility = View.GONE
            shimmerFrameLayout.visibility = View.VISIBLE
            if (currentMondayDate.isNotEmpty()) {
                getWeekData(DateUtils.getInstance().getPostSevenDate(currentMondayDate), numberOfDays, 1)
            } else {
                getWeekData(DateUtils.getInstance().getPostSevenDate(DateUtils.getInstance().getMondayDate(DateUtils.getInstance().getTodaysDate())), numberOfDays, 1)
            }

        } else if (id == R.id.llBar0) {
            updateList(vBar0)
        } else if (id == R.id.llBar1) {
            updateList(vBar1)
        } else if (id == R.id.llBar2) {
            updateList(vBar2)
        } else if (id == R.id.llBar3) {
            updateList(vBar3)
        } else if (id == R.id.llBar4) {
            updateList(vBar4)
        } else if (id == R.id.llBar5) {
            updateList(vBar5)
        } else if (id == R.id.llBar6) {
            updateList(vBar6)
        }
    }

    /**
     * Sends the request asynchronously and returns at once. The start date, current offset and day
     * count go as parameters, and EarningsWeekDataResolver receives the same date, day count and
     * updateGraph value to handle the reply.
     */
    private fun getWeekData(date: String, numberOfDays: Int, updateGraph: Int) {
        val commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("start_date", date)
                .add("offset", offset)
                .add("num_of_days", numberOfDays)
                .build()
        val responseCall = RestClient.getApiInterface(this).getWeeklyJobReport(commonParams.map)
        responseCall.enqueue(EarningsWeekDataResolver(this, date, numberOfDays, updateGraph))
    }

    /**
     * Shows the empty-state frame. In dark mode its swipe-refresh container is painted with the
     * background colour.
     */
    internal fun showNoTaskScreen() {
        frameNoTask.visibility = View.VISIBLE
        if (UiManager.isDarkModeEnabled()) {
            (frameNoTask.findViewById<View>(R.id.swipeRefreshNoTask) as SwipeRefreshLayout).setBackgroundColor(resources.getColor(R.color.background_color))
        }
    }

    /**
     *
     * @param updateGraph 1 means for changing graph according to pager
     * @param updateGraph 0 don't update graph
     */
    internal fun graphUpdateAccordingToPager(updateGraph: Int) {
        // The tab decides the source. On page 0 the source is task values when task earnings are
        // enabled, otherwise hourly data. Page 1 uses hourly data, and any other page uses meal
        // data. Bars are redrawn only when updateGraph is 1. The total is always refreshed on
        // pages 1 and up, but on page 0 only while offset is 0.
        if (viewPager.currentItem == 0) {
            if (updateGraph == 1) {
                if (isTaskEarningsEnable) {
                    setValue(barValueList)
                } else {
                    setHourlyValue(hourlyEarningData)
                }
            }
            if (offset == 0) {
                tvTotalEarnings.text = Utils.convertToTwoDecimal((if (isTaskEarningsEnable) taskWeekEarning.toDouble() else week_hourly_earnings).toString())
            }
        } else if (viewPager.currentItem == 1) {
            if (updateGraph == 1) {
                setHourlyValue(hourlyEarningData)
            }
            tvTotalEarnings.text = Utils.convertToTwoDecimal(week_hourly_earnings.toString())
        } else {
            if (updateGraph == 1) {
                setAgentMealValue()
            }
            tvTotalEarnings.text = Utils.convertToTwoDecimal(totalAgentMealEarning.toString())
        }
    }

    /**
     * Does nothing for an empty list. Otherwise it needs at least seven entries, one amount per
     * bar in day order.
     */
    private fun setAgentMealValue() {
        if (agentMealList.size == 0) {
            return
        }
        animate(agentMealList[0].amount, vBar0, tvBarValue0)
        animate(agentMealList[1].amount, vBar1, tvBarValue1)
        animate(agentMealList[2].amount, vBar2, tvBarValue2)
        animate(agentMealList[3].amount, vBar3, tvBarValue3)
        animate(agentMealList[4].amount, vBar4, tvBarValue4)
        animate(agentMealList[5].amount, vBar5, tvBarValue5)
        animate(agentMealList[6].amount, vBar6, tvBarValue6)
    }

    /**
     * Zeroes the height of the 14 bars. The layoutParams are assigned back to each view because
     * that makes the view lay itself out again; changing the height field alone would not redraw
     * the bar.
     */
    private fun clearHeight() {
        vBar0.layoutParams.height = 0
        vBar1.layoutParams.height = 0
        vBar2.layoutParams.height = 0
        vBar3.layoutParams.height = 0
        vBar4.layoutParams.height = 0
        vBar5.layoutParams.height = 0
        vBar6.layoutParams.height = 0
        vBar0.layoutParams = vBar0.layoutParams
        vBar1.layoutParams = vBar1.layoutParams
        vBar2.layoutParams = vBar2.layoutParams
        vBar3.layoutParams = vBar3.layoutParams
        vBar4.layoutParams = vBar4.layoutParams
        vBar5.layoutParams = vBar5.layoutParams
        vBar6.layoutParams = vBar6.layoutParams
        vTimeBar0.layoutParams.height = 0
        vTimeBar1.layoutParams.height = 0
        vTimeBar2.layoutParams.height = 0
        vTimeBar3.layoutParams.height = 0
        vTimeBar4.layoutParams.height = 0
        vTimeBar5.layoutParams.height = 0
        vTimeBar6.layoutParams.height = 0
        vTimeBar0.layoutParams = vTimeBar0.layoutParams
        vTimeBar1.layoutParams = vTimeBar1.layoutParams
        vTimeBar2.layoutParams = vTimeBar2.layoutParams
        vTimeBar3.layoutParams = vTimeBar3.layoutParams
        vTimeBar4.layoutParams = vTimeBar4.layoutParams
        vTimeBar5.layoutParams = vTimeBar5.layoutParams
        vTimeBar6.layoutParams = vTimeBar6.layoutParams
    }

    /**
     * Taps are ignored while a request is pending. A bar with tag 0 becomes the selected bar and
     * loads that day. A bar with tag 1 is deselected and the full week is reloaded.
     */
    private fun updateList(view: View) {
        if (!loading) {
            loading = true
            if (view.tag as Int == 0) {
                setBarUI(view)
                view.tag = 1
                selectedView = view
            } else {
                resetBar(view)
            }
        }
    }

    /**
     * Clears the selection, paging and lists, blocks touches on the window, restores the
     * unselected colours and requests the whole week from currentMondayDate (or today's Monday)
     * with updateGraph 1, so the bars are drawn again.
     */
    private fun resetBar(view: View) {
        selectedView = null
        offset = 0
        loading = true
        barValueList!!.clear()
        range = 0.0
        clearHeight()
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        view.tag = 0
        numberOfDays = 7
        initBarUi()
        weekTaskList.clear()
        hourlyEarningData.clear()
        agentMealList.clear()
        adapter.refreshData()
        if (currentMondayDate.isNotEmpty()) {
            getWeekData(currentMondayDate, numberOfDays, 1)
        } else {
            getWeekData(DateUtils.getInstance().getMondayDate(DateUtils.getInstance().getTodaysDate()), numberOfDays, 1)
        }
    }

    /**
     * Greys every bar and date label, then onSelectBar highlights only the tapped one.
     */
    private fun setBarUI(view: View) {
        loading = true
        val unSelectedBarColor = ContextCompat.getColor(this@EarningsActivity, R.color.bar_graph_unselected_color)
        val unSelectedColor = ContextCompat.getColor(this@EarningsActivity, R.color.text_color_50)
        vBar0.setBackgroundColor(unSelectedBarColor)
        vBar1.setBackgroundColor(unSelectedBarColor)
        vBar2.setBackgroundColor(unSelectedBarColor)
        vBar3.setBackgroundColor(unSelectedBarColor)
        vBar4.setBackgroundColor(unSelectedBarColor)
        vBar5.setBackgroundColor(unSelectedBarColor)
        vBar6.setBackgroundColor(unSelectedBarColor)
        vTimeBar0.setBackgroundColor(unSelectedBarColor)
        vTimeBar1.setBackgroundColor(unSelectedBarColor)
        vTimeBar2.setBackgroundColor(unSelectedBarColor)
        vTimeBar3.setBackgroundColor(unSelectedBarColor)
        vTimeBar4.setBackgroundColor(unSelectedBarColor)
        vTimeBar5.setBackgroundColor(unSelectedBarColor)
        vTimeBar6.setBackgroundColor(unSelectedBarColor)
        tvBarDate0.setTextColor(unSelectedColor)
        tvBarDate1.setTextColor(unSelectedColor)
        tvBarDate2.setTextColor(unSelectedColor)
        tvBarDate3.setTextColor(unSelectedColor)
        tvBarDate4.setTextColor(unSelectedColor)
        tvBarDate5.setTextColor(unSelectedColor)
        tvBarDate6.setTextColor(unSelectedColor)
        onSelectBar(view)
    }

    /**
     * Walks up the view tree from the tapped bar. Two parents up is a layout whose second child
     * holds the matching time bar at index 1. Three parents up is a layout whose second child is
     * the date label and whose tag is the day index. This depends on that exact nesting in the
     * layout.
     */
    private fun onSelectBar(view: View) {
        val colorSelected = ContextCompat.getColor(this@EarningsActivity, R.color.action_bar_color)
        val colorSelected1 = ContextCompat.getColor(this@EarningsActivity, R.color.hourly_earning_color)

        val colorSelected2: Int
        colorSelected2 = if (viewPager.currentItem == 0 && isTaskEarningsEnable) {
            ContextCompat.getColor(this, R.color.status_bar_color)
        } else {
            ContextCompat.getColor(this, R.color.hourly_earning_color)
        }
        val vBar: View
        vBar = view
        vBar.setBackgroundColor(colorSelected2)
        val parentId = view.parent.parent
        val layoutTime = (parentId as LinearLayout).getChildAt(1) as LinearLayout
        val timeView: View
        timeView = layoutTime.getChildAt(1)
        timeView.setBackgroundColor(colorSelected1)
        val parentParentId = view.parent.parent.parent
        val textView = (parentParentId as LinearLayout)
                .getChildAt(1) as TextView
        textView.setTextColor(colorSelected2)
        // Starts a one-day query from the first page with touches blocked. updateGraph 0 keeps the
        // week bars as they are. Example: tag 3 asks for the date three days after
        // currentMondayDate. With no Monday known, the whole current week is requested instead.
        offset = 0
        adapter.refreshData()
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        weekTaskList.clear()
        hourlyEarningData.clear()
        agentMealList.clear()
        if (currentMondayDate.isNotEmpty()) {
            numberOfDays = 1
            getWeekData(getSelectedDate(currentMondayDate, parentParentId.tag as Int), numberOfDays, 0)
        } else {
            numberOfDays = 7
            getWeekData(DateUtils.getInstance().getMondayDate(DateUtils.getInstance().getTodaysDate()), numberOfDays, 0)
        }
    }

    /**
     * Reports RESULT_OK to the caller before the exit transition. The system back button takes the
     * same path.
     */
    private fun performBackAction() {
        setResult(RESULT_OK)
        Transition.exit(this)
    }

    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * Does nothing for a null or empty list. Otherwise it needs at least seven values, indexes 0
     * to 6 mapping to bars 0 to 6.
     */
    private fun setValue(barValue: ArrayList<Double>?) {
        if (barValue.isNullOrEmpty()) {
            return
        }
        animate(barValue!![0], vBar0, tvBarValue0)
        animate(barValue[1], vBar1, tvBarValue1)
        animate(barValue[2], vBar2, tvBarValue2)
        animate(barValue[3], vBar3, tvBarValue3)
        animate(barValue[4], vBar4, tvBarValue4)
        animate(barValue[5], vBar5, tvBarValue5)
        animate(barValue[6], vBar6, tvBarValue6)
    }

    /**
     * Does nothing for an empty list. Otherwise the first seven entries' earning values fill the
     * bars in day order.
     */
    private fun setHourlyValue(barValue: ArrayList<HourlyEarningData>) {
        if (barValue.size == 0) {
            return
        }
        animate(barValue[0].earning, vBar0, tvBarValue0)
        animate(barValue[1].earning, vBar1, tvBarValue1)
        animate(barValue[2].earning, vBar2, tvBarValue2)
        animate(barValue[3].earning, vBar3, tvBarValue3)
        animate(barValue[4].earning, vBar4, tvBarValue4)
        animate(barValue[5].earning, vBar5, tvBarValue5)
        animate(barValue[6].earning, vBar6, tvBarValue6)
    }

    /**
     * A zero value hides the label and leaves a zero-height bar. Other values show the raw Double
     * as text. The height from getHeight is capped at 147dp, the full chart height, and grows from
     * 0 over 500 ms after a 200 ms delay, with layoutParams reassigned on each frame.
     */
    private fun animate(targetValue: Double, barView: View, barValue: TextView) {
        if (targetValue == 0.0) {
            barValue.visibility = View.INVISIBLE
        } else {
            barValue.visibility = View.VISIBLE
            barValue.text = "$targetValue"
        }
        val height = getHeight(targetValue)
        val anim = ValueAnimator.ofInt(0, if (height > Utils.dpToPx(this, 147f)) Utils.dpToPx(this, 147f) else height)
        anim.addUpdateListener { valueAnimator ->
            val height101 = valueAnimator.animatedValue as Int
            val layoutParams =
                    barView.layoutParams
            layoutParams.height = height101
            barView.layoutParams = layoutParams
        }
        anim.startDelay = 200
        anim.duration = 500
        anim.start()
    }

    private fun animate(targetValue: Double, barView1: View, barValue1: TextView, barView2: View, barValue2: TextView) {
        if (targetValue == 0.0) {
            barView1.visibility = View.GONE
            barValue1.visibility = View.GONE
            barValue2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            barView2.layoutParams.width = Utils.dpToPx(this, 25f)
            barView2.layoutParams = barView2.layoutParams
        } else {
            barView1.visibility = View.VISIBLE
            barValue1.visibility = View.VISIBLE
            if (!isAgentHourlyEarningAddonEnabled) {
                barValue1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            }
            barValue1.text = "$targetValue"
            barView2.layoutParams.width = Utils.dpToPx(this, 7f)
            barView2.layoutParams = barView2.layoutParams
        }
        val height = getHeight(targetValue)
        val anim = ValueAnimator.ofInt(0, if (height > Utils.dpToPx(this, 147f)) Utils.dpToPx(this, 147f) else height)
        anim.addUpdateListener { valueAnimator ->
            val height101 = valueAnimator.animatedValue as Int
            val layoutParams =
                    barView1.layoutParams
            layoutParams.height = height101
            barView1.layoutParams = layoutParams
        }
        anim.startDelay = 200
        anim.duration = 500
        anim.start()
    }

    /**
     * The value is clamped to at least 5 and truncated before the four axis labels are written as
     * 1x to 4x. Example: 12.7 gives 12, 24, 36 and 48, while 3 gives 5, 10, 15 and 20.
     */
    internal fun setRange(range: Double) {
        var range = range
        if (range < 5) {
            range = 5.0
        }
        val rangeInt = range.toInt()

        tvBarRange1.text = "$rangeInt"
        tvBarRange2.text = "${rangeInt * 2}"
        tvBarRange3.text = "${rangeInt * 3}"
        tvBarRange4.text = "${rangeInt * 4}"
    }

    /**
     * This works out to 147dp × earning / (4 × range), so a value of 4 × range fills the chart.
     * Example: range 5 and earning 10 give 147 × 10 / 20 = 73.5dp, half height. Zero or negative
     * earnings give 0.
     */
    private fun getHeight(earning: Double): Int {
        return if (earning > 0) (Utils.dpToPx(this, (147.toDouble() / 100 * (100 * earning / 4 / range)).toFloat())) else 0
    }

    /**
     * Adds the day index to the date, keeping the same time-of-day format. If parsing fails, it
     * falls back to today's date from DateUtils. Either way the result is stored for paging in
     * onScrolled.
     */
    private fun getSelectedDate(date: String, value: Int): String {
        var selectedDate: String = DateUtils.getInstance().getTodaysDate()
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH)
            val currentDate = SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH).parse(date)
            val c = Calendar.getInstance()
            c.time = currentDate
            c.add(Calendar.DATE, value)
            selectedDate = sdf.format(c.time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        this.currentSelectedDate = selectedDate
        return selectedDate
    }

    /**
     * Must be called before the first downward scroll reaches onScrolled; otherwise reading the
     * lateinit field throws.
     */
    fun setLinearLayoutManager(linearLayoutManager: LinearLayoutManager) {
        this.linearLayoutManager = linearLayoutManager
    }

    /**
     * Only downward scrolls count. The next page is requested when the last item is visible, no
     * request is pending and offset is not -1. Example: 5 visible items, first visible index 15
     * and 20 items in total give 20 ≥ 20, so a page is loaded. With a day selected, that day is
     * paged; otherwise the week from currentMondayDate is paged. updateGraph 0 leaves the bars as
     * they are.
     */
    fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        Log.v("...", "Last Item Wow !")
        if (dy > 0) //check for scroll down
        {
            visibleItemCount = linearLayoutManager.childCount
            totalItemCount = linearLayoutManager.itemCount
            pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition()
            if (!loading) {
                if (visibleItemCount + pastVisibleItems >= totalItemCount && offset != -1) {
                    loading = true
                    adapter.refreshData()
                    if (numberOfDays == 1 && currentSelectedDate.isNotEmpty()) {
                        getWeekData(currentSelectedDate, numberOfDays, 0)
                    } else {
                        getWeekData(currentMondayDate, numberOfDays, 0)
                    }
                }
            }
        }
    }
}
