/*
 * Shows the fleet's transfer history as a paged list loaded from readTransferHistoryFleet.
 * onCreate wires the views and the adapter over transferList, then makes the first request with a
 * shimmer placeholder. Paging state is shared by three fields: offset is sent with each request,
 * skip counts the rows held, and totalCount is the server total (-1 until known). Later pages are
 * requested through the adapter's onLoadMore callback, and pull-to-refresh resets all three fields
 * before reloading from the start. The profile control opens StripeActivity for a result.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.R
import com.obvalin.adapter.StripeHistoryAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.model.UniversalPojo
import com.obvalin.model.kycdetails.Transfer
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class StripeHistoryActivity : BaseActivity(), View.OnClickListener, StripeHistoryAdapter.OnLoadMoreListener {
    lateinit var transferList: ArrayList<Transfer>
    /**
     * Advanced by dataLimit after each non-empty page; reset to 0 by refresh or by an empty
     * response.
     */
    var offset = 0
    /**
     * While this is 0, the next successful response replaces the list instead of appending to it.
     */
    var skip = 0
    lateinit var transferAdapter : StripeHistoryAdapter
    /**
     * Rows from the end at which the loading row is shown; with 20 items it fires when position 17
     * is the last fully visible one.
     */
    val RECYCLER_VISIBLE_THRESH_HOLD = 3
    /**
     * -1 means the total is not known yet, which disables the "everything loaded" check in
     * apiGetTransactionData.
     */
    var totalCount = -1
    /**
     * Sent as "limit" and also used as the step for offset.
     */
    val dataLimit = 20

    /**
     * Each getter calls findViewById on every access, so these are usable only after
     * setContentView.
     */
    private val tvNoTaskMessage: TextView get() = findViewById(R.id.tvNoTaskMessage)
    private val tvTitle: TextView get() = findViewById(R.id.tvTitle)
    private val rvStripeHistory: RecyclerView get() = findViewById(R.id.rvStripeHistory)
    private val tvNoTaskView: View get() = findViewById(R.id.tvNoTaskView)
    private val swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayout)
    private val shimmerFrameLayout: ShimmerFrameLayout get() = findViewById(R.id.shimmerFrameLayout)
    private val llBack: LinearLayout get() = findViewById(R.id.llBack)
    private val llProfile: LinearLayout get() = findViewById(R.id.llProfile)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stripe_history)
        initView()
        setAdapter()
        setStrings()
        // true is passed only here, so the shimmer placeholder appears just on the first load.
        apiGetTransactionData(true)
    }

    private fun setStrings() {
        tvNoTaskMessage.text = Restring.getString(this,R.string.no_transaction_found_for_this_day)
        tvTitle.text = Restring.getString(this, R.string.transaction_history)
    }

    private fun setAdapter() {
        transferList = ArrayList()
        val manager = LinearLayoutManager(this)
        rvStripeHistory.layoutManager = manager
        transferAdapter = StripeHistoryAdapter(this, this, transferList)
        rvStripeHistory.adapter = transferAdapter
        tvNoTaskView.visibility = View.GONE
        rvStripeHistory.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The check uses equality, so it fires only when exactly that position is the last
                // fully visible one.
                if (manager.findLastCompletelyVisibleItemPosition() == transferAdapter.itemCount - RECYCLER_VISIBLE_THRESH_HOLD) {
                    transferAdapter.showLoading()
                }
            }
        })
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Resetting the counters makes the response replace the list from the first row;
                // false keeps the shimmer off because the refresh spinner already shows progress.
                offset = 0
                skip = 0
                totalCount = -1
                apiGetTransactionData(false)
            }
        })
        // The profile control is shown only when the screen was opened with is_from_side_menu set
        // to true.
        if (intent.extras != null && intent.extras!!.getBoolean("is_from_side_menu")) {
            llProfile.visibility = View.VISIBLE
        } else llProfile.visibility = View.GONE

    }

    override fun onLoadMore() {
        // Requests the next page at the current offset, without the shimmer.
        apiGetTransactionData(false)
    }
    private fun initView() {
        Utils.setOnClickListener(this, llBack, llProfile)
    }


    override fun onClick(v: View) {
        when (v.id) {
            com.truckfix.driver.R.id.llBack -> onBackPressed()
            com.truckfix.driver.R.id.llProfile -> openEditScreen()
        }
    }

    private fun openEditScreen() {
        val bundle = Bundle()
        // fleetInfo is passed under its class name, together with the side-menu flag and
        // button_type 2; the request code is 548.
        bundle.putParcelable(FleetInfo::class.java.name, appManager.fleetInfo)
        bundle.putBoolean("is_from_side_menu", true)
        bundle.putInt("button_type", 2)
        Transition.transitForResult(
            this,
            StripeActivity::class.java,
            548, bundle
        )
    }

    override fun onBackPressed() {
        // The caller receives RESULT_OK on every back press.
        setResult(Activity.RESULT_OK)
        Transition.exit(this)
    }


    private fun apiGetTransactionData(isFirstTime: Boolean) {
        // Every page has already been loaded
        if (totalCount != -1 && totalCount <= skip) {
            transferAdapter.removeLoading()
            return
        }
        if (isFirstTime) {
            shimmerFrameLayout.setAutoStart(false)
            shimmerFrameLayout.setDuration(1000)
            // Repeat count -1 with a 1000 ms cycle keeps the shimmer looping until a response
            // stops it.
            shimmerFrameLayout.setRepeatCount(-1)
            shimmerFrameLayout.setRepeatDelay(0)
            shimmerFrameLayout.setRepeatMode(1)
            shimmerFrameLayout.setBaseAlpha(0.1f)
            shimmerFrameLayout.visibility = View.VISIBLE
            shimmerFrameLayout.startShimmerAnimation()
        }

        val builder = CommonParams.Builder()
        builder.add("access_token", Dependencies.getAccessToken(this))
        builder.add("fleet_id", Dependencies.getFleetId(this))
        builder.add("offset", offset)
        builder.add("limit", dataLimit)
        RestClient.getApiInterface(this).readTransferHistoryFleet(builder.build().map)
            .enqueue(object :
                ResponseResolver<CommonResponse>(
                    this,
                    false,
                    true){
                override fun success(commonResponse: CommonResponse) {
                    val pojo: UniversalPojo = commonResponse.toResponseModel<UniversalPojo>(
                        UniversalPojo::class.java
                    )
                    swipeRefreshLayout.isRefreshing = false
                    shimmerFrameLayout.stopShimmerAnimation()
                    shimmerFrameLayout.visibility = View.GONE
                    // Any null or empty page switches to the empty view and resets offset, even
                    // after earlier pages loaded.
                    if (pojo.stripeTransfers != null && !pojo.stripeTransfers.isEmpty()) {
                        rvStripeHistory.visibility = View.VISIBLE
                        tvNoTaskView.visibility = View.GONE
                        transferAdapter.setMore()
                        totalCount = pojo.totalCount
                        offset+= dataLimit
                        if (skip == 0) {
                            // For the first page, transferList now points at the response list,
                            // and the adapter receives it through updateHistory below.
                            transferList = pojo.stripeTransfers
                        } else {
                            // For later pages, the loading row is removed before the new rows are
                            // appended.
                            transferAdapter.removeLoading()
                            transferList.addAll(pojo.stripeTransfers)
                        }
                        transferAdapter.updateHistory(transferList)
                        // skip counts the rows held, for example 20 + 20 = 40, and is compared
                        // with totalCount before the next request.
                        skip = transferList.size
                    } else {
                        tvNoTaskView.visibility = View.VISIBLE
                        rvStripeHistory.visibility = View.GONE
                        offset = 0
                    }
                }

                override fun failure(error: APIError<*>) {
                    // Paging counters are left unchanged, so a later refresh or load-more retries
                    // from the same offset.
                    swipeRefreshLayout.isRefreshing = false
                    shimmerFrameLayout.stopShimmerAnimation()
                    shimmerFrameLayout.visibility = View.GONE
                    tvNoTaskView.visibility = View.VISIBLE
                    rvStripeHistory.visibility = View.GONE
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Hides the keyboard whenever any launched screen returns here.
        Utils.hideSoftKeyboard(this)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
