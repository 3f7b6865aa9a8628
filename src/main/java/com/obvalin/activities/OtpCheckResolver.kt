/*
 * Handles the reply to an OTP check on the task details screen. Success sets otpVerified to 0 and
 * hides the dialog; failure clears the entered OTP and notifies the listener, if there is one.
 */
package com.obvalin.activities

import com.obvalin.listener.OtpListener
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class OtpCheckResolver(
    private val activity: TaskDetailsActivity,
    private val otpListener: OtpListener?,
    private val isPositive: Boolean,
    private val reason: String?,
    private val errorInLocationUpdate: Boolean
) :
    ResponseResolver<CommonResponse>(activity, false, false) {

    override fun success(commonResponse: CommonResponse) {
        activity.currentTask!!.otpVerified = 0
        activity.otpDialog?.hide()
        // With no listener, the pending status change is applied here using the stored isPositive,
        // reason and errorInLocationUpdate values.
        if (otpListener == null) {
            activity.changeTaskStatus(isPositive, reason, errorInLocationUpdate)
        } else {
            otpListener.onOtpSuccess(activity.currentTask)
        }
    }

    override fun failure(error: APIError<*>?) {
        if (activity.otpDialog != null) activity.otpDialog?.clearOtp()
        otpListener?.onOtpFailure()
    }
}
