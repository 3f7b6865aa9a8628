/*
 * Reacts to the buttons of the OTP dialog shown before a task status change. Confirming while
 * offline and cancelling both stop loading, restore a null current task from AppManager by job id,
 * reset the sliders and report failure to the listener. When online, the OTP entered in the dialog
 * goes to activity.checkOtp with the stored status arguments.
 */
package com.obvalin.activities

import android.os.Bundle
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OtpDialog
import com.obvalin.listener.OtpListener
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils

class TaskStatusOtpListener(
    private val activity: TaskDetailsActivity,
    private val otpListener: OtpListener?,
    private val isPositive: Boolean,
    private val reason: String?,
    private val errorInLocationUpdate: Boolean
) : OtpDialog.Listener {

    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
        if (!NetworkUtils.isDeviceOnline(activity)) {
            Utils.snackBar(
                activity,
                Restring.getString(
                    activity, R.string.not_connected_to_internet_text
                )
            )
            // Unlike cancelling, the offline path also hides the dialog.
            activity.showLoading(false)
            if (activity.currentTask == null) {
                activity.currentTask = AppManager.getInstance().getCurrentTask(
                    activity,
                    activity.currentTaskJobId
                )
            }
            activity.resetSliders()
            if (otpListener != null) {
                otpListener.onOtpFailure()
            }
            if (activity.otpDialog != null) activity.otpDialog?.hide()
            return
        }
        // As in the other paths, the current task is restored before checkOtp is called.
        if (activity.currentTask == null) {
            activity.currentTask = AppManager.getInstance().getCurrentTask(
                activity,
                activity.currentTaskJobId
            )
        }
        // The entered OTP is read from the backpack under the key "message". The listener is
        // passed on only when one exists.
        if (otpListener != null) activity.checkOtp(
            backpack!!.getString("message"),
            isPositive,
            reason,
            errorInLocationUpdate,
            otpListener
        ) else activity.checkOtp(backpack!!.getString("message"), isPositive, reason, errorInLocationUpdate)
    }

    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
        activity.showLoading(false)
        if (activity.currentTask == null) {
            activity.currentTask = AppManager.getInstance().getCurrentTask(
                activity,
                activity.currentTaskJobId
            )
        }
        activity.resetSliders()
        otpListener?.onOtpFailure()
    }
}
