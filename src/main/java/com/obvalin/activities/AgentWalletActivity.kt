/*
 * Shows one day's wallet transactions and wallet balances from a remote API, with a slide-down
 * filter panel and a month calendar for choosing the day. onCreate reads two add-on flags from the
 * intent extras, binds views, builds the calendar, fills defaults and then starts the first load;
 * later steps rely on fields set by earlier ones. The ticks visible in the filter panel are only
 * the pending choice: onFilterApplied copies them into walletType, transactionType and
 * searchKeyword, and loadTransaction sends those as request parameters. The calendar only picks
 * selectedDate; currentDate, the day actually loaded, changes when View Transactions or Today is
 * pressed. isApiHitInProgress keeps at most one wallet request in flight, and month-count
 * responses are dropped once the shown month has changed.
 */
package com.obvalin.activities

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.R
import com.obvalin.adapter.CalendarAdapter
import com.obvalin.adapter.TransactionAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.listener.CalenderListener
import com.obvalin.model.DateInfo
import com.obvalin.model.DateItem
import com.obvalin.model.DateTasks
import com.obvalin.model.FleetInfo
import com.obvalin.model.Transaction
import com.obvalin.model.Wallet
import com.obvalin.model.WalletData
import com.obvalin.plugin.MyGridView
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements View.OnClickListener so one onClick handles every tap on the screen, and
 * CalenderListener so the calendar adapter can ask isDateSelected and report onDateSelected back
 * here.
 */
class AgentWalletActivity : BaseActivity(), View.OnClickListener, CalenderListener {
    val TAG: String = AgentWalletActivity::class.java.name

    /**
     * Set to true when a wallet request is enqueued and cleared only by onWalletApiHitFinished;
     * while it is true, loadTransaction sends no second request.
     */
    private var isApiHitInProgress = false
    /**
     * Applied wallet filter code as built by onFilterApplied: 0 none, 1 wallet, 2 credit, 4 hourly
     * earning; it is sent as wallet_type only when non-zero.
     */
    private var walletType = 0
    /**
     * Applied transaction filter code: 0 none, 1 debit, 2 credit; it is sent as transaction_type
     * only when non-zero.
     */
    private var transactionType = 0

    private lateinit var llFilterIcon: LinearLayout
    private lateinit var rvTransactionList: RecyclerView
    private lateinit var srlRefreshTransaction: androidx.swiperefreshlayout.widget.SwipeRefreshLayout


    private lateinit var layoutCalender: View
    private lateinit var ivCalendarOverlay: ImageView

    /**
     * Date part of the day being shown, the text before the first space of a full timestamp; it is
     * sent as both starting_date and ending_date, and the calendar highlight follows it.
     */
    private var currentDate: String? = null
    /**
     * Day tapped in the calendar, formatted yyyy-MM-dd; it becomes currentDate only when View
     * Transactions is pressed, and it is returned to the caller on exit even if null.
     */
    private var selectedDate: String? = null
    /**
     * Filled in setData; loadTransaction dereferences it with !!, so setData has to run before the
     * first load.
     */
    private var fleetInfo: FleetInfo? = null
    private lateinit var tvDate: TextView

    private var dateUtils: DateUtils? = null
    private var gvCalendar: MyGridView? = null
    internal lateinit var pbLoadingCalendar: ProgressBar
    /**
     * Zero-based month (0..11), like Calendar.MONTH; year and month start at 0 so the first
     * renderCurrentMonth call never hits its early return.
     */
    internal var year = 0
    internal var month = 0
    /**
     * Rebuilt on every render and holds exactly 42 cells once renderMonthOnCalendar finishes.
     */
    internal var dateInfoList: ArrayList<DateInfo>? = null
    private lateinit var tvMonthYear: TextView
    private lateinit var tvTodayDate: TextView

    lateinit var llFilter:RelativeLayout
    private lateinit var btnApplyFilter:Button
    private lateinit var llCloseFilters:LinearLayout
    lateinit var etSearch: EditText


    private lateinit var rlWalletTypeArrow: RelativeLayout
    private lateinit var rlClearWalletType: RelativeLayout
    private lateinit var vWallet: View
    private lateinit var imgTickWalletCredit: ImageView
    private lateinit var imgTickWalletWallet: ImageView
    private lateinit var img_tick_hourly: ImageView

    private lateinit var rlFilterWalletCredit: RelativeLayout
    private lateinit var rlFilterWalletWallet: RelativeLayout
    private lateinit var rl_filter_hourly: RelativeLayout

    private lateinit var tvFilterWalletCredit: TextView
    private lateinit var tvFilterWalletWallet: TextView
    private lateinit var tv_filter_hourly: TextView

    private lateinit var imgTickTransactionDebit:ImageView
    private lateinit var imgTickTransactionCredit:ImageView

    private lateinit var rlTransactionTypeArrow:RelativeLayout
    private lateinit var rlClearTransactionType:RelativeLayout
    private lateinit var vTransaction:View

    private lateinit var tvFilterTransactionCredit:TextView
    private lateinit var tvFilterTransactionDebit:TextView
    private lateinit var rlFilterTransactionCredit:RelativeLayout
    private lateinit var rlFilterTransactionDebit:RelativeLayout

    private lateinit var btnCancelCalender: Button
    private lateinit var btnViewTransaction: Button

    private lateinit var transactionAdapter: TransactionAdapter
    private  var transactionList: ArrayList<Transaction>? = null
    private  var walletList: ArrayList<Wallet>? = null
    private  var walletData: WalletData? = null
    private lateinit var tvCreditBalanceValue : TextView
    private lateinit var hourlyEarningLL : LinearLayout
    private lateinit var HourlyAndMealLL : LinearLayout
    private lateinit var mealEarningLL : LinearLayout
    private lateinit var viewMealDivider : View
    private lateinit var hourlyEarningValue : TextView
    private lateinit var tvWalletBalanceValue : TextView
    private lateinit var llTransactionData : LinearLayout
    private lateinit var tvWalletBalanceLabel : TextView
    private lateinit var tvCreditBalanceLabel : TextView
    private lateinit var hourlyEarningLabel : TextView
    lateinit var llNoDataFound : LinearLayout
    private lateinit var shimmerFrameLayout : ShimmerFrameLayout
    private lateinit var tvNoTaskMessage : TextView
    private lateinit var tvTransactionLabel : TextView
    private lateinit var imgFilterIcon : ImageView
    private lateinit var imgSunFace : ImageView
    private lateinit var tvAllClear : TextView
    /**
     * Both flags are read from the intent before initID, which uses them to decide which earning
     * rows and filter options to show.
     */
    private var isAgentHourlyEarningAddonEnabled: Boolean = false
    private var isAgentMealEarningAddonEnabled: Boolean = false
    /**
     * Last applied search text; null or empty means no reference_id is sent and, with both codes
     * at 0, no filter counts as applied.
     */
    private var searchKeyword: String? = ""
    private lateinit var rlClearKeyword: RelativeLayout


