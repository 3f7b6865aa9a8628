/*
 * Shows tag-based incentive history in tabs, together with the incentive earned today. onCreate
 * sets up the ViewPager, TabLayout and IncentiveTagBasedTabAdapter, then asks for a history report
 * covering today and the six days before it, as plain yyyy-MM-dd dates. At start-up the history
 * reply is chained into a second request for today's amount. Only that second reply hides the
 * loading indicator and hands both values to the adapter. Later report calls skip the second
 * request and reuse the todayIncentive value already stored, and both failure handlers hide the
 * loading indicator that getIncentiveReport showed.
 */
package com.obvalin.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.obvalin.R
import com.obvalin.adapter.IncentiveTagBasedTabAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.model.incentive.AgentTagBasedResponse
import com.obvalin.model.incentive.TagBasedIncentiveHistoryRequest
import com.obvalin.model.incentive.TagBasedTodayIncentiveResponse
import com.obvalin.model.incentive.TagIncentive
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.util.Calendar

class AgentTagBasedIncentivesActivity : BaseActivity() , View.OnClickListener{

    var adapter: IncentiveTagBasedTabAdapter? = null
    /**
     * This holds the last amount received from the today request; it stays 0.0 until that request
     * succeeds and is reused by report calls made outside start-up.
     */
    var todayIncentive: Double = 0.0
    private val numberOfDays = 6 // Days to subtract


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set the layout FIRST
        setContentView(R.layout.activity_agent_tag_based_incentives)

        // Now initialize views
        val viewPager: ViewPager = findViewById(R.id.viewPager)
        val tabLayout: TabLayout = findViewById(R.id.tabLayout)

        val llBack : LinearLayout = findViewById(com.truckfix.driver.R.id.llBack)

        adapter = IncentiveTagBasedTabAdapter(this, supportFragmentManager)
        viewPager.adapter = adapter

        // Connect TabLayout with ViewPager
        tabLayout.setupWithViewPager(viewPager)

        // Use Calendar to handle date calculations
        val calendar = Calendar.getInstance()
        val toDate = calendar.time // Current Date
        // Going back six days gives a seven-day span that counts today; because only dates are
        // sent, day 10 produces a range from day 4 to day 10.
        calendar.add(Calendar.DATE, -numberOfDays)
        val fromDate = calendar.time // Today - numberOfDays

        val fromDateParsed =
            com.obvalin.utility.DateUtils.getInstance().getFormattedDate(fromDate, "yyyy-MM-dd")
        val toDateParsed =
            com.obvalin.utility.DateUtils.getInstance().getFormattedDate(toDate, "yyyy-MM-dd")

        // Call API to fetch incentive report
        getIncentiveReport(fromDateParsed,toDateParsed,true)
        Utils.setOnClickListener(this, llBack)
    }





    override fun onClick(view: View) {
        when(view.id) {
            // Clicks from any view other than llBack fall through and do nothing.
            com.truckfix.driver.R.id.llBack -> Transition.exit(this@AgentTagBasedIncentivesActivity)
        }



    }



    /**
     * This runs only after a history reply arrives and receives that history list, so the list and
     * today's amount reach the adapter in one call.
     */
    fun getTodayIncentive(incentiveHistoryList: List<TagIncentive>){
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("fleet_id", Dependencies.getFleetInfo(this)?.fleet_id.toString())
            .build()

        RestClient.getApiInterface(this).getTodayTagBasedIncentive(params.map)
            .enqueue(object : ResponseResolver<TagBasedTodayIncentiveResponse>(this, false, true) {
                override fun success(response: TagBasedTodayIncentiveResponse?) {
                    // Only a non-null body updates todayIncentive, hides the loader and refreshes
                    // the tabs.
                    if (response != null) {
                        hideLoading()
                        todayIncentive = response.incentives
                        adapter?.notifyDataSetChanged(incentiveHistoryList,todayIncentive)


                    }                }

                override fun failure(error: APIError<*>) {
                    hideLoading()


                }
            })
    }


    /**
     * isStartUp picks the chain: true fetches today's amount next, while false updates the adapter
     * at once with the stored todayIncentive; null dates are sent as empty strings.
     */
    fun getIncentiveReport(startDate: String?, endDate: String?, isStartUp: Boolean) {
        showLoading()
        val fromDateParsed = startDate ?:""
        val toDateParsed = endDate ?:""

        // This call sends a typed request object rather than a parameter map; when fleet info is
        // absent the safe call yields null and toString turns it into the text null.
        val requestBody = TagBasedIncentiveHistoryRequest(
            start_date = fromDateParsed,
            end_date = toDateParsed,
            access_token = Dependencies.getAccessToken(this),
            fleet_id = Dependencies.getFleetInfo(this)?.fleet_id.toString()
        )


        RestClient.getApiInterface(this).getTagBasedIncentiveFleetReport(requestBody)
            .enqueue(object : ResponseResolver<AgentTagBasedResponse>(this, false, true) {
                override fun success(commonResponse: AgentTagBasedResponse?) {
                      if (commonResponse != null) {
                          Log.e(AgentTagBasedIncentivesActivity::class.simpleName,"TabBasedIncentive: $commonResponse")
                          // When tagIncentiveList is null, handling ends here and neither branch
                          // below runs.
                          val tagIncentiveList = commonResponse.dataModel.tagIncentiveList

                          if (tagIncentiveList != null) {
                              if(isStartUp){
                                  getTodayIncentive(incentiveHistoryList = tagIncentiveList)
                              }else {
                                  hideLoading()
                                  adapter?.notifyDataSetChanged(tagIncentiveList,todayIncentive)
                              }
                          }

                      }

                }

                override fun failure(error: APIError<*>) {
                    hideLoading()
                }
            })
    }







}
