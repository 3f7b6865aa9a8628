/*
 * Turns a login response into saved session state and then sends the user to the next screen.
 * parseLoginData2 checks the first fleet entry and stores its id, token and feature flags through
 * AppManager and Dependencies. It then either shows an update popup or calls enBundleAndPassData
 * directly. enBundleAndPassData picks the destination: terms dialog, background check, taxi
 * screen, a task lookup, Stripe, home, OTP or verification. The terms dialog and the task lookup
 * are asynchronous, and they finish the routing from their callbacks. Errors go back to the host
 * activity only if it implements OnLoginFailedListener.
 */
package com.obvalin.appdata

import android.app.Activity
import android.os.Bundle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.activities.BackgroundCheckActivity
import com.obvalin.activities.OTPActivity
import com.obvalin.activities.StripeActivity
import com.obvalin.activities.TaxiActivity
import com.obvalin.activities.VerificationActivity
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TermsConditionDialog
import com.obvalin.listener.OnLoginFailedListener
import com.obvalin.model.FleetInfo
import com.obvalin.model.FullDayTaskData
import com.obvalin.model.LoginData
import com.obvalin.model.Popup
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/**
 * The activity is the context for every method here: storage, dialogs, network calls and screen
 * transitions.
 */
class LoginDataParser(private val activity: Activity) {

    private val TAG = this.javaClass.simpleName

