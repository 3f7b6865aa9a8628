/*
 * Shows an agent's incentive total and tabbed incentive details for a window that ends now and
 * starts six days earlier. onCreate inflates the layout and links the ViewPager to the TabLayout
 * through IncentiveTabAdapter. It then computes the two timestamps and starts one report request.
 * When the reply arrives, the first incentive record, or a default one when none came back, feeds
 * both the total TextView and the adapter, so both must be assigned before the request is made.
 * The back row closes the screen through the click handler.
 */
package com.obvalin.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.obvalin.R
import com.obvalin.adapter.IncentiveTabAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.model.incentive.IncentiveData
import com.obvalin.model.incentive.IncentiveResponse
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.util.Calendar

class AgentIncentivesActivity : BaseActivity(), View.OnClickListener {

     var adapter: IncentiveTabAdapter? = null
     var tvTotalIncentives: TextView? = null
    private val numberOfDays = 6 // Days to subtract


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set the layout FIRST
        setContentView(R.layout.activity_agent_incentives)

        // Now initialize views
        val viewPager: ViewPager = findViewById(R.id.viewPager)
        val tabLayout: TabLayout = findViewById(R.id.tabLayout)
        tvTotalIncentives = findViewById(R.id.tvTotalIncentives)

        val llBack : LinearLayout = findViewById(com.truckfix.driver.R.id.llBack)

        adapter = IncentiveTabAdapter(this, supportFragmentManager)
        viewPager.adapter = adapter

        // Connect TabLayout with ViewPager
        tabLayout.setupWithViewPager(viewPager)

        // Use Calendar to handle date calculations
        val calendar = Calendar.getInstance()
        val toDate = calendar.time // Current Date
        // Calendar.add with -6 moves back six days and rolls into the previous month or year when
        // needed; at 14:30 on day 10 the window runs from 14:30 on day 4 to 14:30 on day 10.
        calendar.add(Calendar.DATE, -numberOfDays)
        val fromDate = calendar.time // Today - numberOfDays

        // Both ends keep the time of day, so the window is bounded by the current clock time and
        // not by day boundaries.
        val fromDateParsed =
            com.obvalin.utility.DateUtils.getInstance().getFormattedDate(fromDate, "yyyy-MM-dd HH:mm:ss")
        val toDateParsed =
            com.obvalin.utility.DateUtils.getInstance().getFormattedDate(toDate, "yyyy-MM-dd HH:mm:ss")

        // Call API to fetch incentive report
        getIncentiveReport(fromDateParsed,toDateParsed)
        Utils.setOnClickListener(this, llBack)
    }

    fun getIncentiveReport(startDate: String?, endDate: String?) {
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("start_date", startDate)
            .add("end_date", endDate)
            .add("fleet_id", Dependencies.getFleetInfo(this)?.fleet_id)
            .build()

        RestClient.getApiInterface(this).getIncentiveFleetReport(params.map)
            .enqueue(object : ResponseResolver<IncentiveResponse>(this, true, true) {
                override fun success(commonResponse: IncentiveResponse?) {
                    // Only data[0] is used, and any further records in the list are ignored.
                    val incentiveData: IncentiveData = if (!Utils.isEmpty(commonResponse?.data)) {
                        commonResponse!!.data[0] // Get the first item
                    } else {
                        IncentiveData() // Empty response, fall back to default values
                    }


                    // The displayed total adds the fixed amount and the per-task amount, so 50 and
                    // 12 give 62, which is written straight after the currency text with no
                    // separator.
                    val totalIncentives = incentiveData.amount + incentiveData.perTaskAmount

                    // Show the currency followed by the total
                    tvTotalIncentives!!.text = "${incentiveData.currency}$totalIncentives"

                    // Pass the data to the adapter
                    adapter!!.notifyDataSetChanged(incentiveData)

                }

                // On failure neither the total text nor the tabs are updated.
                override fun failure(error: APIError<*>) {
                }
            })
    }

    override fun onClick(view: View) {
        when(view.id) {
            // Only llBack is registered for clicks in onCreate, so every other view id falls
            // through and does nothing.
            com.truckfix.driver.R.id.llBack -> Transition.exit(this@AgentIncentivesActivity)
        }

    }


}
