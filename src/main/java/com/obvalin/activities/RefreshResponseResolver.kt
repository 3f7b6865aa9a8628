/*
 * Reloads the verification screen after a refresh call. The response becomes LoginData and is
 * saved, and its first fleet entry supplies the activity's template data and pending message
 * before the screen re-renders. Success and failure both hide the progress bar and show the
 * refresh button again.
 */
package com.obvalin.activities

import android.view.View
import com.obvalin.appdata.Dependencies
import com.obvalin.model.LoginData
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

/**
 * This class is used to handle the responses to the API
 */
class RefreshResponseResolver(private val activity: VerificationActivity) : ResponseResolver<CommonResponse>(activity, false, true) {

    override fun success(commonResponse: CommonResponse) {
        val loginData = commonResponse.toResponseModel(LoginData::class.java) as LoginData
        Dependencies.saveLoginData(activity, loginData)
        // Only index 0 is used, so an empty fleetInfo list throws here before any UI is updated.
        activity.fleetInfo = loginData.fleetInfo[0]
        activity.template_data = activity.fleetInfo!!.signup_template_data
        activity.tvPendingMessage.text = activity.fleetInfo!!.fleet_signup_info
        activity.progressbar.visibility = View.GONE
        activity.btnRefresh.visibility = View.VISIBLE
        activity.render()
    }

    override fun failure(error: APIError<*>) {
        activity.progressbar.visibility = View.GONE
        activity.btnRefresh.visibility = View.VISIBLE
    }

}
