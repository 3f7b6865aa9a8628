/*
 * Shows a dialog styled like a push notification at the top of the screen, filling its two text
 * lines from an AppNotification. showDialog builds a new Dialog on every call and stores it, with
 * a CountDownTimer, in instance fields. dismissDialog reads both fields, so the close row and the
 * timer's finish take the same path. Any earlier timer is cancelled before a new one is made, so
 * only the latest countdown can still fire.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.os.CountDownTimer
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.AppNotification
import com.obvalin.utility.Utils

class NotificationDialog : DialogFragment() {
    /**
     * The most recently built dialog; each showDialog call replaces it, and dismissDialog acts
     * only on this one.
     */
    private var notificationDialog: Dialog? = null
    private var timer: CountDownTimer? = null
    /**
     * Show push notification like layout at the top of the screen
     * @param notification
     */
    fun showDialog(activity: Activity, notification: AppNotification) {
        notificationDialog = Dialog(activity, R.style.NotificationDialogTheme)
        notificationDialog!!.setCancelable(true)
        notificationDialog!!.setContentView(R.layout.layout_push_notification)
        val window = notificationDialog!!.window
        val wlp = window!!.attributes
        val displaymetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displaymetrics)
        wlp.gravity = Gravity.TOP
        // Full screen width, with the height following the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        val tvMessage = notificationDialog!!.findViewById<TextView>(R.id.tvMessage)
        val tvTimeAndType = notificationDialog!!.findViewById<TextView>(com.truckfix.driver.R.id.tvTimeAndType)
        tvMessage.text = Utils.assign(notification.message, Restring.getString(activity, R.string.obvalin_notification))
        // For DELIVERY and PICK_UP the line reads "<time> - <type label> - 42 to <cust_name>" or
        // "... 42 from <cust_name>" for job_id 42. Any other type shows only the time, plus " -
        // 42" when job_id is positive; zero or negative ids add nothing.
        when (notification.job_type) {
            Constants.TaskType.DELIVERY -> tvTimeAndType.text = notification.getTime(activity) + " - " + Restring.getString(activity, notification.job_type!!.resourceId) + " - " + notification.job_id + " " + Restring.getString(activity, R.string.to_text) + " " + notification.cust_name
            Constants.TaskType.PICK_UP -> tvTimeAndType.text = notification.getTime(activity) + " - " + Restring.getString(activity, notification.job_type!!.resourceId) + " - " + notification.job_id + " " + Restring.getString(activity, R.string.from_text) + " " + notification.cust_name
            else -> {
                tvTimeAndType.text = notification.getTime(activity)
                if (notification.job_id > 0) {
                    tvTimeAndType.append(" - " + notification.job_id)
                }
            }
        }
        // This can only trigger in the else branch, because the other branches always add
        // separators; an empty time there falls back to the generic notification string.
        if (tvTimeAndType.text.toString().length == 0) {
            tvTimeAndType.text = Restring.getString(activity, R.string.obvalin_notification)
        }
        if (notification.flag == 16) {
            tvTimeAndType.text = Restring.getString(activity, R.string.app_name)
        }
        val llCloseNotification = notificationDialog!!.findViewById<LinearLayout>(R.id.llCloseNotification)
        llCloseNotification.setOnClickListener { dismissDialog() }
        window.attributes = wlp
        try {
            notificationDialog!!.show()
            // Auto-dismiss after five seconds, except for flag 16
            timer?.cancel()
            // Runs 5000 ms with 1000 ms ticks; the ticks are ignored and only onFinish acts.
            timer = object : CountDownTimer(5000, 1000) {
                override fun onTick(l: Long) {}
                override fun onFinish() {
                    dismissDialog()
                }
            }
            if (notification.flag == 16) {
                return
            }
            // The timer starts only after show() returns; if show throws, the catch skips the
            // countdown.
            timer!!.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Dismiss push notification like dialog
     */
    fun dismissDialog() {
        // Has no effect when no dialog was built or it is already hidden, so a second call after a
        // close tap changes nothing.
        if (notificationDialog != null) {
            if (notificationDialog!!.isShowing) {
                try {
                    // Cancelling first stops a pending countdown from calling back into this
                    // method later.
                    timer!!.cancel()
                    notificationDialog!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