    /**
     * The order below matters: the flags must be read before initID, views must be bound before
     * listeners and data are set, fleetInfo from setData must exist before loadTransaction, and
     * setStrings needs tvTodayDate from initCalendar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activtiy_agent_wallet)
        // Without extras both flags stay false, so the hourly and meal section stays hidden.
        if(intent.extras != null){
            isAgentHourlyEarningAddonEnabled = intent.extras!!.getBoolean("isAgentHourlyEarningAddonEnabled",false)
            isAgentMealEarningAddonEnabled = intent.extras!!.getBoolean("isAgentMealEarningAddonEnabled",false)
        }
        initID()
        setListener()
        initCalendar()
        setData()
        loadTransaction(false)
        setStrings()

    }

    private fun setListener() {
        // Every view here sends its taps to onClick; the month navigation views are registered
        // separately in initCalendar.
        Utils.setOnClickListener(this, findViewById(com.truckfix.driver.R.id.llBack), findViewById(com.truckfix.driver.R.id.llDate), llFilterIcon,
            ivCalendarOverlay, findViewById(com.truckfix.driver.R.id.llCloseCalender),btnApplyFilter,llCloseFilters,findViewById(R.id.llWalletBar)
            ,findViewById(R.id.llTransactionBar),rlFilterWalletCredit,rlFilterWalletWallet,rl_filter_hourly,rlFilterTransactionCredit,rlFilterTransactionDebit,rlClearTransactionType,rlClearWalletType,btnCancelCalender,btnViewTransaction,findViewById(R.id.ll_agent_wallet_filter),rlClearKeyword,findViewById(com.truckfix.driver.R.id.llToday))

        // A pull-to-refresh reload passes true, so the current list stays visible under the
        // refresh spinner and the shimmer is not shown.
        srlRefreshTransaction.setOnRefreshListener { loadTransaction(true) }
        etSearch.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(editable: Editable) {

                // The clear icon is shown only while the box has text.
                rlClearKeyword.visibility=if (editable.isNotEmpty()) View.VISIBLE else View.GONE
                // Both branches end with Apply visible, so any edit to the search text offers
                // Apply again.
                if (!editable.isEmpty()){
                    btnApplyFilter.visibility = View.VISIBLE
                } else {
                    setApplyButtonVisibility()
                }
            }
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, after: Int) {}
        })
    }

    private fun setData() {
        // Keeps only the text before the first space of today's timestamp, the same form that
        // onDateSelected produces for selectedDate.
        currentDate = DateUtils.getInstance().getTodaysDate().split(" ".toRegex()).toTypedArray()[0]
        setDateText(currentDate)
        fleetInfo = Dependencies.getFleetInfo(this)
        findViewById<View>(R.id.llTaskDetails).visibility = View.GONE
        btnCancelCalender.text= Restring.getString(this, R.string.cancel)
        // The Cancel button of the calendar gets a white rounded background and app text colour,
        // so it looks different from View Transactions.
        btnCancelCalender.background=ContextCompat.getDrawable(this,R.drawable.rounded_btn_background_white)
        btnCancelCalender.setTextColor(ContextCompat.getColor(this,R.color.app_text_color))
        btnViewTransaction.text= Restring.getString(this, R.string.view_transactions)
        rvTransactionList.layoutManager= LinearLayoutManager(this, RecyclerView.VERTICAL,false)

        // Runs once before any response, so the filter icon and empty-state texts start in the
        // no-filter form (codes 0, keyword empty).
        toggleFilter()
        // A null list puts "-" in every balance and sets the default uppercase labels until the
        // API answers.
        setWalletAdapter(null)
    }

    private fun initID() {
        llFilterIcon = findViewById(com.truckfix.driver.R.id.llFilterIcon)
        tvDate = findViewById(com.truckfix.driver.R.id.tvDate)
        srlRefreshTransaction = findViewById(R.id.srlRefreshTransaction)
        rvTransactionList = findViewById(R.id.rvTransactionList)


        ivCalendarOverlay = findViewById(com.truckfix.driver.R.id.ivCalendarOverlay)
        layoutCalender = findViewById(R.id.layout_calendar_view)
        tvMonthYear = findViewById(com.truckfix.driver.R.id.tvMonthYear)
        llFilter = findViewById(R.id.ll_agent_wallet_filter)
        btnApplyFilter = findViewById(com.truckfix.driver.R.id.btnApplyFilter)
        llCloseFilters = findViewById(com.truckfix.driver.R.id.llCloseFilters)
        etSearch = findViewById(R.id.etSearch)
        rlClearKeyword = findViewById(com.truckfix.driver.R.id.rlClearKeyword)


        rlWalletTypeArrow = findViewById(R.id.rl_wallet_type_arrow)
        rlClearWalletType = findViewById(R.id.rl_clear_wallet_type)
        vWallet = findViewById(R.id.vWallet)
        imgTickWalletCredit = findViewById(R.id.img_tick_wallet_credit)
        imgTickWalletWallet = findViewById(R.id.img_tick_wallet_wallet)
        img_tick_hourly = findViewById(R.id.img_tick_hourly)
        imgTickTransactionDebit = findViewById(R.id.img_tick_transaction_debit)
        imgTickTransactionCredit = findViewById(R.id.img_tick_transaction_credit)
        rlTransactionTypeArrow = findViewById(R.id.rl_transaction_type_arrow)
        rlClearTransactionType = findViewById(R.id.rl_clear_transaction_type)
        vTransaction = findViewById(R.id.vTransaction)

        tvFilterWalletCredit = findViewById(R.id.tv_filter_wallet_credit)
        tvFilterWalletWallet = findViewById(R.id.tv_filter_wallet_wallet)
        tv_filter_hourly = findViewById(R.id.tv_filter_hourly)
        tvFilterTransactionCredit = findViewById(R.id.tv_filter_transaction_credit)
        tvFilterTransactionDebit = findViewById(R.id.tv_filter_transaction_debit)

        rlFilterWalletCredit = findViewById(R.id.rl_filter_wallet_credit)
        rlFilterWalletWallet = findViewById(R.id.rl_filter_wallet_wallet)
        rl_filter_hourly = findViewById(R.id.rl_filter_hourly)
        rlFilterTransactionCredit = findViewById(R.id.rl_filter_transaction_credit)
        rlFilterTransactionDebit = findViewById(R.id.rl_filter_transaction_debit)

        // The calendar footer buttons are reused: the btnTravelSummary id serves as Cancel and
        // btnViewTasks as View Transactions, and onClick matches on those ids.
        btnCancelCalender=findViewById(R.id.btnTravelSummary)
        btnViewTransaction=findViewById(R.id.btnViewTasks)
        tvCreditBalanceValue = findViewById(R.id.tvCreditBalanceValue)
        hourlyEarningLL = findViewById(R.id.hourlyEarningLL)
        HourlyAndMealLL = findViewById(R.id.HourlyAndMealLL)

        mealEarningLL = findViewById(R.id.mealEarningLL)
        hourlyEarningValue = findViewById(R.id.hourlyEarningValue)

        tvWalletBalanceValue = findViewById(R.id.tvWalletBalanceValue)
        tvTransactionLabel = findViewById(R.id.tvTransactionLabel)
        tvCreditBalanceLabel = findViewById(R.id.tvCreditBalanceLabel)
        hourlyEarningLabel = findViewById(R.id.hourlyEarningLabel)
        tvWalletBalanceLabel = findViewById(R.id.tvWalletBalanceLabel)
        llNoDataFound = findViewById(R.id.llNoDataFound)
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container)
        imgFilterIcon = findViewById(com.truckfix.driver.R.id.imgFilterIcon)
        tvNoTaskMessage = findViewById(com.truckfix.driver.R.id.tvNoTaskMessage)
        imgSunFace = findViewById(com.truckfix.driver.R.id.imgSunFace)
        llTransactionData= findViewById(R.id.llTransactionData)
        tvAllClear = findViewById(com.truckfix.driver.R.id.tvAllClear)
        viewMealDivider = findViewById(R.id.viewMealDivider)
        // The shimmer does not start by itself; loadTransaction starts it and
        // onWalletApiHitFinished stops it, and a repeat count of -1 keeps it looping until then.
        shimmerFrameLayout.setAutoStart(false)
        shimmerFrameLayout.setDuration(1000)
        shimmerFrameLayout.setRepeatCount(-1)
        shimmerFrameLayout.setRepeatDelay(0)
        shimmerFrameLayout.setRepeatMode(1)
        shimmerFrameLayout.setBaseAlpha(0.1f)

        // With neither add-on, only the divider below the meal row is hidden here; any add-on
        // shows the hourly and meal section and the hourly filter option, and exactly one add-on
        // then hides the other half.
        if(!isAgentHourlyEarningAddonEnabled && !isAgentMealEarningAddonEnabled){
            findViewById<View>(R.id.horizontalViewBottomMeal).visibility = View.GONE

        }else{
            HourlyAndMealLL.visibility = View.VISIBLE
            rl_filter_hourly.visibility = View.VISIBLE
            findViewById<View>(R.id.horizontalViewBottomMeal).visibility = View.VISIBLE
            if(isAgentMealEarningAddonEnabled && !isAgentHourlyEarningAddonEnabled){
                showAgentMealView()
            }
            if(!isAgentMealEarningAddonEnabled && isAgentHourlyEarningAddonEnabled){
                showHourlyEarningView()
            }

        }

    }

    /**
     * Hides the hourly half and its divider and gives the meal container a weightSum of 2.
     */
    private fun showAgentMealView() {
        hourlyEarningLL.visibility = View.GONE
        viewMealDivider.visibility = View.GONE
        mealEarningLL.weightSum = 2f
    }

