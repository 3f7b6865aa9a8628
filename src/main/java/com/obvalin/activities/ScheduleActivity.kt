/*
 * Shows a driver's availability as a grid with one column per day and one row per hour, for as
 * many days as the fleet info allows. Each cell holds four slot statuses. The fleet info and
 * availability data come from saved state or the launching intent; failing both, the fleet info
 * comes from AppManager. When no availability is at hand it is fetched from the server. A
 * background task then builds the date headers and grid cells and hands them to the adapters on
 * the UI thread. Four scroll views copy each other's offsets, so the date strip and hour column
 * stay aligned with the grid. Every back path sets RESULT_OK with an is_view_scheduled flag.
 */
package com.obvalin.activities

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.adapter.AvailabilityAdapter
import com.obvalin.adapter.DateViewAdapter
import com.obvalin.adapter.HourViewAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.HorizontalScrollViewForCalander
import com.obvalin.customview.HorizontalScrollViewForDateView
import com.obvalin.customview.ScrollViewForCalender
import com.obvalin.customview.ScrollViewForHoursView
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.FleetInfo
import com.obvalin.model.availability.AvailabilityCustomData
import com.obvalin.model.availability.AvailabilityData
import com.obvalin.model.availability.DateData
import com.obvalin.model.availability.Day
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.truckfix.driver.R
import java.util.Calendar
import java.util.Date

class ScheduleActivity : BaseActivity(), View.OnClickListener {

    /**
     * Gives NO_OF_DAYS and is written back on save, so it must be set before init runs.
     */
    private var fleetInfo: FleetInfo? = null
    /**
     * @return The availabilityData
     */
    var availabilityData: AvailabilityData? = null
        private set
    /**
     * Sets the grid's column count, the width of the date strip and the day loop when cells are
     * built, so it has to be assigned before init().
     */
    var NO_OF_DAYS = 0
    /**
     * Holds the grid cells in row-major order, hour row first and then day column, so the cell
     * index is hour * NO_OF_DAYS + day. The adapter is given this same list and is refreshed
     * through updateList after each rebuild.
     */
    private val availabilityArrayList = ArrayList<AvailabilityCustomData>()
    private var availabilityAdapter: AvailabilityAdapter? = null
    /**
     * The same id attaches the click listener in init and is matched in onClick.
     */
    private val iBack = R.id.llBack
    private var dateRecyclerView: RecyclerView? = null
    private var shimmerFrameLayout: ShimmerFrameLayout? = null
    private lateinit var scrollViewForCalender: ScrollViewForCalender
    private lateinit var datesScrollView: HorizontalScrollViewForDateView
    private lateinit var hoursScrollView: ScrollViewForHoursView
    private lateinit var horizontalScrollViewForCalender: HorizontalScrollViewForCalander
    override fun onCreate(savedInstanceState: Bundle?) {
        // The parameter is shadowed so that the intent extras can stand in for it when there is no
        // saved state.
        var savedInstanceState = savedInstanceState
        super.onCreate(savedInstanceState)
        // Saved state wins over the intent extras, and AppManager is used only when neither bundle
        // exists. In the AppManager case availabilityData stays null, so the data is fetched.
        if (savedInstanceState == null)
            savedInstanceState = intent.extras
        if (savedInstanceState != null) {
            // The keys are class names, the same ones onSaveInstanceState writes.
            fleetInfo = savedInstanceState.getParcelable(FleetInfo::class.java.name)
            availabilityData = savedInstanceState.getSerializable(AvailabilityData::class.java.name) as AvailabilityData?
        } else {
            fleetInfo = AppManager.getInstance().fleetInfo
        }
        NO_OF_DAYS = fleetInfo!!.availability_days_limit
        init()
        setStrings()
    }

    private fun setStrings() {
        (findViewById(R.id.tvBusyLabel) as TextView).text = Restring.getString(this, R.string.busy)
        (findViewById(R.id.tvAvailableLabel) as TextView).text = Restring.getString(this, R.string.available)
        (findViewById(R.id.tvUnavailableLabel) as TextView).text = Restring.getString(this, R.string.unavailable)
    }