    /**
     * Entry point once login data has arrived. The logged-in flag is set first, before any of the
     * checks below.
     */
    fun parseLoginData2(loginData: LoginData) {
        AppManager.getInstance().setLoggedIn(activity, true)
        try {
            // Only the first fleet entry is used. If the list is empty or absent, this line
            // throws, and the catch below reports error 802.
            val fleetInfo = loginData.fleetInfo[0]

            // A popup without a title is treated as no popup
            val popup = loginData.popup.takeIf { it.title != null }

            // A null first entry is reported as 801, and nothing is saved.
            if (fleetInfo == null) {
                throwLoginError(801, "FleetInfo = null.")
                return
            }

            if (fleetInfo.access_token == null) {
                throwLoginError(803, "Access token not found in FleetInfo")
                return
            }

            // The id and token are saved before everything else. updateFleetConsent and
            // getTaskDetails read the token back through Dependencies.getAccessToken.
            Dependencies.saveFleetId(activity, fleetInfo.fleet_id)
            Dependencies.saveAccessToken(activity, fleetInfo.access_token)

            AppManager.getInstance().setFleetInfo(fleetInfo)
            Dependencies.saveFleetInfo(activity, fleetInfo)
            Dependencies.saveUserProfileImage(null)
            AppManager.getInstance().setLocationMode(activity, fleetInfo.getLocationModeType())
            // Integer flags from the server become booleans. Only the value 1 turns on routing,
            // invoicing or caching; 0, 2 or any other value turns them off.
            AppManager.getInstance().setRouting(activity, fleetInfo.routingStatus == 1)
            AppManager.getInstance().setInvoicingModule(activity, fleetInfo.invoicingModuleStatus == 1)
            AppManager.getInstance().setCaching(activity, fleetInfo.app_caching == 1)
            AppManager.getInstance().setUdpMode(activity, fleetInfo.isUdpEnable)

            // With an update popup, routing waits for the user's choice in the dialog; without
            // one, routing runs immediately.
            if (popup != null) {
                analyseUpdate(popup, fleetInfo)
            } else {
                enBundleAndPassData(fleetInfo)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throwLoginError(802, Restring.getString(activity, R.string.failed_to_extract_login_data))
        }
        Log.e(TAG, "LOGIN PHASE COMPLETED SUCCESSFULLY")
    }

    private fun analyseUpdate(popup: Popup, fleetInfo: FleetInfo) {
        val title = popup.title
        val msg = popup.text
        val url = popup.app_url
        // is_force is compared as the string "1". A forced update shows a single-button alert that
        // only opens the URL, so routing never continues from it. An optional update offers
        // cancel, and cancel resumes routing.
        if ("1" == popup.is_force) {
            AlertDialog.Builder(activity)
                    .purpose(604)
                    .title(title)
                    .message(msg)
                    .button(R.string.update_text)
                    .listener(object : AlertDialog.Listener {
                        override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                            Utils.redirectUserToUrl(activity, url)
                        }
                    })
                    .build().show()
        } else {
            OptionsDialog.Builder(activity)
                    .purpose(603)
                    .title(title)
                    .message(msg)
                    .positiveButton(R.string.update_text)
                    .negativeButton(R.string.cancel_text)
                    .listener(object : OptionsDialog.Listener {
                        override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                            Utils.redirectUserToUrl(activity, url)
                        }

                        override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                            enBundleAndPassData(fleetInfo)
                        }
                    })
                    .build().show()
        }
    }

    /**
     * Reports the failure only when the activity implements OnLoginFailedListener; otherwise the
     * error is dropped.
     */
    private fun throwLoginError(error: Int, message: String) {
        (activity as? OnLoginFailedListener)?.onLoginFailed(error, message)
    }

    /**
     * Chooses the next screen from the fleet info. It is also called again after terms consent
     * succeeds and when the optional-update dialog is cancelled.
     */
    fun enBundleAndPassData(fleetInfo: FleetInfo) {
        if (Config.isRelease()) {
            sendDataToFirebase(fleetInfo)
        }

        // Terms are shown only when both checks are true. Routing then pauses until the user
        // agrees and the consent request succeeds.
        if (fleetInfo.showTermsAndConditions() && fleetInfo.isTNCEnabled) {
            showTermsAndCondition(fleetInfo)
        } else {
            when (fleetInfo.registration_status) {
                1 -> {
                    // A pending background check with non-empty signup template data sends the
                    // user to BackgroundCheckActivity and ends routing here.
                    if (fleetInfo.isCheckrEnable && fleetInfo.isCheckerAuthorizationPending && !fleetInfo.signup_template_data.isNullOrEmpty()) {
                        Transition.transit(activity, BackgroundCheckActivity::class.java)
                        return
                    }
                    // is_available is converted with Utils.toInt, and only 1 counts as available.
                    // The stored status is read back in the taxi check that follows.
                    val fleetStatus = Utils.toInt(fleetInfo.is_available) == 1
                    AppManager.getInstance().setFleetStatus(activity, fleetStatus)
                    // The taxi screen opens only when taxi mode is on, a listed task is STARTED or
                    // ARRIVED, and the fleet is available. The bundle carries fleetInfo.taxiTask.
                    if (fleetInfo.isTaxiTask && getTaxiTask(fleetInfo) != null && AppManager.getInstance().getFleetStatus(activity)) {
                        val bundle = Bundle().apply {
                            putBoolean("is_from_notification", true)
                            putParcelable(Task::class.java.name, fleetInfo.taxiTask)
                        }
                        Transition.transit(activity, TaxiActivity::class.java, bundle)
                    } else if (fleetInfo.taxiTaskList != null && fleetInfo.taxiTaskList.isNotEmpty()) {
                        getTaskDetails(fleetInfo)
                    } else {
                        val bundle = Bundle().apply {
                            putParcelable(FleetInfo::class.java.name, fleetInfo)
                            putInt("button_type", 0)
                            putBoolean("is_first_time_home_open", true)
                        }
                        // Stripe comes before home only when Connect is on, bank info is required
                        // and the user has not skipped it. getTaskDetails repeats the same check.
                        if (fleetInfo.isStripeConnect && fleetInfo.isBankInfoRequired && !Dependencies.isStripeConnectSkipped(activity)) {
                            Transition.transit(activity, StripeActivity::class.java, bundle)
                        } else {
                            Transition.transit(activity, HomeActivity::class.java, bundle)
                        }
                    }
                }
                // Status 2 goes to OTP entry, carrying the fleet info.
                2 -> Transition.transit(activity, OTPActivity::class.java, Bundle().apply {
                    putParcelable(FleetInfo::class.java.name, fleetInfo)
                })
                else -> {
                    // Every other status goes to verification. The exception is status 7 or 4 with
                    // a pending background check and template data, which goes to
                    // BackgroundCheckActivity instead.
                    if ((fleetInfo.registration_status == 7 || fleetInfo.registration_status == 4)
                            && fleetInfo.isCheckrEnable && fleetInfo.isCheckerAuthorizationPending
                            && !fleetInfo.signup_template_data.isNullOrEmpty()) {
                        Transition.transit(activity, BackgroundCheckActivity::class.java)
                        return
                    }
                    val bundle = Bundle()
                    bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                    Transition.transit(activity, VerificationActivity::class.java, bundle)
                }
            }

        }
    }

    // Returns the first taxi task that has been started or arrived
    private fun getTaxiTask(fleetInfo: FleetInfo): Task? {
        for (task in fleetInfo.taxiTaskList) {
            val taskStatus = task.taskStatus
            if (taskStatus == Constants.TaskStatus.STARTED || taskStatus == Constants.TaskStatus.ARRIVED) return task
        }
        return null
    }

    private fun showTermsAndCondition(fleetInfo: FleetInfo) {
        // The dialog has only an agree button. Its callback sends consent, and routing resumes
        // only after that request succeeds.
        TermsConditionDialog.Builder(activity)
                .button(R.string.agree_text)
                .termUrl(fleetInfo.tncUrl)
                .listener(object : TermsConditionDialog.Listener {
                    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                        updateFleetConsent(fleetInfo)
                    }
                })
                .build().show()
    }

    private fun updateFleetConsent(fleetInfo: FleetInfo) {
        // Sends terms_and_conditions as 1, along with the saved token.
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("terms_and_conditions", 1)
                .build()

        object : ResponseResolver<CommonResponse>(activity, false, false) {
            override fun success(commonResponse: CommonResponse) {
                // Marks consent locally and saves it before routing again, so the stored fleet
                // info matches what was sent to the server.
                fleetInfo.setTermsAndCondition(1)
                Dependencies.saveFleetInfo(activity, fleetInfo)
                enBundleAndPassData(fleetInfo)
            }

            // Nothing runs on failure, so routing continues only from the success path.
            override fun failure(error: APIError<*>?) {

            }

        }.also {
            RestClient.getApiInterface(activity).updateFleetConsent(params.map).enqueue(it)
        }
    }

    /**
     * Tags crash reports with the fleet id. Any exception is swallowed, so this step never stops
     * the routing that follows it.
     */
    private fun sendDataToFirebase(fleetInfo: FleetInfo) {
        try {
            val firebaseCrashlytics = FirebaseCrashlytics.getInstance()
            firebaseCrashlytics.setUserId(Utils.assign(fleetInfo.fleet_id))
        } catch (e: Exception) {
        }
    }

    /**
     * Fetches today's tasks so that a single in-progress taxi task can reopen TaxiActivity. Every
     * other outcome, including errors, ends on Stripe or home.
     */
    private fun getTaskDetails(fleetInfo: FleetInfo) {
        val builder = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("user_id", fleetInfo.user_id)
                .add("fleet_id", Utils.toInt(fleetInfo.fleet_id))

        // Only the text before the first space in todaysDate is sent as the date.
        val todaysDate = DateUtils.getInstance().todaysDate.split(" ".toRegex()).toTypedArray()
        val params = builder.add("date", todaysDate[0])
                .add("version", "v2")
                .build()

        object : ResponseResolver<CommonResponse>(activity, false, false) {
            override fun success(commonResponse: CommonResponse) {
                ProgressDialog.dismiss()
                try {
                    // A null model throws through !! and lands in the catch, which routes to
                    // Stripe or home.
                    val task = commonResponse.toResponseModel(FullDayTaskData::class.java)!!
                    val taskList = ArrayList<List<Task>>()
                    val allTaskList = ArrayList<Task>()

                    // Routed tasks are added first, then the other data. Each one is a list of
                    // task lists, flattened into allTaskList below.
                    if (task.routed_tasks != null && task.routed_tasks.isNotEmpty()) {
                        taskList.addAll(task.routed_tasks)
                    }

                    if (task.data != null && task.data.isNotEmpty()) {
                        taskList.addAll(task.data)
                    }

                    for (taskDateList in taskList) {
                        allTaskList.addAll(taskDateList)
                    }

                    // Example: exactly one task that is a taxi task and in progress opens
                    // TaxiActivity. Two tasks, or one that is not in progress, go to Stripe or
                    // home.
                    if (allTaskList.size == 1 && allTaskList[0].isTaxiTask && allTaskList[0].isInProgress) {
                        val bundle = Bundle().apply {
                            putBoolean("is_from_notification", true)
                            putParcelable(Task::class.java.name, allTaskList[0])
                        }
                        Transition.transit(activity, TaxiActivity::class.java, bundle)
                    } else {
                        val bundle = Bundle().apply {
                            putParcelable(FleetInfo::class.java.name, fleetInfo)
                            putInt("button_type", 0)
                            putBoolean("is_first_time_home_open", true)
                        }
                        if (fleetInfo.isStripeConnect && fleetInfo.isBankInfoRequired && !Dependencies.isStripeConnectSkipped(activity)) {
                            Transition.transit(activity, StripeActivity::class.java, bundle)
                        } else {
                            Transition.transit(activity, HomeActivity::class.java, bundle)
                        }
                    }

                } catch (e: Exception) {
                    val bundle = Bundle().apply {
                        putParcelable(FleetInfo::class.java.name, fleetInfo)
                        putInt("button_type", 0)
                        putBoolean("is_first_time_home_open", true)
                    }
                    if (fleetInfo.isStripeConnect && fleetInfo.isBankInfoRequired && !Dependencies.isStripeConnectSkipped(activity)) {
                        Transition.transit(activity, StripeActivity::class.java, bundle)
                    } else {
                        Transition.transit(activity, HomeActivity::class.java, bundle)
                    }
                }

            }

            // A failed lookup routes the same way as a plain login, so it never blocks entry.
            override fun failure(error: APIError<*>?) {
                val bundle = Bundle().apply {
                    putParcelable(FleetInfo::class.java.name, fleetInfo)
                    putInt("button_type", 0)
                    putBoolean("is_first_time_home_open", true)
                }
                if (fleetInfo.isStripeConnect && fleetInfo.isBankInfoRequired && !Dependencies.isStripeConnectSkipped(activity)) {
                    Transition.transit(activity, StripeActivity::class.java, bundle)
                } else {
                    Transition.transit(activity, HomeActivity::class.java, bundle)
                }
            }

        }.also {
            // The call is enqueued asynchronously, so the method returns before either callback
            // runs.
            RestClient.getApiInterface(activity).viewTaskForDate(params.map).enqueue(it)
        }
    }
}
