/*
 * Shows a finished task's summary (distance, duration and an optional customer rating) and lets
 * the user open earning or pricing breakdowns before leaving. onCreate reads the report and flags
 * from the launching intent's extras, falling back to AppManager's fleet info only when there are
 * no extras. If no report arrived and earnings are enabled, fetchJobReport loads it
 * asynchronously, and checkMoneyDetails reveals the breakdown links once a report exists. Every
 * exit goes through performBackAction, which returns the current rating and a next-task flag as
 * the activity result. For admin tasks with rating changes allowed, the continue button first
 * uploads the rating and exits only after the server accepts it.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.ScrollView
import android.widget.TextView
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.model.JobEarningsReport
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.util.Locale

/**
 * The activity is its own click listener, and onClick dispatches on view id, so the id fields
 * below must match the views handed to Utils.setOnClickListener.
 */
class TaskEarningDetailsActivity : BaseActivity(), View.OnClickListener {

    private val iBack = com.truckfix.driver.R.id.llBack
    private val iContinue = R.id.btnContinue
    private val iShowEarningDetails = R.id.tvShowEarningDetails
    private val iShowPricingDetails = R.id.tvShowPricingDetails
    /**
     * Together with isAdminTask, this flag decides whether the rating bar is shown and whether
     * continue uploads a rating.
     */
    private var isRatingAndCommentEnable = false
    var jobEarningsReport: JobEarningsReport? = null
    private var jobId: String? = null
    private lateinit var tvShowEarningDetails: TextView
    private lateinit var tvShowPricingDetails: TextView
    lateinit var tvTotalDistance: TextView
    lateinit var tvTotalDuration: TextView
    lateinit var rbUserRating: RatingBar
    private lateinit var tvRateCustomer: TextView
    lateinit var btnContinue: Button
    private var isAdminTask = false
    /**
     * Blocks a second rating upload while one is pending; onContinueBtnClicked sets it, and
     * uploadUserRating clears it on the zero-rating path, on success and on failure.
     */
    var isRefreshing = false
    /**
     * Stays 0 when the extras lack "customer_rating", because Bundle.getFloat returns 0f for a
     * missing key.
     */
    private var customerRating = 0f
    private var isTaxiTask = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_earnigs_details)

        val getBundle = intent.extras
        // Stays null when extras exist but carry no FleetInfo, since the AppManager fallback
        // applies only when there are no extras at all.
        val fleetInfo: FleetInfo?
        if (getBundle != null) {
            jobEarningsReport = getBundle.getParcelable(JobEarningsReport::class.java.name)
            fleetInfo = getBundle.getParcelable(FleetInfo::class.java.name)
            isTaxiTask = getBundle.getBoolean("is_taxi_task")
            jobId = getBundle.getString("job_id")
            isRatingAndCommentEnable = getBundle.getBoolean("is_rating_and_comment_enable")
            isAdminTask = getBundle.getBoolean("is_admin_task")
            customerRating = getBundle.getFloat("customer_rating")
        } else {
            fleetInfo = AppManager.getInstance().fleetInfo
        }
        (findViewById<ScrollView>(R.id.scrollView)).fullScroll(View.FOCUS_DOWN)

        btnContinue = findViewById(iContinue)
        rbUserRating = findViewById(R.id.rbUserRating)
        tvTotalDistance = findViewById(R.id.tvTotalDistance)
        tvTotalDuration = findViewById(R.id.tvTotalDuration)
        tvShowEarningDetails = findViewById(iShowEarningDetails)
        tvShowPricingDetails = findViewById(iShowPricingDetails)
        tvRateCustomer = findViewById(R.id.tvRateCustomer)

        val tvTaskId: TextView = findViewById(R.id.tvTaskId)
        val tvTasksCompleted: TextView = findViewById(R.id.tvTasksCompleted)

        tvTasksCompleted.text =
            if (appManager.isEnglishLanguage(this)) appManager.callTaskas(this) + " " + Restring.getString(
                this,
                R.string.completed
            ) else Restring.getString(
                this,
                R.string.task_completed
            )

        // There are three cases: a report passed in is shown at once; with no report but earnings
        // enabled, an async fetch runs and calls checkMoneyDetails itself; otherwise
        // checkMoneyDetails runs with a null report and changes nothing.
        if (jobEarningsReport != null) {
            tvTotalDistance.text = jobEarningsReport!!.total_distance
            tvTotalDuration.text = jobEarningsReport!!.total_duration
            checkMoneyDetails()
        } else if (fleetInfo != null && fleetInfo.isEarningsEnable) {
            fetchJobReport()
        } else {
            checkMoneyDetails()
        }

        Utils.setOnClickListener(
            this, findViewById(iBack), btnContinue, tvShowEarningDetails,
            tvShowPricingDetails
        )

        tvTaskId.text = if (appManager.isEnglishLanguage(this)) Restring.getString(
            this,
            R.string.you_have_completed
        ) + " " + appManager.callTaskas(this).lowercase(Locale(AppManager.getInstance().getLanguage(this))) else Restring.getString(
            this,
            R.string.you_have_completed_task
        )
        tvTaskId.text = if (appManager.isEnglishLanguage(this)) Restring.getString(
            this,
            R.string.you_have_completed
        ) + " " + appManager.callTaskas(this) + " " + jobId else Restring.getString(
            this,
            R.string.you_have_completed_task
        ) + " " + jobId

        // The rating bar and its label are made visible only when rating is enabled and the task
        // is an admin task; in every other case they keep their layout visibility.
        if (isRatingAndCommentEnable && isAdminTask) {
            rbUserRating.visibility = View.VISIBLE
            rbUserRating.rating = customerRating
            tvRateCustomer.visibility = View.VISIBLE
        }

        // Missing extras or a missing "change_rating" default to false and lock the rating bar
        // read-only.
        if (intent.extras?.getBoolean("change_rating", false) != true) {
            rbUserRating.setIsIndicator(true)
            tvRateCustomer.visibility = View.GONE
        } else {
            rbUserRating.setIsIndicator(false)
        }
        setStrings()
    }

    private fun setStrings() {
        findViewById<TextView>(R.id.tvDistanceLabel).text =
            Restring.getString(this, R.string.distance_text)
        findViewById<TextView>(R.id.tvDurationLabel).text =
            Restring.getString(this, R.string.duration)
        findViewById<TextView>(R.id.tvDistanceLabel).text =
            Restring.getString(this, R.string.distance_text)
        tvRateCustomer.text = Restring.getString(this, R.string.rate_the_customer)
        btnContinue.text = Restring.getString(this, R.string.continue_text)
        tvShowEarningDetails.text = Restring.getString(this, R.string.earning_details)
        tvShowPricingDetails.text = Restring.getString(this, R.string.pricing_details)
    }

    /**
     * This method only ever makes the two links visible and never hides them, so calling it again
     * has no further effect; a null report leaves both links unchanged.
     */
    fun checkMoneyDetails() {
        if (jobEarningsReport != null) {
            if (jobEarningsReport!!.hasFormulaFields()) tvShowEarningDetails.visibility =
                View.VISIBLE
            if (jobEarningsReport!!.hasCustomerFormulaFields()) tvShowPricingDetails.visibility =
                View.VISIBLE
        }
    }

    override fun onBackPressed() {
        performBackAction(false)
    }

    /**
     * Builds the caller's result from the rating bar and the next-task flag. Taxi tasks go to
     * HomeActivity, while all other tasks exit through Transition.exit with the negated flag. For
     * example, continue with is_next_task_available true gives moveToNextTask true and exit(this,
     * false), whereas a back press always gives false and exit(this, true).
     */
    fun performBackAction(isContinueBtnClicked: Boolean) {
        val bundle = Bundle()
        val resultIntent = Intent()

        val isNextTaskAvailable =
            if (intent.extras != null) intent.extras!!.getBoolean("is_next_task_available") else false
        // The next task is only offered when leaving through the continue button
        val moveToNextTask = if (isContinueBtnClicked) isNextTaskAvailable else false

        // The value is read from the bar, so it includes any change the user made even if that
        // change was never uploaded.
        bundle.putFloat("customer_rating", rbUserRating.rating)
        bundle.putBoolean("is_next_task_available", moveToNextTask)

        resultIntent.putExtras(bundle)
        setResult(Activity.RESULT_OK, resultIntent)

        if (isTaxiTask) {
            Transition.transit(this, HomeActivity::class.java, true)
        } else {
            Transition.exit(this, moveToNextTask.not())
        }
    }

    /**
     * A rating of 0 means the user has not rated yet. In that case the method shows a prompt and
     * clears isRefreshing so continue can be pressed again. Otherwise the bar is locked and the
     * button shows wait text until the server replies.
     */
    private fun uploadUserRating() {
        if (rbUserRating.rating == 0F) {
            Utils.snackBar(this, R.string.please_rate_to_continue)
            isRefreshing = false
            return
        }
        btnContinue.text = Restring.getString(this, R.string.please_wait_text)
        rbUserRating.setIsIndicator(true)

        // The comment is always sent empty, and the rating is the bar's float value.
        val params =
            CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).add("rating", rbUserRating.rating)
                .add("comment", "").add("job_id", jobId).build()
        RestClient.getApiInterface(this).uploadUserRating(params.map)
            .enqueue(object : ResponseResolver<CommonResponse>(this, false, true) {
                // After a successful upload the activity leaves as if continue had been pressed,
                // so the next-task flag is honoured.
                override fun success(response: CommonResponse) {
                    Log.e("user rating", "success: ")
                    performBackAction(true)
                    isRefreshing = false
                }

                // Restores the button text and unlocks the bar so the user can change the rating
                // and try again.
                override fun failure(error: APIError<*>) {
                    isRefreshing = false
                    btnContinue.text = Restring.getString(
                        this@TaskEarningDetailsActivity,
                        R.string.continue_text
                    )
                    rbUserRating.setIsIndicator(false)
                }
            })
    }

    override fun onClick(v: View) {
        when (v.id) {
            iContinue -> onContinueBtnClicked()
            iBack -> performBackAction(false)
            iShowEarningDetails -> openEarningDetails()
            iShowPricingDetails -> openPricingDetails()
        }

    }

    /**
     * The upload path requires rating enabled, "change_rating" true in the extras and an admin
     * task, which are the conditions under which the bar is both visible and editable. Otherwise
     * home data is refreshed and the activity exits at once.
     */
    private fun onContinueBtnClicked() {
        if (isRatingAndCommentEnable && intent.extras != null && intent.extras!!.getBoolean(
                "change_rating",
                false
            ) && isAdminTask
        ) {
            if (!isRefreshing) {
                isRefreshing = true
                uploadUserRating()
            } else {
                Utils.snackBar(
                    this,
                    Restring.getString(this, R.string.please_wait_while_updating_data_text),
                    btnContinue,
                    0
                )
            }
        } else {
            appManager.refreshHomeData(this, "home_refresh_task_earning_btn_continue", 0)
            performBackAction(true)
        }
    }

    /**
     * Sends the report (which may be null), the task id and the "pricing" mode to
     * EarningDetailsActivity, using request code 536 to keep it apart from the earning view's 535.
     */
    private fun openPricingDetails() {
        val bundle = Bundle()
        bundle.putParcelable(JobEarningsReport::class.java.name, jobEarningsReport)
        bundle.putString("task_id", jobId)
        bundle.putString("show_details", "pricing")
        Transition.transitForResult(this, EarningDetailsActivity::class.java, 536, bundle)
    }

    /**
     * Mirrors openPricingDetails but uses the "earning" mode and request code 535.
     */
    private fun openEarningDetails() {
        val bundle = Bundle()
        bundle.putParcelable(JobEarningsReport::class.java.name, jobEarningsReport)
        bundle.putString("task_id", jobId)
        bundle.putString("show_details", "earning")
        Transition.transitForResult(this, EarningDetailsActivity::class.java, 535, bundle)
    }

    /**
     * On success the response is converted to a JobEarningsReport and its distance and duration
     * are shown. On failure the labels stay as they were and checkMoneyDetails still runs, which
     * with a null report does nothing.
     */
    private fun fetchJobReport() {
        val params =
            CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).add("job_id", jobId).build()
        RestClient.getApiInterface(this).fetchJobReport(params.map)
            .enqueue(object : ResponseResolver<CommonResponse>(this, false, false) {

                override fun success(response: CommonResponse) {
                    // The nullable cast leaves the report null if the conversion yields null; the
                    // safe calls below then set both labels to null text, which a TextView shows
                    // as empty.
                    jobEarningsReport = response.toResponseModel(JobEarningsReport::class.java) as JobEarningsReport?
                    tvTotalDistance.text = jobEarningsReport?.total_distance
                    tvTotalDuration.text = jobEarningsReport?.total_duration
                    checkMoneyDetails()
                }

                override fun failure(error: APIError<*>) {
                    checkMoneyDetails()
                }
            })
    }
}