    /**
     * Mirror of showAgentMealView: hides the meal half and the divider and gives the hourly
     * container a weightSum of 2.
     */
    private fun showHourlyEarningView() {
        mealEarningLL.visibility = View.GONE
        viewMealDivider.visibility = View.GONE
        hourlyEarningLL.weightSum = 2f
    }

    /**
     * Appends a midnight time so parseDateAs gets a full timestamp, then shows it as month name
     * and day in the app's locale.
     */
    private fun setDateText(currentDate: String?) {
        tvDate.text= DateUtils.getInstance().parseDateAs("$currentDate 00:00:00", "MMMM dd", Dependencies.getLocale(this), this)
    }

    override fun onClick(v: View) {
        when (v.getId()) {
            // Resets currentDate to today, closes the calendar, reloads, and redraws the grid so
            // the highlight moves, since isDateSelected reads currentDate; selectedDate is left as
            // it was.
            com.truckfix.driver.R.id.llToday-> {
                val date = DateUtils.getInstance().getTodaysDate()
                currentDate = date.split(" ".toRegex()).toTypedArray()[0]
                manageCalenderVisibility(true)
                loadTransaction(false)
                calendarAdapter!!.notifyDataSetChanged()
            }
            // Closes the panel, then copies the pending ticks into the filter fields and reloads.
            com.truckfix.driver.R.id.btnApplyFilter->{
                onFilterClicked()
                onFilterApplied()
            }
            com.truckfix.driver.R.id.btnNext->{
                renderNextMonth()
            }
            com.truckfix.driver.R.id.btnPrevious->{
                renderPreviousMonth()
            }
            com.truckfix.driver.R.id.tvMonthYear->{
                renderCurrentMonth()
            }

            // Tapping the panel container closes it without applying, so the applied filter fields
            // stay unchanged.
            R.id.ll_agent_wallet_filter->{
                onFilterClicked()
            }
            // Empties only the search box; searchKeyword keeps the old keyword until Apply is
            // pressed.
            com.truckfix.driver.R.id.rlClearKeyword->{
                etSearch.setText("")
                setApplyButtonVisibility()
            }
            com.truckfix.driver.R.id.llCloseFilters->{
                onFilterClicked()
            }

            R.id.llWalletBar->{
                onWalletBarClicked()
            }
            R.id.llTransactionBar->{
                onTransactionBarClicked()

            }

            // The three wallet options exclude each other: the other two are unticked first and
            // this one is toggled, so tapping an already ticked option leaves none ticked. The
            // clear link is then recalculated from the ticks.
            R.id.rl_filter_wallet_credit->{
                imgTickWalletWallet.visibility=View.INVISIBLE
                img_tick_hourly.visibility=View.INVISIBLE
                setFilterUI(false,imgTickWalletWallet,tvFilterWalletWallet)
                setFilterUI(false,img_tick_hourly,tv_filter_hourly)
                setFilterUI(!isChecked(imgTickWalletCredit),imgTickWalletCredit,tvFilterWalletCredit)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }

            R.id.rl_filter_wallet_wallet->{
                imgTickWalletCredit.visibility=View.INVISIBLE
                img_tick_hourly.visibility = View.INVISIBLE
                setFilterUI(false,imgTickWalletCredit,tvFilterWalletCredit)
                setFilterUI(false,img_tick_hourly,tv_filter_hourly)
                setFilterUI(!isChecked(imgTickWalletWallet),imgTickWalletWallet,tvFilterWalletWallet)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }

            R.id.rl_filter_hourly->{
                imgTickWalletWallet.visibility=View.INVISIBLE
                imgTickWalletCredit.visibility=View.INVISIBLE
                setFilterUI(false,imgTickWalletCredit,tvFilterWalletCredit)
                setFilterUI(false,imgTickWalletWallet,tvFilterWalletWallet)
                setFilterUI(!isChecked(img_tick_hourly),img_tick_hourly,tv_filter_hourly)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }

            // Credit and debit exclude each other in the same way as the wallet options: the other
            // one is unticked and this one is toggled.
            R.id.rl_filter_transaction_credit->{
                imgTickTransactionDebit.visibility= View.INVISIBLE
                setFilterUI(false,imgTickTransactionDebit,tvFilterTransactionDebit)
                setFilterUI(!isChecked(imgTickTransactionCredit),imgTickTransactionCredit,tvFilterTransactionCredit)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }

            R.id.rl_filter_transaction_debit->{
                imgTickTransactionCredit.visibility= View.INVISIBLE
                setFilterUI(false,imgTickTransactionCredit,tvFilterTransactionCredit)
                setFilterUI(!isChecked(imgTickTransactionDebit),imgTickTransactionDebit,tvFilterTransactionDebit)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }

            // setWalletUI(0) unticks all three wallet options; walletType itself changes only on
            // Apply.
            R.id.rl_clear_wallet_type->{
                rlClearWalletType.visibility=View.GONE
                setWalletUI(0)
                setApplyButtonVisibility()
            }

            R.id.rl_clear_transaction_type->{
                rlClearTransactionType.visibility=View.GONE
                setTransactionUI(0)
                setApplyButtonVisibility()
            }

            // Cancel keeps selectedDate but, when it differs from currentDate, redraws the grid so
            // each cell asks isDateSelected again and the highlight goes back to currentDate.
            R.id.btnTravelSummary->{
                if (selectedDate != null && currentDate != selectedDate) {
                    calendarAdapter!!.notifyDataSetChanged()
                }
                manageCalenderVisibility(true)
            }
            // Applies the calendar pick; with no pick, currentDate stays as it was and the same
            // day is reloaded.
            R.id.btnViewTasks->{
                currentDate = selectedDate ?: currentDate
                manageCalenderVisibility(true)
                loadTransaction(false)
            }

            com.truckfix.driver.R.id.llBack -> onBackPressed()
            // Opening the calendar fetches the month's counts, so when offline a snackbar is shown
            // and the calendar stays closed.
            com.truckfix.driver.R.id.llDate -> {
                if (!NetworkUtils.isDeviceOnline(this)) {
                    Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), 0)
                    return
                }

                manageCalenderVisibility(false)
            }
            // Opens the panel and restores the ticks from the applied codes. Apply is hidden last
            // because showFiltersLayout refills the search box, and that text change makes the
            // watcher show Apply.
            com.truckfix.driver.R.id.llFilterIcon -> {
                if (!Utils.isClickable()) {
                    return
                }
                showFiltersLayout(true)
                setWalletUI(walletType)
                setTransactionUI(transactionType)
                btnApplyFilter.visibility=View.GONE
            }
            // Tapping the overlay behind the calendar works like Cancel.
            com.truckfix.driver.R.id.ivCalendarOverlay -> {
                if (selectedDate != null && currentDate != selectedDate) {
                    calendarAdapter!!.notifyDataSetChanged()
                }
                manageCalenderVisibility(true)
            }
            // The close icon of the calendar works like Cancel.
            com.truckfix.driver.R.id.llCloseCalender -> {
                if (selectedDate != null && currentDate != selectedDate) {
                    calendarAdapter!!.notifyDataSetChanged()
                }
                manageCalenderVisibility(true)
            }
            else -> {
            }
        }
    }

    /**
     * Shows Apply with no check of the current selection, so it also appears when the pending
     * ticks match what is already applied.
     */
    private fun setApplyButtonVisibility() {
        btnApplyFilter.visibility = View.VISIBLE
    }


    /**
     * Each clear link is shown exactly when at least one tick in its own group is visible.
     */
    private fun checkForClearStatusButton() {
        val isTransactionTypeApplied = isChecked(imgTickTransactionCredit) || isChecked(imgTickTransactionDebit)
        val isWalletTypeApplied = isChecked(imgTickWalletCredit) || isChecked(imgTickWalletWallet) || isChecked(img_tick_hourly)
        rlClearWalletType.visibility = if (isWalletTypeApplied) View.VISIBLE else View.GONE

        rlClearTransactionType.visibility =if (isTransactionTypeApplied) View.VISIBLE else View.GONE
    }

    /**
     * Tick visibility is the only record of the pending selection; a null view throws at the !!.
     */
    private fun isChecked(imgTickAssign: ImageView?): Boolean {
        return imgTickAssign!!.visibility == View.VISIBLE
    }

    /**
     * Wraps January back to December of the year before (month 0 becomes 11, year drops by 1),
     * then redraws and requests that month's counts.
     */
    private fun renderPreviousMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month")
        if (month == 0) {
            month = 11
            --year
        } else {
            --month
        }
        renderAndFetch()
    }

    /**
     * Wraps December forward to January (month 11 becomes 0, year rises by 1), then redraws and
     * requests counts.
     */
    private fun renderNextMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month")
        if (month == 11) {
            month = 0
            ++year
        } else {
            ++month
        }
        renderAndFetch()
    }


    /**
     * Toggles the wallet-type section; the arrow is at 0 degrees while open and 180 while
     * collapsed, matching what showFiltersLayout sets when it collapses both sections.
     */
    private fun onWalletBarClicked() {
        val isVisibile=vWallet.visibility==View.VISIBLE
        vWallet.visibility=if (isVisibile) View.GONE else View.VISIBLE
        rlWalletTypeArrow.rotation =if (isVisibile) 180f else  0f
        Utils.hideSoftKeyboard(this)
    }

    /**
     * Same toggle for the transaction-type section and its arrow.
     */
    private fun onTransactionBarClicked() {
        val isVisibile=vTransaction.visibility== View.VISIBLE
        vTransaction.visibility=if (isVisibile) View.GONE else View.VISIBLE
        rlTransactionTypeArrow.rotation =if (isVisibile) 180f else  0f
        Utils.hideSoftKeyboard(this)
    }

    /**
     * Closes the filter panel and hides the keyboard, and does nothing when Utils.isClickable()
     * returns false.
     */
    private fun onFilterClicked() {
        if (!Utils.isClickable()) {
            return
        }
        showFiltersLayout(false)
        Utils.hideSoftKeyboard(this, etSearch)
    }


    /**
     * Turns an applied code back into ticks: 0 clears both and hides the clear link, 1 ticks
     * debit, 2 ticks credit; any other code changes nothing.
     */
    private fun setTransactionUI(transactionType: Int) {
        when (transactionType) {
            0 -> {
                setFilterUI(false,imgTickTransactionCredit,tvFilterTransactionCredit)
                setFilterUI(false,imgTickTransactionDebit,tvFilterTransactionDebit)
                rlClearTransactionType.visibility = View.GONE
            }
            1 -> {
                rlClearTransactionType.visibility = View.VISIBLE
                setFilterUI(true,imgTickTransactionDebit,tvFilterTransactionDebit)
            }

            2 -> {
                rlClearTransactionType.visibility = View.VISIBLE
                setFilterUI(true,imgTickTransactionCredit,tvFilterTransactionCredit)
            }
        }
    }

    /**
     * Reads the pending state into the applied fields and reloads with the shimmer. If several
     * ticks were somehow visible, the first matching branch wins: debit before credit, wallet
     * before credit before hourly.
     */
    private fun onFilterApplied() {
        // 1 = debit, 2 = credit
        transactionType=when{
            imgTickTransactionDebit.visibility==View.VISIBLE -> 1
            imgTickTransactionCredit.visibility==View.VISIBLE -> 2
            else -> 0
        }

        // 1 = wallet, 2 = credit, 4 = hourly earning
        walletType=when{
            imgTickWalletWallet.visibility==View.VISIBLE -> 1
            imgTickWalletCredit.visibility==View.VISIBLE -> 2
            img_tick_hourly.visibility==View.VISIBLE -> 4
            else -> 0
        }
        // The keyword comes from the box as Utils.get returns it; an empty result sends no
        // reference_id.
        searchKeyword = Utils.get(etSearch)
        loadTransaction(false)
    }

    /**
     * Works only from the applied fields: codes 0 and 0 with keyword "" give false, while the same
     * codes with keyword "ab" give true, and any non-zero code gives true.
     */
    private fun isFilterApplied(): Boolean {
        return when {
            transactionType != 0 -> true
            walletType != 0 -> true
            searchKeyword.isNullOrEmpty() -> false
            else -> true
        }
    }

    /**
     * Turns an applied wallet code back into ticks: 0 clears all three, 1, 2 and 4 tick one option
     * each, and any other code changes nothing.
     */
    private fun setWalletUI(walletType: Int) {
        when (walletType) {
            0 -> {
                setFilterUI(false,imgTickWalletCredit,tvFilterWalletCredit)
                setFilterUI(false,imgTickWalletWallet,tvFilterWalletWallet)
                setFilterUI(false,img_tick_hourly,tv_filter_hourly)
                rlClearWalletType.visibility = View.GONE
            }
            2 -> {
                setFilterUI(true,imgTickWalletCredit,tvFilterWalletCredit)
                rlClearWalletType.visibility = View.VISIBLE
            }

            1 -> {
                rlClearWalletType.visibility = View.VISIBLE
                setFilterUI(true,imgTickWalletWallet,tvFilterWalletWallet)

            }

            4 -> {
                setFilterUI(true, img_tick_hourly, tv_filter_hourly)
                rlClearWalletType.visibility = View.VISIBLE
            }

        }
    }

    /**
     * Back first closes the calendar, then the filter panel, and only then leaves, returning
     * RESULT_OK with selectedDate under "selected_date" (possibly null) before handing off to
     * Transition.exit.
     */
    override fun onBackPressed() {
        if (layoutCalender.visibility == View.VISIBLE) {
            manageCalenderVisibility(true)
        }else if(llFilter.visibility==View.VISIBLE){
            showFiltersLayout(false)
        } else {
            val bundle = Bundle()
            bundle.putString("selected_date", selectedDate)
            setResult(Activity.RESULT_OK, Intent().putExtras(bundle))
            Transition.exit(this)
        }
    }

    /**
     * When showing, both sections are collapsed with arrows at 180 and the box is refilled with
     * the applied keyword. The panel becomes visible at animation start so the bounce can be seen,
     * and becomes INVISIBLE only after the slide-out ends; after a show, the search box gets focus
     * and the keyboard opens.
     */
    private fun showFiltersLayout(isShow: Boolean) {
        if(isShow){
            vWallet.visibility = View.GONE
            rlWalletTypeArrow.rotation=180f
            vTransaction.visibility=View.GONE
            rlTransactionTypeArrow.rotation=180f
            etSearch.setText(searchKeyword)
        }
        YoYo.with(if (isShow) Techniques.BounceInDown else Techniques.SlideOutUp)
            .duration(600)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    if (isShow) {
                        llFilter.visibility = View.VISIBLE
                    }
                }

                override fun onAnimationEnd(animator: Animator) {
                    if (!isShow) {
                        llFilter.visibility = View.INVISIBLE
                    }else{
                        etSearch.requestFocus()
                        Utils.showSoftKeyboard(this@AgentWalletActivity)
                    }
                }

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationRepeat(animator: Animator) {}
            })
            .playOn(llFilter)
    }

    /**
     * Passing false opens the calendar and true closes it. Opening first renders the stored month
     * and requests its counts, then bounces the calendar in while the overlay fades in; closing
     * slides it out and sets both views to GONE only when the slide ends. Each direction logs its
     * own analytics event through AppManager.
     */
    fun manageCalenderVisibility(isCalenderVisible: Boolean) {
        if (!isCalenderVisible) {
            //Below line of code will render and fetch calendar
            renderAndFetch()

            YoYo.with(Techniques.BounceInDown)
                .duration(500)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                        layoutCalender.visibility = View.VISIBLE
                        ivCalendarOverlay.visibility = View.VISIBLE
                        YoYo.with(Techniques.FadeIn)
                            .duration(550)
                            .playOn(ivCalendarOverlay)
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        AppManager.getInstance().logFirebaseEvent("open_calendar")
                    }

                    override fun onAnimationCancel(animator: Animator) {

                    }

                    override fun onAnimationRepeat(animator: Animator) {

                    }
                })
                .playOn(layoutCalender)
        } else {
            YoYo.with(Techniques.SlideOutUp)
                .duration(300)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                        YoYo.with(Techniques.FadeOut)
                            .duration(350)
                            .playOn(ivCalendarOverlay)
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        layoutCalender.visibility = View.GONE
                        ivCalendarOverlay.visibility = View.GONE
                        AppManager.getInstance().logFirebaseEvent("close_calendar")
                    }

                    override fun onAnimationCancel(animator: Animator) {

                    }

                    override fun onAnimationRepeat(animator: Animator) {

                    }
                })
                .playOn(layoutCalender)
        }
    }

    /**
     * Order: header text, then the grid cells, then the count request, so the grid is already
     * drawn when a response triggers a redraw.
     */
    private fun renderAndFetch() {
        setMonthYear()
        renderMonthOnCalendar()
        fetchTasksCountFor()
    }

    /**
     * Copies month and year at request time so the callback can compare them with the fields and
     * drop the answer for a month the user has already left. The server gets month + 1, so a
     * zero-based 0 is sent as 1.
     */
    private fun fetchTasksCountFor() {
        val month = this.month
        val year = this.year

        pbLoadingCalendar.visibility = View.VISIBLE

        val commonParams = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("month", month + 1)
            .add("year", year)
            .add("version", "v2")
            .build()

        val call = RestClient.getApiInterface(this).viewTasksForMonth(commonParams.map)
        call.enqueue(object : Callback<DateTasks> {
            override fun onResponse(call: Call<DateTasks>, response: Response<DateTasks>) {
                // Ignore responses for a month that is no longer displayed
                if (month != this@AgentWalletActivity.month || year != this@AgentWalletActivity.year) {
                    return
                }
                pbLoadingCalendar.visibility = View.GONE
                // A matching response only hides the spinner and redraws the grid; a stale one
                // leaves the spinner for the newer request to hide.
                calendarAdapter?.notifyDataSetChanged()
            }

            override fun onFailure(call: Call<DateTasks>, t: Throwable) {
                // A failure hides the spinner whatever month is shown.
                pbLoadingCalendar.visibility = View.GONE
            }
        })

    }

    /**
     * Formats day 1 of the shown month as "MMMM yyyy" in the device's default locale, unlike the
     * other date labels, which use Dependencies.getLocale.
     */
    private fun setMonthYear() {
        val mCal = GregorianCalendar(year, month, 1).time

        val cmon2 = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        val monthName = cmon2.format(mCal)
        tvMonthYear!!.text = monthName
    }

    /**
     * Builds a 6×7 grid of 42 cells: the month's own days, then padding cells from the previous
     * month in front, then numbered days of the next month behind, all padding marked as extra.
     */
    private fun renderMonthOnCalendar() {
        dateInfoList = ArrayList()
        val dateItems = dateUtils!!.getAllDatesInMonth(month, year)

        // First day of the month
        val firstDay = dateItems[0]
        val firstDayOfMonth = GregorianCalendar(firstDay.year, firstDay.month, firstDay.day)
        // Day-of-week index of the 1st day in this month
        val dayIndex = dateUtils!!.get(firstDayOfMonth, Calendar.DAY_OF_WEEK)
        // January looks back to December of the year before when counting the previous month's
        // days.
        val prevMonth = if (month == 0) 11 else month - 1
        val prevYear = if (month == 0) year - 1 else year
        // Last day of previous month
        val lastDayOfMonth = dateUtils!!.getDaysCount(prevMonth, prevYear)
        for (item in dateItems) {
            val dateInfo = DateInfo()
            dateInfo.setDateItem(item)
            dateInfoList!!.add(dateInfo)
        }

        // Day index starts from 1
        val extraSlots = dayIndex - 1
        if (extraSlots > 0) {
            for (i in 0 until extraSlots) {
                val item = DateItem.create(lastDayOfMonth - i)
                val dateInfo = DateInfo()
                dateInfo.setDateItem(item)
                dateInfo.setIsExtra(true)
                // Add at the start of the dates list ( so that it will be rendered before current month days )
                dateInfoList!!.add(0, dateInfo)
            }
        }

        // Example: 3 padding cells plus a 31-day month make 34 cells, so 8 trailing cells numbered
        // 1 to 8 are added; if the list already held 42 cells, the range would be empty.
        val endValue = 42 - dateInfoList!!.size
        //Below for loop will generate dates for month after the current range
        for (startValue in 1..endValue) {
            val item = DateItem.create(startValue)
            val dateInfo = DateInfo()
            dateInfo.setDateItem(item)

            dateInfo.setIsExtra(true)
            dateInfoList!!.add(dateInfo)

            dateItems.add(DateItem.create(startValue))

        }
        invokeAdapter()
    }

    /**
     * A new adapter is made for every render and stored in calendarAdapter, so the
     * notifyDataSetChanged calls in onClick reach the grid that is currently shown.
     */
    private fun invokeAdapter() {
        calendarAdapter = CalendarAdapter(this, this.dateInfoList!!)
        gvCalendar!!.adapter = calendarAdapter
    }

    /**
     * The previous, next and month-title views get their click listener here, not in setListener.
     * The closing render of the current month also sends the first count request during onCreate.
     */
    private fun initCalendar() {
        dateUtils = DateUtils.getInstance()
        tvTodayDate = findViewById(com.truckfix.driver.R.id.tvTodayDate)
        tvMonthYear = findViewById(com.truckfix.driver.R.id.tvMonthYear)
        pbLoadingCalendar = findViewById(R.id.pbLoadingCalendar)
        gvCalendar = findViewById(com.truckfix.driver.R.id.gvCalendar)

        findViewById<View>(com.truckfix.driver.R.id.btnPrevious).setOnClickListener(this)
        findViewById<View>(com.truckfix.driver.R.id.btnNext).setOnClickListener(this)
        tvMonthYear!!.setOnClickListener(this)

        renderCurrentMonth()
    }

    /**
     * Does nothing when the grid already shows the current month; otherwise jumps there and
     * fetches. Tapping the month title leads here.
     */
    private fun renderCurrentMonth() {
        val currentMonth = dateUtils!!.getCurrentMonth()
        val currentYear = dateUtils!!.getCurrentYear()
        if (this.month == currentMonth && this.year == currentYear)
            return

        this.month = currentMonth
        this.year = currentYear
        renderAndFetch()
    }