    private fun init() {
        super.init(R.layout.activity_schedule)
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container)
        // Auto start is off, so the shimmer runs only from the explicit start below. It loops
        // until the build runnable hides it.
        shimmerFrameLayout?.setAutoStart(false)
        shimmerFrameLayout?.setDuration(1000)
        shimmerFrameLayout?.setRepeatCount(ValueAnimator.INFINITE)
        shimmerFrameLayout?.setRepeatDelay(0)
        shimmerFrameLayout?.setRepeatMode(ValueAnimator.RESTART)
        shimmerFrameLayout?.setBaseAlpha(0.10f)
        shimmerFrameLayout?.startShimmerAnimation()
        val recyclerView1 = findViewById(R.id.availability_recycler_view) as RecyclerView
        // 1440dp gives 60dp per hour across the 24 hour rows. The hour column gets the same height
        // below, so both columns scroll the same distance.
        recyclerView1.getLayoutParams().height = Utils.dpToPx(this, 1440f)
        recyclerView1.setHasFixedSize(true)
        recyclerView1.setNestedScrollingEnabled(false)
        // The span equals NO_OF_DAYS, so each grid row is one hour across all days. With 7 days,
        // index 8 is hour 1 of day 1.
        recyclerView1.setLayoutManager(GridLayoutManager(applicationContext, NO_OF_DAYS))
        availabilityAdapter = AvailabilityAdapter(this, availabilityArrayList)
        recyclerView1.setAdapter(availabilityAdapter)
        dateRecyclerView = findViewById(R.id.date_recycler_view)
        // Each day header is 60dp wide, so 7 days make a 420dp strip to match the grid columns.
        dateRecyclerView?.getLayoutParams()?.width = Utils.dpToPx(this, (60 * NO_OF_DAYS).toFloat())
        dateRecyclerView?.setHasFixedSize(true)
        dateRecyclerView?.setNestedScrollingEnabled(false)
        dateRecyclerView?.setLayoutManager(LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false))
        val recyclerView3 = findViewById(R.id.hour_recycler_view) as RecyclerView
        recyclerView3.getLayoutParams().height = Utils.dpToPx(this, 1440f)
        recyclerView3.setHasFixedSize(true)
        recyclerView3.setNestedScrollingEnabled(false)
        recyclerView3.setLayoutManager(LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false))
        recyclerView3.setAdapter(HourViewAdapter(this))
        Utils.setOnClickListener(this, findViewById(iBack))
        // The scroll mirroring is wired before any data arrives. The views exist from the layout
        // set in super.init.
        setupScrollingSystem()
        // Restored or passed-in data skips the network call and goes straight to the background
        // build.
        if (availabilityData == null)
            getWeekAvailability()
        else
            CreateAvailabilityArrayList().execute()
    }

    private fun getWeekAvailability() {
        // The request carries the current token and today's local date. The server's answer
        // decides whether a grid is built at all.
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("local_date_time", DateUtils.getInstance().getTodaysDate())
                .add("blank_array_check", 1)
                .build()

        RestClient.getApiInterface(this@ScheduleActivity).getWeekAvailability(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, false, false) {

                    override fun success(commonResponse: CommonResponse) {
                        // This status ends the screen. The alert's action returns with isView
                        // false, and no grid is built.
                        if (Codes.StatusCode.get(commonResponse.status) == Codes.StatusCode.AVAIBALITY_STATUS_CHANGED) {
                            try {
                                AlertDialog.Builder(this@ScheduleActivity)
                                        .message(commonResponse.message)
                                        .listener(object : AlertDialog.Listener {
                                            override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                                                performBackAction(false)
                                            }
                                        })
                                        .build().show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        } else {
                            // Storing the data here also means it gets saved in
                            // onSaveInstanceState and can be patched later by onActivityResult.
                            availabilityData = commonResponse.toResponseModel(AvailabilityData::class.java) as AvailabilityData
                            CreateAvailabilityArrayList().execute()
                        }
                    }

                    override fun failure(error: APIError<*>) {
                        val message = error.message
                        // Retry calls getWeekAvailability again, so each failure offers another
                        // dialog. Cancel leaves through performBackAction(true).
                        showRetryDialog(message)
                    }

                })
    }

    internal fun showRetryDialog(message: String) {
        OptionsDialog.Builder(this)
                .message(message)
                .positiveButton(R.string.retry_text)
                .negativeButton(R.string.cancel_text)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        getWeekAvailability()
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        performBackAction(true)
                    }

                })
                .build().show()
    }


    /**
     * Runs on the AsyncTask's worker thread. It fills the date header list and replaces the grid
     * cells, then posts the UI update in finally. So the shimmer is hidden and the adapters
     * refresh even when building throws, and they show whatever was built.
     */
    private fun createAvailabilityArrayList(availabilityData: AvailabilityData?) {
        val dateDataArrayList = ArrayList<DateData>()
        // Captures the local header list, so each build gets a new DateViewAdapter rather than
        // updating an old one.
        val runnable = Runnable {
            shimmerFrameLayout!!.setVisibility(View.GONE)
            val dateViewAdapter = DateViewAdapter(this@ScheduleActivity, dateDataArrayList)
            dateRecyclerView!!.setAdapter(dateViewAdapter)
            availabilityAdapter!!.updateList(availabilityArrayList)
        }
        try {
            val daysList = availabilityData!!.days
            // An empty days list leaves every day unblocked and every slot at status 0. Otherwise
            // daysList is indexed up to NO_OF_DAYS - 1, and any exception goes to the catch below.
            val noOfFixedDays = daysList.size
            val c = Calendar.getInstance()
            // The header dates start at the device's today and step one day at a time. They are
            // not read from the server days.
            c.time = Date()
            for (i in 0 until NO_OF_DAYS) {
                var isDayBlocked = false
                if (noOfFixedDays > 0) {
                    isDayBlocked = daysList[i].isDayBlocked
                }
                // Puts the two-digit day of month above the abbreviated weekday, each on its own
                // line.
                val dateString = DateFormat.format("dd\nEEE", c.time).toString()
                dateDataArrayList.add(DateData(dateString, isDayBlocked))

                c.add(Calendar.DAY_OF_YEAR, 1) // add one day for iteration
            }

            if (noOfFixedDays > 0) {
                // Cleared in both branches, so a rebuild from data with days replaces the
                // previous cells.
                availabilityArrayList.clear()
                // For hour j and day i, the cell takes slots 4j through 4j+3. For example, j = 2
                // reads slots 8 to 11, and j = 23 reads 92 to 95, so each day's slot list needs at
                // least 96 entries.
                for (j in 0..23) {
                    for (i in 0 until NO_OF_DAYS) {
                        val slotsList = daysList[i].slots
                        val slotCustomList = ArrayList<AvailabilityCustomData>()
                        for(k in j*4..((j*4)+3)){
                            slotCustomList.add(AvailabilityCustomData(slotsList.get(k).availableStatus))
                        }
                        availabilityArrayList.add(AvailabilityCustomData(slotCustomList))
                    }
                }
            } else {
                // Builds a placeholder grid of the same shape: NO_OF_DAYS * 24 cells, each with
                // four status-0 entries.
                availabilityArrayList.clear()
                for (j in 0 until NO_OF_DAYS * 24) {
                    val slotCustomList = ArrayList<AvailabilityCustomData>()
                    for(k in 0..3){
                        slotCustomList.add(AvailabilityCustomData(0))
                    }
                    availabilityArrayList.add(AvailabilityCustomData(slotCustomList))
                }
            }

        } catch (e: Exception) {
            // Reports the error with a snackbar. The runnable in finally still runs.
            Utils.snackBar(this, Restring.getString(this, R.string.some_error_occurred), 0)
            e.printStackTrace()
        } finally {
            runOnUiThread(runnable)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            iBack -> performBackAction(true)
        }
    }

    /**
     * isView false is used when the server or a child screen reports a status change. Back, cancel
     * and the back button pass true.
     */
    internal fun performBackAction(isView: Boolean) {
        val intent = Intent()
        val bundle = Bundle()
        bundle.putBoolean("is_view_scheduled", isView)
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
        Transition.exit(this)
    }

    override fun onBackPressed() {
        performBackAction(true)
    }

    /**
     * Request code 528 is the only one handled, and only when the result is RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i("requestCode", "==" + requestCode)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // The reload flag triggers a full refetch. Otherwise the intent must carry a Day
                // under its class name.
                528 -> if (data!!.getBooleanExtra("reload_availability", false)) {
                    getWeekAvailability()
                } else {
                    val newDay = data.getSerializableExtra(Day::class.java.name) as Day
                    val weekAvail = availabilityData!!
                    for (oldDay in weekAvail.days) {
                        // Days are matched by dateTime, ignoring case, and only the first match is
                        // changed.
                        if (oldDay.dateTime.equals(newDay.dateTime, ignoreCase = true)) {
                            // On a status change, isView true only updates the edit status and
                            // keeps the old slots. isView false leaves the screen at once and
                            // skips the rebuild.
                            if (newDay.isAvailableStatusChanged) {
                                if (newDay.isView)
                                    availabilityData!!.setEditStatus(if (newDay.isEdit) 1 else 0)
                                else {
                                    performBackAction(false)
                                    return
                                }
                            } else {
                                // With no status change, the slots and blocked flag are copied
                                // onto the stored day.
                                oldDay.setSlots(newDay.slots)
                                oldDay.setIsDayBlocked(if (newDay.isDayBlocked) 1 else 0)
                            }
                            break
                        }
                    }
                    // The grid is rebuilt even when no day matched.
                    CreateAvailabilityArrayList().execute()
                }
            }
        }
    }

    /**
     * There is no onPostExecute. The UI update is posted through runOnUiThread inside
     * createAvailabilityArrayList, so the String result goes unused.
     */
    private inner class CreateAvailabilityArrayList : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg strings: String): String? {
            createAvailabilityArrayList(availabilityData)
            return null
        }
    }


    /**
     * Uses the class-name keys that onCreate reads, so a restored screen skips the fetch when data
     * was loaded.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(FleetInfo::class.java.name, fleetInfo)
        outState.putSerializable(AvailabilityData::class.java.name, availabilityData)
        super.onSaveInstanceState(outState)
    }

    /**
     * Vertical offsets are shared between the grid and the hour column, and horizontal offsets
     * between the grid and the date strip. Each pair forwards in both directions, so scrolling
     * either side moves its partner.
     */
    private fun setupScrollingSystem() {
        scrollViewForCalender = findViewById(R.id.scrollViewForCalander)
        datesScrollView = findViewById(R.id.datesScrollView)
        hoursScrollView = findViewById(R.id.hoursScrollView)
        horizontalScrollViewForCalender = findViewById(R.id.horizontalScrollViewForCalander)

        scrollViewForCalender.setOnScrollChangedListener(object : ScrollViewForCalender.OnScrollChangedListener {

            override fun onScrollChanged(who: ScrollViewForCalender, l: Int, t: Int, oldl: Int, oldt: Int) {
                hoursScrollView.scrollTo(l, t)
            }
        })

        horizontalScrollViewForCalender.setOnScrollChangedListener(object : HorizontalScrollViewForCalander.OnScrollChangedListener {
            override fun onScrollChanged(who: HorizontalScrollViewForCalander, l: Int, t: Int, oldl: Int, oldt: Int) {
                datesScrollView.scrollTo(l, t)
            }
        })

        datesScrollView.setOnScrollChangedListener(object : HorizontalScrollViewForDateView.OnScrollChangedListener {
            override fun onScrollChanged(testHorizontalScrollView: HorizontalScrollViewForDateView, l: Int, t: Int, oldl: Int, oldt: Int) {
                horizontalScrollViewForCalender.scrollTo(l, t)
            }
        })

        hoursScrollView.setOnScrollChangedListener(object : ScrollViewForHoursView.OnScrollChangedListener {
            override fun onScrollChanged(who: ScrollView, l: Int, t: Int, oldl: Int, oldt: Int) {
                scrollViewForCalender.scrollTo(l, t)
            }
        })
    }


}
