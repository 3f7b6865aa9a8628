/*
 * Completes a logout request: when the server reports success, the local session is invalidated
 * through AppManager.
 */
package com.obvalin.database

import android.app.Activity
import com.obvalin.appdata.AppManager
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class LogoutResponseResolver(private val activity: Activity) : ResponseResolver<CommonResponse>(activity, true, true) {

    override fun success(commonResponse: CommonResponse) = AppManager.getInstance().invalidateSession(activity, false)

    /**
     * Failure is ignored, so the local session stays active.
     */
    override fun failure(error: APIError<*>?) {}

}