/**
 * Assigned by the first render inside onCreate, so the !! uses in onClick find it set.
 */
var calendarAdapter: CalendarAdapter? = null
    /**
     * Parses currentDate at midnight and compares day, month and year with the cell, so the
     * highlight follows the loaded day, not the pending selectedDate.
     */
    override fun isDateSelected(dateItem: DateItem): Boolean {
        val date = DateUtils.getInstance().getDate(currentDate + " 00:00:00", this)
        val tempCal = Calendar.getInstance()
        tempCal.time = date
        val compareDay = tempCal.get(Calendar.DATE)
        val compareMonth = tempCal.get(Calendar.MONTH)
        val compareYear = tempCal.get(Calendar.YEAR)
        return dateItem.day == compareDay && dateItem.month == compareMonth && dateItem.year == compareYear
    }

    override fun updateCalender(dateTasks: DateTasks) {

    }

    /**
     * Normalises the adapter's date string to yyyy-MM-dd and only stores it; nothing reloads until
     * View Transactions is pressed.
     */
    override fun onDateSelected(date: String) {
        val parsedDate = DateUtils.getInstance().getDate(date, this)
        this.selectedDate = DateUtils.getInstance().getFormattedDate(parsedDate, "yyyy-MM-dd")
    }

    /**
     * Ticks use INVISIBLE rather than GONE, and isChecked tests for VISIBLE. The colour is set
     * again after the style so the row stays text_color whatever the style sets.
     */
    private fun setFilterUI(isSelect: Boolean,imgTick:ImageView?, tvStatus: TextView?) {
        imgTick!!.visibility = if (isSelect) View.VISIBLE else View.INVISIBLE
        tvStatus!!.setTextAppearance(this, if (isSelect) R.style.CustomTextAppearance_SemiBold else R.style.CustomTextAppearance_Light)
        tvStatus.setTextColor(resources.getColor(R.color.text_color))
    }

    /**
     * A normal load swaps the list and empty state for the shimmer; a swipe load keeps them. If a
     * request is already running, no new one is sent and the shimmer waits for that request to
     * end.
     */
    private fun loadTransaction(isSwipeRefresh: Boolean) {
        if(!isSwipeRefresh){
            shimmerFrameLayout.visibility = View.VISIBLE
            shimmerFrameLayout.startShimmerAnimation()
            llNoDataFound.visibility = View.GONE
            rvTransactionList.visibility = View.GONE
        }

        if (!isApiHitInProgress) {
            isApiHitInProgress = true
            // The header date is refreshed from currentDate only when a request is actually sent.
            setDateText(currentDate)
            val commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("fleet_id", fleetInfo!!.fleet_id)
                .add("starting_date", currentDate)
                .add("ending_date", currentDate)
                .add("timezone", -Dependencies.getTimeZoneInMinutes())
                .add("limit", 999999999)

            if (walletType!=0)
                commonParams.add("wallet_type",walletType)

            if (transactionType!=0)
                commonParams.add("transaction_type",transactionType)

            // The keyword is sent as reference_id only when it is neither null nor empty.
            if(searchKeyword != null){
                if(searchKeyword!!.isNotEmpty()){
                    // The keyword is taken from searchKeyword, the last applied text, not from
                    // the search box.
                    commonParams.add("reference_id", searchKeyword!!)
                }
            }



            val call = RestClient.getApiInterface(this).getAgentWalletData(commonParams.build().map)
            call.enqueue(object : Callback<WalletData> {
                override fun onResponse(call: Call<WalletData>, response: Response<WalletData>) {
                    // The guard is cleared and the shimmer stopped before the body is checked, so
                    // a null body or a failure still allows the next load.
                    onWalletApiHitFinished()
                    toggleFilter()
                    // This local shadows the walletData field, which is stored by
                    // setTransactionData.
                    val walletData = response.body()
                    if (walletData != null) {
                        setTransactionData(walletData)
                    } else {
                        // A response without a body shows the empty state and leaves the list and
                        // balances as they were.
                        llNoDataFound.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(call: Call<WalletData>, t: Throwable) {
                    onWalletApiHitFinished()
                    toggleFilter()
                    llNoDataFound.visibility = View.VISIBLE
                }
            })
        }
    }

    /**
     * Stores the response and its two lists, then pushes them to the transaction list and the
     * balance views; a null list is handled by each adapter method.
     */
    fun setTransactionData(walletData: WalletData) {
        this.walletData = walletData
        this.transactionList = walletData.transactionHistory
        this.walletList = walletData.walletBalance

        setTransactionAdapter(transactionList)
        setWalletAdapter(walletList)
    }

    /**
     * A new adapter per load replaces the list; null or empty history shows the empty state and
     * hides the list.
     */
    private fun setTransactionAdapter(transactionList: ArrayList<Transaction>?) {
        if (null != transactionList && !transactionList.isEmpty()) {
            transactionAdapter = TransactionAdapter(this, transactionList)
            rvTransactionList.adapter = transactionAdapter

            llNoDataFound.visibility = View.GONE
            rvTransactionList.visibility = View.VISIBLE

        } else {
            llNoDataFound.visibility = View.VISIBLE
            rvTransactionList.visibility = View.GONE
        }
    }

    /**
     * Stops the pull spinner, clears the in-flight guard so the next loadTransaction can send, and
     * hides and stops the shimmer.
     */
    fun onWalletApiHitFinished() {
        srlRefreshTransaction.isRefreshing = false
        isApiHitInProgress = false
        shimmerFrameLayout.visibility = View.GONE
        shimmerFrameLayout.stopShimmerAnimation()
    }

    /**
     * Uses only the applied fields, not the pending ticks, to switch the filter icon and the
     * empty-state image and texts between the filtered and unfiltered wording.
     */
    fun toggleFilter() {
        val isAppliedFilter=isFilterApplied()
        imgFilterIcon.setImageResource(if (isAppliedFilter) R.drawable.filter_applied_white else R.drawable.ic_combined_shape)
        imgSunFace.setBackgroundResource(if(isAppliedFilter) R.drawable.ic_sad_face else R.drawable.ic_sun)
        tvNoTaskMessage.text = Restring.getString(this, if(isAppliedFilter) R.string.no_transaction_found_for_the_filter_applied else R.string.no_transaction_found_for_this_day)
        tvAllClear.text = Restring.getString(this, if (isAppliedFilter) R.string.no_result_found else R.string.all_clear)
    }

    /**
     * Every value is reset to "-" first, so a wallet type missing from the response shows "-" and
     * not a stale number.
     */
    private fun setWalletAdapter(walletList: ArrayList<Wallet>?) {
        tvWalletBalanceValue.text ="-"
        tvCreditBalanceValue.text = "-"
        hourlyEarningValue.text = "-"
        findViewById<TextView>(R.id.mealEarningValue).text = "-"
        if (null != walletList && walletList.size > 0) {
            for (data in walletList) {
                // 1 = wallet, 2 = credit, 4 = hourly earning, 5 = meal earning
                when (data.walletType) {
                    1 -> {
                        tvWalletBalanceLabel.text = data.walletName
                        tvWalletBalanceValue.text = Utils.convertToTwoDecimal(data.walletBalance, Dependencies.getLocale(this))
                    }

                    2 -> {
                        tvCreditBalanceLabel.text = data.walletName
                        tvCreditBalanceValue.text = Utils.convertToTwoDecimal(data.walletBalance, Dependencies.getLocale(this))
                    }
                    4 -> {
                        hourlyEarningLabel.text = data.walletName
                        hourlyEarningValue.text = Utils.convertToTwoDecimal(data.walletBalance, Dependencies.getLocale(this))
                    }
                    5 -> {
                        findViewById<TextView>(R.id.mealEarningLabel).text = data.walletName
                        findViewById<TextView>(R.id.mealEarningValue).text = Utils.convertToTwoDecimal(data.walletBalance, Dependencies.getLocale(this))
                    }
                }
            }

        }else{
            // With no balances, the four labels fall back to fixed strings, uppercased in the
            // app's locale.
            tvWalletBalanceLabel.text = Restring.getString(this,
                R.string.wallet).uppercase(Dependencies.getLocale(this))
            tvCreditBalanceLabel.text = Restring.getString(this,
                R.string.credit).uppercase(Dependencies.getLocale(this))
            hourlyEarningLabel.text = Restring.getString(this,
                R.string.hourly_earning
            ).uppercase(Dependencies.getLocale(this))
            findViewById<TextView>(R.id.mealEarningLabel).text = Restring.getString(this,
                R.string.agent_meals).uppercase(Dependencies.getLocale(this))
        }
    }

    /**
     * The title is the fleet's getCallFleetAs text followed by the word for wallet when fleetInfo
     * exists, otherwise the fixed agent-wallet string; all texts come through Restring.
     */
    private fun setStrings() {
        val title = if (fleetInfo!=null)
            """${fleetInfo!!.getCallFleetAs(this)} ${Restring.getString(this, R.string.wallet)}"""
        else
            Restring.getString(this, R.string.agent_wallet)
        findViewById<TextView>(R.id.tvWalletHeader).text=title
        findViewById<TextView>(R.id.tv_wallet_type).text= Restring.getString(this, R.string.wallet_type)
        findViewById<TextView>(R.id.tv_transaction_type).text= Restring.getString(this, R.string.transaction_type)
        findViewById<TextView>(R.id.tv_clear_transaction_type).text= Restring.getString(this, R.string.clear_text)
        findViewById<TextView>(R.id.tv_clear_wallet_type).text= Restring.getString(this, R.string.clear_text)
        findViewById<TextView>(R.id.tv_filter_wallet_credit).text= Restring.getString(this, R.string.credit)
        findViewById<TextView>(R.id.tv_filter_wallet_wallet).text= Restring.getString(this, R.string.wallet)
        findViewById<TextView>(R.id.tv_filter_hourly).text= Restring.getString(this, R.string.hourly_earning)

        findViewById<TextView>(R.id.tv_filter_transaction_credit).text= Restring.getString(this, R.string.credit)

        findViewById<TextView>(R.id.tv_filter_transaction_debit).text= Restring.getString(this, R.string.debit)

        tvTransactionLabel.text=Restring.getString(this, R.string.transactions)

        btnApplyFilter.text= Restring.getString(this, R.string.apply)
        etSearch.hint=Restring.getString(this,R.string.search)
        // The Today button shows today's day of the month, two digits, in the app's locale.
        tvTodayDate.text=DateUtils.getInstance().getTodaysDate("dd", Dependencies.getLocale(this))
    }

}
