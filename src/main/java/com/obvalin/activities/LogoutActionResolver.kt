/*
 * On a successful logout response, ends the session for the given logoutActivity through the
 * verification activity's app manager, passing false. The failure override adds no handling of its
 * own.
 */
package com.obvalin.activities

import android.app.Activity
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class LogoutActionResolver(private val activity: VerificationActivity, private val logoutActivity: Activity): ResponseResolver<CommonResponse>(activity, true, true) {
    override fun success(commonResponse: CommonResponse) {
        activity.appManagerInstance.invalidateSession(logoutActivity, false)
    }

    override fun failure(error: APIError<*>) {

    }

}
