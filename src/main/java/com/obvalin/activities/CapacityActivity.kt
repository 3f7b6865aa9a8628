/*
 * Fetches the fleet's capacity when the screen opens and shows the available and total values from
 * the first entry of the response. onRefresh runs the same request again. The back view is the
 * only click target; it returns RESULT_OK to the caller and exits through Transition.
 */
package com.obvalin.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.model.CapacityResponse
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class CapacityActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {
    /**
     * Both views are bound in onCreate before the first request is sent, so the success callback
     * can write to them.
     */
    lateinit var tvTotalCapacity: TextView
    lateinit var tvAvailableCapacity: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capacity)
        tvTotalCapacity = findViewById(R.id.tvTotalCapacityText) as TextView
        tvAvailableCapacity = findViewById(R.id.tvAvailableCapacityText) as TextView
        val llBack = findViewById<LinearLayout>(com.truckfix.driver.R.id.llBack)
        Utils.setOnClickListener(this, llBack)
        getFleetCapacityData()
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Clicks are dispatched by view id, and only the back view is handled.
            com.truckfix.driver.R.id.llBack -> performBackAction()
        }
    }

    private fun performBackAction() {
        // RESULT_OK is returned on every back action, whether or not a fetch succeeded.
        setResult(Activity.RESULT_OK)
        Transition.exit(this)
    }

    override fun onRefresh() {
        getFleetCapacityData()
    }

    private fun getFleetCapacityData() {
        val commonParams = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).build()
        RestClient.getApiInterface(this).getFleetCapacity(commonParams.map).enqueue(object : ResponseResolver<CapacityResponse>(this, true, true) {
            override fun success(capacityResponse: CapacityResponse) {
                // Only index 0 is read, so the response must contain at least one entry; an empty
                // data list throws here.
                tvAvailableCapacity.text = capacityResponse.data[0].availableCapacity.toString()
                tvTotalCapacity.text = capacityResponse.data[0].totalCapacity.toString()
            }

            // On failure both views keep whatever text they already had.
            override fun failure(error: APIError<*>) {

            }
        })
    }
}
