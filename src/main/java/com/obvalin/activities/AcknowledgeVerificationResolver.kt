/*
 * Handles a successful verification acknowledgement: the response is converted to LoginData and
 * saved through Dependencies, the activity's fleetInfo is reloaded from Dependencies, and the same
 * LoginData is handed to LoginDataParser. The failure override is empty.
 */
package com.obvalin.activities

import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.model.LoginData
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class AcknowledgeVerificationResolver(private val activity: VerificationActivity) : ResponseResolver<CommonResponse>(activity, true, true) {
    override fun success(commonResponse: CommonResponse) {

        val loginData = commonResponse.toResponseModel(LoginData::class.java) as LoginData
        Dependencies.saveLoginData(activity, loginData)
        activity.fleetInfo = Dependencies.getFleetInfo(activity)
        LoginDataParser(activity).parseLoginData2(loginData)
    }

    override fun failure(error: APIError<*>) {

    }
}
