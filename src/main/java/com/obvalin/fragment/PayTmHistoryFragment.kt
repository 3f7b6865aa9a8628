/*
 * Shows the server's transaction history for a date range as a paged list, with a shimmer
 * placeholder during the first load and an empty view when a range has no rows. The range starts
 * as today and the six days before it, and the two arrow images shift it back or forward.
 * apiGetTransactionData, the click handler and the adapter's load-more callback share the fields
 * offset, skip, totalCount and isHitInProgress. initView must run before any request, because it
 * binds the views and sets startDate and endDate, which every request sends.
 */
package com.obvalin.fragment

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.R
import com.obvalin.adapter.PayoutHistoryAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.lifecycleActivity
import com.obvalin.model.payoutModel.Data
import com.obvalin.model.payoutModel.TransactionHistoryItem
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseFragmentX
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The fragment itself handles the arrow clicks, and it is also the listener the adapter calls when
 * the list needs another page.
 */
class PayTmHistoryFragment : BaseFragmentX(), View.OnClickListener, PayoutHistoryAdapter.OnLoadMoreListener {

    lateinit var tv_frag_PaytmCurrentWeek: TextView
    lateinit var tv_frag_PaytmPreWeek: ImageView
    lateinit var tv_frag_PaytmNextWeek: ImageView
    lateinit var frag_shimmerFrameLayout: ShimmerFrameLayout
    lateinit var tv_frag_PaytmNoTaskView: RelativeLayout
    lateinit var tv_frag_Paytm_NoTaskMessage: TextView
    lateinit var rv_frag_PaytmHistory: RecyclerView
    lateinit var transferAdapter: PayoutHistoryAdapter
    lateinit var transferList: ArrayList<TransactionHistoryItem>
    private var mContext: Context? = null
    lateinit var startDate: String
    lateinit var endDate: String
    /**
     * Set true before each request and cleared in both success and failure. onClick reads it and
     * refuses to change the range while a request is running.
     */
    var isHitInProgress = false

