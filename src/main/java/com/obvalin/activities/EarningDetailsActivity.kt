/*
 * Shows one job's earnings or pricing breakdown as a list, taking one of two paths chosen in
 * onCreate. If the screen was started for a result from EarningsActivity, it reads a WeekTask from
 * the extras, fills the summary header and then fetches the job report from the server, with the
 * shimmer running until a callback hides it. Any other launch hides the bottom bar and uses a
 * JobEarningsReport already in the extras, so no request is made. Both the back row and the system
 * back key go through performBackAction.
 */
package com.obvalin.activities

import android.animation.ValueAnimator
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.R
import com.obvalin.adapter.JobEarningReportAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.JobEarningsReport
import com.obvalin.model.earnings.WeekTask
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Utils

class EarningDetailsActivity : BaseActivity(), View.OnClickListener {

    /**
     * View id of the back row: onCreate uses it to find the view for click registration, and
     * onClick compares against it.
     */
    private val iBack = com.truckfix.driver.R.id.llBack
    private var jobEarningReportAdapter: JobEarningReportAdapter? = null
    private lateinit var recyclerView: RecyclerView

    private lateinit var shimmerFrameLayout: ShimmerFrameLayout
    private lateinit var tvNoTaskDetails: TextView
    /**
     * Set either from WeekTask.job_id or from the "task_id" extra, and sent as job_id by
     * fetchJobReport, so it must be assigned before that call.
     */
    private var taskId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_earning_details)
        val tvTaskId = findViewById<TextView>(R.id.tvTaskId)
        val tvDetails: TextView = findViewById(R.id.tvDetails)
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container)
        // Autostart is off so the animation settings below apply before startShimmerAnimation. The
        // shimmer then stays visible until a branch or a network callback sets it to GONE.
        shimmerFrameLayout.setAutoStart(false)
        tvNoTaskDetails = findViewById(R.id.tvNoTaskDetails)
        tvNoTaskDetails.setVisibility(View.GONE)
        shimmerFrameLayout.setDuration(1000)
        // With INFINITE repeats, RESTART mode and zero delay, the shimmer loops every 1000 ms
        // without pausing.
        shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE)
        shimmerFrameLayout.setRepeatDelay(0)
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART)
        shimmerFrameLayout.setBaseAlpha(0.1f)
        shimmerFrameLayout.startShimmerAnimation()
        recyclerView = findViewById(R.id.recyclerview)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.isAutoMeasureEnabled = true
        recyclerView.layoutManager = layoutManager
        // callingActivity is non-null only when this screen was launched with
        // startActivityForResult, so a plain startActivity always takes the extras path below.
        val activity = callingActivity
        if (activity != null) {
            // Opened from the earnings list: show the task summary and load its report
            if (activity.className.equals(EarningsActivity::class.java.name, ignoreCase = true)) {
                val extras = intent.extras
                var weekTask: WeekTask? = null
                if (extras != null) {
                    // The parcel is keyed by WeekTask's class name. If it is absent, the run block
                    // is skipped and taskId stays null.
                    weekTask = extras.getParcelable(WeekTask::class.java.name)
                }
                val tvTimeAndType = findViewById<TextView>(com.truckfix.driver.R.id.tvTimeAndType)
                val tvShowTaskId = findViewById<TextView>(R.id.tvShowTaskId)
                val tvShowOrderId = findViewById<TextView>(R.id.tvShowOrderId)
                val tvTaskDistanceTime = findViewById<TextView>(R.id.tvtaskDistanceTime)
                val tvMoneyEarned = findViewById<TextView>(R.id.tvMoneyEarned)
                // Inside run, this is the WeekTask, so time, job_type, total and the other bare
                // names are its properties. this@EarningDetailsActivity supplies the Context.
                weekTask?.run {
                    tvTimeAndType.text = time + " - " + job_type
                    tvTimeAndType.append("  ")
                    // The status is appended in its own colour after two spaces, giving for
                    // example "10:30 - Delivery  Completed" with only "Completed" tinted by
                    // taskStatus.colorResourceId.
                    tvTimeAndType.append(
                        getColoredString(
                            Restring.getString(this@EarningDetailsActivity, taskStatusDescription),
                            ContextCompat.getColor(this@EarningDetailsActivity, taskStatus.colorResourceId)
                        )
                    )
                    tvMoneyEarned.text = total
                    tvTaskDistanceTime.text = "$distance - $duration"
                    taskId = "$job_id"
                    tvShowTaskId.text = "${Restring.getString(this@EarningDetailsActivity, R.string.id)} $taskId"
                    // The order row appears only when order_id is non-empty. Otherwise it is
                    // collapsed and takes no space.
                    if (!Utils.isEmpty(order_id)) {
                        tvShowOrderId.visibility = View.VISIBLE
                        tvShowOrderId.text = "${Restring.getString(this@EarningDetailsActivity, R.string.order_ID)}: $order_id"
                    } else {
                        tvShowOrderId.visibility = View.GONE
                    }

                }
                tvTaskId.text = "$taskId"
                tvDetails.text = Restring.getString(this@EarningDetailsActivity, R.string.earning_details)
                // The shimmer is still running at this point. The success and failure callbacks
                // both hide it once the request completes.
                fetchJobReport()
                tvTaskId.text = taskId
                Utils.setOnClickListener(this, findViewById(iBack))
                // Returning here skips the extras path, which would hide llBottom and overwrite
                // taskId from "task_id".
                return
            }
        }
        // The report arrives ready-made in the extras, so the list or the empty message is shown
        // at once and the shimmer is hidden in every branch.
        findViewById<LinearLayout>(R.id.llBottom).visibility = View.GONE
        val jobEarningsReport = intent.extras?.getParcelable<JobEarningsReport>(JobEarningsReport::class.java.name)
        taskId = intent.extras!!.getString("task_id")
        val showDetail: String? = intent.extras!!.getString("show_details")
        // Only the exact value "pricing" selects customer_formula_fields. A missing or different
        // value falls through to formula_fields.
        if (showDetail != null && showDetail == "pricing") {
            // A null report and a report without fields both lead to the empty-state text instead
            // of the list.
            if (jobEarningsReport != null && jobEarningsReport.hasCustomerFormulaFields()) {
                jobEarningReportAdapter = JobEarningReportAdapter(this@EarningDetailsActivity, jobEarningsReport.customer_formula_fields)
                recyclerView.adapter = jobEarningReportAdapter
                shimmerFrameLayout.visibility = View.GONE
                tvNoTaskDetails.visibility = View.GONE
                tvDetails.text = Restring.getString(this@EarningDetailsActivity, R.string.pricing_details)
            } else {
                tvNoTaskDetails.text = Restring.getString(this@EarningDetailsActivity, R.string.no_pricing_details_found)
                tvDetails.text = Restring.getString(this@EarningDetailsActivity, R.string.pricing_details)
                shimmerFrameLayout.visibility = View.GONE
                tvNoTaskDetails.visibility = View.VISIBLE
            }
        } else {
            if (jobEarningsReport != null && jobEarningsReport.hasFormulaFields()) {
                jobEarningReportAdapter = JobEarningReportAdapter(this@EarningDetailsActivity, jobEarningsReport.formula_fields)
                recyclerView.adapter = jobEarningReportAdapter
                shimmerFrameLayout.visibility = View.GONE
                tvNoTaskDetails.visibility = View.GONE
                tvDetails.text = Restring.getString(this@EarningDetailsActivity, R.string.earning_details)
            } else {
                tvNoTaskDetails.text = Restring.getString(this@EarningDetailsActivity, R.string.no_earning_details_found)
                shimmerFrameLayout.visibility = View.GONE
                tvNoTaskDetails.visibility = View.VISIBLE
                tvDetails.text = Restring.getString(this@EarningDetailsActivity, R.string.earning_details)
            }
        }

        tvTaskId.text = taskId
        Utils.setOnClickListener(this, findViewById(iBack))
    }

    private fun fetchJobReport() {

        // The request carries two parameters: the stored access token and taskId as job_id.
        val map = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("job_id", taskId).build()
        RestClient.getApiInterface(this@EarningDetailsActivity).fetchJobReport(map.map).enqueue(object : ResponseResolver<CommonResponse>(this@EarningDetailsActivity, true, true) {
            override fun success(commonResponse: CommonResponse) {
                // The adapter is built even when formula_fields is empty. In that case the
                // empty-state view is shown as well, and its text stays whatever the layout set,
                // because this path never assigns it.
                val jobEarningsReport = commonResponse.toResponseModel(
                    JobEarningsReport::class.java
                ) as JobEarningsReport
                jobEarningReportAdapter = JobEarningReportAdapter(this@EarningDetailsActivity, jobEarningsReport.formula_fields)
                recyclerView.adapter = jobEarningReportAdapter
                shimmerFrameLayout.visibility = View.GONE
                tvNoTaskDetails.visibility = if (jobEarningsReport.hasFormulaFields()) View.GONE else View.VISIBLE
            }

            // On failure the list is hidden and tvNoTaskDetails keeps its layout text.
            override fun failure(error: APIError<*>) {
                shimmerFrameLayout.visibility = View.GONE
                recyclerView.visibility = View.GONE
                tvNoTaskDetails.visibility = View.VISIBLE
            }
        })
    }


    /**
     * The system back key uses the same exit as the back row, so both close the screen with the
     * same animation.
     */
    override fun onBackPressed() {
        performBackAction()
    }

    private fun performBackAction() {
        // supportFinishAfterTransition plays a shared-element return transition if one was set up
        // and otherwise just finishes. overridePendingTransition then applies the
        // left_in/right_out slide.
        supportFinishAfterTransition()
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
    }

    override fun onClick(v: View) {
        when (v.id) {
            iBack -> performBackAction()
        }
    }

    /**
     * The ForegroundColorSpan covers the whole text, from 0 to its length.
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later, such as by tvTimeAndType.append, from
     * picking up the colour.
     */
    private fun getColoredString(mString: String?, color: Int): Spannable {
        val spannable: Spannable = SpannableString(mString)
        spannable.setSpan(ForegroundColorSpan(color), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }
}
