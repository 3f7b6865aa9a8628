/*
 * Writes a successful template submission back onto the activity. The server's registration
 * status, the team text from the dropdown and the current template data go into fleetInfo, and
 * that same object is then given to the app manager.
 */
package com.obvalin.activities

import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

/**
 * This class is used to handle the responses to the API
 */
class SubmitTemplateResolver(private val activity: VerificationActivity) : ResponseResolver<CommonResponse>(activity, true, true) {

    override fun success(commonResponse: CommonResponse) {
        val pojo1 = commonResponse.toResponseModel(UniversalPojo::class.java) as UniversalPojo
        activity.fleetInfo!!.registration_status = pojo1.registrationStatus
        activity.fleetInfo!!.selectedTeam = activity.tvDropDownValue.text.toString()
        activity.fleetInfo!!.signup_template_data = activity.template_data
        activity.appManagerInstance.fleetInfo = activity.fleetInfo
        // In profile mode the button is relabelled with the edit string and
        // showCustomFields(false) is called instead of re-rendering; otherwise render rebuilds the
        // screen.
        if (activity.isProfile) {
            activity.btnUploadDocuments.text = Restring.getString(activity, R.string.edit)
            activity.showCustomFields(false)
        } else activity.render()
    }

    override fun failure(error: APIError<*>) {

    }
}