    /**
     * The scroll listener shows the loading row only when the last fully visible position equals
     * itemCount minus this value. With 20 rows that is position 17, and because the test is
     * equality it fires only at that exact position.
     */
    val RECYCLER_VISIBLE_THRESH_HOLD = 3
    /**
     * -1 means the server has not reported a total for the current range yet, so the stop check in
     * apiGetTransactionData cannot end paging.
     */
    var totalCount = -1
    /**
     * Page size. It is sent as the request limit and is also the step by which offset advances
     * after each non-empty page.
     */
    val dataLimit = 20
    var skip = 0
    var offset = 0
    var loading = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * Resets the paging fields so a recreated view starts again from the first page. It then
     * requests that page with the shimmer shown. The order matters: initView binds the views that
     * setAdapter and setStrings use.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_paytm_history, container, false)
        initView(view)
        setAdapter()
        setStrings()
        offset = 0
        skip = 0
        totalCount = -1
        loading = true
        apiGetTransactionData(true)
        return view
    }

    private fun setStrings() {
        tv_frag_Paytm_NoTaskMessage.text = Restring.getString(lifecycleActivity, com.obvalin.R.string.no_transaction_found_for_this_day)
    }

    private fun setAdapter() {
        transferList = arrayListOf()
        val manager = LinearLayoutManager(lifecycleActivity)
        rv_frag_PaytmHistory.layoutManager = manager
        // The adapter gets this fragment as its OnLoadMoreListener, which links adapter paging
        // back to onLoadMore.
        transferAdapter = PayoutHistoryAdapter(this, lifecycleActivity, transferList)
        rv_frag_PaytmHistory.adapter = transferAdapter
        tv_frag_Paytm_NoTaskMessage.visibility = View.GONE
        rv_frag_PaytmHistory.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Show the loading row once the list is scrolled close to its end
                if (manager.findLastCompletelyVisibleItemPosition() == transferAdapter.getItemCount() - RECYCLER_VISIBLE_THRESH_HOLD) {
                    transferAdapter.showLoading();
                }
            }
        })
    }

    private fun apiGetTransactionData(isFirstTime: Boolean) {
        // Paging stops once the total is known and the loaded rows reach it. For example, with
        // totalCount 45, skip becomes 45 after three pages (20 + 20 + 5), so the next call only
        // removes the loading row and returns.
        if (totalCount != -1 && totalCount <= skip) {
            transferAdapter.removeLoading()
            return
        }
        isHitInProgress = true
        // Only the first load of a range shows the shimmer. Later pages rely on the adapter's
        // loading row.
        if (isFirstTime) {
            frag_shimmerFrameLayout.setAutoStart(false)
            frag_shimmerFrameLayout.setDuration(1000)
            frag_shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE)
            frag_shimmerFrameLayout.setRepeatDelay(0)
            frag_shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART)
            frag_shimmerFrameLayout.setBaseAlpha(0.1f)
            frag_shimmerFrameLayout.visibility = View.VISIBLE
            frag_shimmerFrameLayout.startShimmerAnimation()
        }
        // The request window is given by offset and limit within the startDate–endDate range, both
        // sent as "yyyy-MM-dd hh:mm aa" strings.
        val params = CommonParams.Builder()
        params.add("access_token", Dependencies.getAccessToken(lifecycleActivity))
        params.add("offset", offset)
        params.add("limit", dataLimit)
        params.add("starting_datetime", startDate)
        params.add("ending_datetime", endDate)

        val paytmTransactions = RestClient.getApiInterface(lifecycleActivity).getPaytmTransactions(params.build().map)
        paytmTransactions.enqueue(object : ResponseResolver<CommonResponse>(lifecycleActivity, false, true) {
            override fun success(commonResponse: CommonResponse) {
                val data = commonResponse.toResponseModel(Data::class.java)
                frag_shimmerFrameLayout.stopShimmerAnimation()
                frag_shimmerFrameLayout.visibility = View.GONE
                isHitInProgress = false
                if (data.transactionHistory != null && !data.transactionHistory.isEmpty()) {
                    rv_frag_PaytmHistory.visibility = View.VISIBLE
                    tv_frag_PaytmNoTaskView.visibility = View.GONE
                    tv_frag_Paytm_NoTaskMessage.visibility = View.GONE
                    transferAdapter.setMore()
                    totalCount = data.totalCount
                    // The server offset advances one page at a time: 0, then 20, then 40, in step
                    // with the limit sent in the request.
                    offset += dataLimit
                    // When skip is 0 this is the first page for the range, so the server's list
                    // replaces the field. Later pages first drop the loading row and then append.
                    if (skip == 0){
                        transferList = data.transactionHistory
                    } else {
                        transferAdapter.removeLoading()
                        transferList.addAll(data.transactionHistory)
                    }
                    transferAdapter.updateHistory(transferList)
                    // skip tracks how many rows are loaded. apiGetTransactionData's first check
                    // compares it with totalCount to decide whether paging is finished.
                    skip = transferList.size
                } else {
                    // A null or empty history shows the empty view and the no-transaction message,
                    // and hides the list.
                    tv_frag_PaytmNoTaskView.visibility = View.VISIBLE
                    tv_frag_Paytm_NoTaskMessage.visibility = View.VISIBLE
                    rv_frag_PaytmHistory.visibility = View.GONE
                    tv_frag_Paytm_NoTaskMessage.text = Restring.getString(lifecycleActivity, com.obvalin.R.string.no_transaction_found_for_this_day)
                    offset = 0
                }
            }

            // On a first load the error shows the empty view. On a paging load only the loading
            // row is removed, so loaded rows stay and offset is unchanged, and the next onLoadMore
            // asks for the same page again.
            override fun failure(error: APIError<*>) {
                isHitInProgress = false
                frag_shimmerFrameLayout.stopShimmerAnimation()
                frag_shimmerFrameLayout.visibility = View.GONE
                if (isFirstTime) {
                    tv_frag_PaytmNoTaskView.visibility = View.VISIBLE
                    rv_frag_PaytmHistory.visibility = View.GONE
                } else {
                    transferAdapter.removeLoading()
                }
            }
        })
    }

    /**
     * Each arrow handler clears the list, resets offset and totalCount, hides all content views
     * and then reloads as a first load, so the shimmer shows for the new range.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_frag_PaytmNextWeek -> {
                if (isHitInProgress) {
                    com.obvalin.utility.Utils.snackBar(lifecycleActivity, Restring.getString(lifecycleActivity, com.obvalin.R.string.please_wait_text))
                    return
                }
                offset = 0
                totalCount = -1
                loading = true
                transferList.clear()
                rv_frag_PaytmHistory.visibility = View.GONE
                tv_frag_PaytmNoTaskView.visibility = View.GONE
                tv_frag_Paytm_NoTaskMessage.visibility = View.GONE
                // The next range starts on the old end day and ends six days later. If the range
                // was days 1–7, it becomes days 7–13, so the boundary day belongs to both ranges.
                startDate = endDate
                endDate = getSelectedDate(startDate, 6)
                // Characters 8–9 of a "yyyy-MM-dd …" string are the day of month, so a date on the
                // 07th gives "07". The label reads as day-day followed by the month and year that
                // DateUtils derives from getPostSevenDate(endDate).
                val fromDate = startDate.substring(8, 10)
                val toDate = endDate.substring(8, 10)
                tv_frag_PaytmCurrentWeek.text = fromDate + "-" + toDate + " " + DateUtils.getInstance().getMonthByDate(DateUtils.getInstance().getPostSevenDate(endDate)) + " " + DateUtils.getInstance().getYearByDate(DateUtils.getInstance().getPostSevenDate(endDate))
                apiGetTransactionData(true)
            }
            R.id.tv_frag_PaytmPreWeek -> {
                if (isHitInProgress) {
                    com.obvalin.utility.Utils.snackBar(lifecycleActivity, Restring.getString(lifecycleActivity, com.obvalin.R.string.please_wait_text))
                    return
                }
                offset = 0
                totalCount = -1
                loading = true
                transferList.clear()
                rv_frag_PaytmHistory.visibility = View.GONE
                tv_frag_Paytm_NoTaskMessage.visibility = View.GONE
                tv_frag_PaytmNoTaskView.visibility = View.GONE
                // The previous range ends on the old start day and begins six days before it. Days
                // 7–13 become days 1–7.
                endDate = startDate
                startDate = getSelectedDate(startDate, -6)
                val fromDate = startDate.substring(8, 10)
                val toDate = endDate.substring(8, 10)
                tv_frag_PaytmCurrentWeek.text = fromDate + "-" + toDate + " " + DateUtils.getInstance().getMonthByDate(DateUtils.getInstance().getPostSevenDate(endDate)) + " " + DateUtils.getInstance().getYearByDate(DateUtils.getInstance().getPostSevenDate(endDate))
                apiGetTransactionData(true)
            }
            else -> {
            }
        }
    }

    /**
     * Called by the adapter. Passing false skips the shimmer, and on failure only the loading row
     * is removed.
     */
    override fun onLoadMore() {
        apiGetTransactionData(false)
    }

    private fun initView(rootView: View) {
        tv_frag_PaytmCurrentWeek = rootView.findViewById(R.id.tv_frag_PaytmCurrentWeek)
        tv_frag_PaytmPreWeek = rootView.findViewById(R.id.tv_frag_PaytmPreWeek)
        tv_frag_PaytmNextWeek = rootView.findViewById(R.id.tv_frag_PaytmNextWeek)
        frag_shimmerFrameLayout = rootView.findViewById(R.id.frag_shimmerFrameLayout)
        tv_frag_PaytmNoTaskView = rootView.findViewById(R.id.tv_frag_PaytmNoTaskView)
        tv_frag_Paytm_NoTaskMessage = rootView.findViewById(R.id.tv_frag_Paytm_NoTaskMessage)
        rv_frag_PaytmHistory = rootView.findViewById(R.id.rv_frag_PaytmHistory)
        // getSelectedDate parses with the "yyyy-MM-dd hh:mm aa" pattern. If today's string does
        // not match that pattern, startDate falls back to today itself.
        endDate = DateUtils.getInstance().getTodaysDate()
        startDate = getSelectedDate(endDate, -6)
        val fromDate = startDate.substring(8, 10)
        val toDate = endDate.substring(8, 10)
        tv_frag_PaytmCurrentWeek.text = fromDate + "-" + toDate + " " + DateUtils.getInstance().getMonthByDate(DateUtils.getInstance().getPostSevenDate(endDate)) + " " + DateUtils.getInstance().getYearByDate(DateUtils.getInstance().getPostSevenDate(endDate))
        Utils.setOnClickListener(this, tv_frag_PaytmPreWeek, tv_frag_PaytmNextWeek)
    }

    // Shifts the given date by the given number of days; falls back to today's date if it can't be parsed
    private fun getSelectedDate(date: String, value: Int): String {
        var selectedDate: String
        selectedDate = DateUtils.getInstance().getTodaysDate()
        try {
            // hh with aa is a 12-hour clock with an AM/PM marker. Locale.ENGLISH keeps that marker
            // in English whatever the device language is.
            val format = SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH)
            val date1 = SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH).parse(date)
            val calendar = Calendar.getInstance()
            calendar.time = date1
            // Calendar carries the shift across month and year boundaries. Moving six days back
            // from the 3rd lands on a day near the end of the previous month.
            calendar.add(Calendar.DAY_OF_MONTH, value)
            selectedDate = format.format(calendar.time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return selectedDate
    }

    companion object {
        @JvmStatic
        fun newInstance(): PayTmHistoryFragment {
            return PayTmHistoryFragment()
        }
    }
}
