/*
 * Shows a modal progress dialog while data syncs and animates its progress bar as the caller
 * reports progress. The Builder fills one DataSyncingDialog instance, and build() calls init().
 * init() creates the Android Dialog, fills the title and message views from fixed string resources
 * and keeps a reference to the progress bar. Calls are expected in the order build(), show(), any
 * number of setProgress() calls, then dismiss(). dismiss() drops the Dialog, so the same instance
 * cannot be shown again afterwards.
 */
package com.obvalin.dialog

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class DataSyncingDialog {
    private var purpose = 0
    private var backpack: Bundle? = null
    private var listener: Listener? = null
    private var activity: Activity? = null
    private var alertDialog: Dialog? = null
    private var title: String? = null
    private var message: String? = null
    private var actionButton: String? = null
    private var progressBar: ProgressBar? = null

    interface Listener {
        fun performPostAlertAction(purpose: Int, backpack: Bundle?)
    }

    class Builder {
        private val alertDialog: DataSyncingDialog

        constructor(activity: Activity?) {
            this.alertDialog = DataSyncingDialog()
            this.alertDialog.activity = activity
            if (activity is Listener) {
                this.alertDialog.listener = activity as Listener?
            }
        }

        constructor(fragment: Fragment) {
            this.alertDialog = DataSyncingDialog()
            this.alertDialog.activity = fragment.lifecycleActivity
            if (fragment is Listener) {
                this.alertDialog.listener = fragment as Listener?
            }
        }

        fun purpose(purpose: Int): Builder {
            this.alertDialog.purpose = purpose
            return this
        }

        fun listener(listener: Listener?): Builder {
            this.alertDialog.listener = listener
            return this
        }

        fun backpack(backpack: Bundle?): Builder {
            this.alertDialog.backpack = backpack
            return this
        }

        /**
         * Resolves the resource through the private getString helper, then stores the result the
         * same way as the String overload.
         */
        fun title(@StringRes resourceId: Int): Builder {
            return this.title(this.getString(resourceId))
        }

        fun title(title: String?): Builder {
            this.alertDialog.title = title
            return this
        }

        fun message(@StringRes resourceId: Int): Builder {
            return this.message(this.getString(resourceId))
        }

        fun message(message: String?): Builder {
            this.alertDialog.message = message
            return this
        }

        fun button(@StringRes resourceId: Int): Builder {
            return this.button(this.getString(resourceId))
        }

        fun button(button: String?): Builder {
            this.alertDialog.actionButton = button
            return this
        }

        /**
         * Before init() runs, the message and button texts are each passed to Utils.assign
         * together with a default string resource.
         */
        fun build(): DataSyncingDialog {
            this.alertDialog.message =
                Utils.assign(this.alertDialog.message, this.getString(R.string.message))
            this.alertDialog.actionButton =
                Utils.assign(this.alertDialog.actionButton, this.getString(R.string.ok_text))
            return this.alertDialog.init()
        }

        //region helper methods====================================
        private fun getString(
            @StringRes resourceId: Int
        ): String {
            return Restring.getString(this.alertDialog.activity, resourceId)
        }
    }

    /**
     * Errors are printed and swallowed. If the Dialog could not be created, alertDialog stays
     * null, and show() and dismiss() then do nothing; setProgress() also does nothing if the
     * failure came before the progress bar was found.
     */
    private fun init(): DataSyncingDialog {
        try {
            val mHideHandler = Handler()
            alertDialog = Dialog(activity!!, android.R.style.Theme_Translucent_NoTitleBar)
            alertDialog!!.setContentView(R.layout.dialog_data_sync)
            val window = alertDialog!!.window
            // A dim amount of 0 leaves the screen behind fully visible even though FLAG_DIM_BEHIND
            // is set.
            window!!.attributes.dimAmount = 0.0f
            window.attributes.windowAnimations = R.style.CustomDialogStyle
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Neither back presses nor outside touches close this dialog; only dismiss() does.
            alertDialog!!.setCancelable(false)
            alertDialog!!.setCanceledOnTouchOutside(false)
            val title = alertDialog!!.findViewById<TextView>(com.truckfix.driver.R.id.tvTitle)
            val message = alertDialog!!.findViewById<TextView>(R.id.tvMessage)
            title.text =
                Restring.getString(activity, R.string.data_syncing_in_progress)
            message.text =
                Restring.getString(activity, R.string.it_may_take_few_minutes)
            // Kept in a field so setProgress() can animate the bar after init() has returned.
            progressBar = alertDialog!!.findViewById(R.id.progressBar)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    /**
     * Exceptions thrown while showing are printed rather than thrown to the caller.
     */
    fun show() {
        if (activity != null && alertDialog != null) {
            try {
                alertDialog!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Only acts while the dialog is showing, so calling it before show() leaves the Dialog in
     * place. After a successful dismiss, alertDialog is null, which makes repeat calls and later
     * show() calls no-ops.
     */
    fun dismiss() {
        if (activity != null && alertDialog != null && alertDialog!!.isShowing) {
            try {
                alertDialog!!.dismiss()
                alertDialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        private val TAG = DataSyncingDialog::class.java.simpleName
    }

    /**
     * ObjectAnimator.ofInt with a single value animates the bar's "progress" property from its
     * current value to the target over 300 ms, slowing near the end. For example, a bar at 40
     * given 70 moves up through the 50s and 60s to 70. Nothing happens if the bar was never found.
     */
    fun setProgress(progress: Int) {
        Log.i("Progress", "==$progress")

        if (progressBar != null) {
            val animation = ObjectAnimator.ofInt(progressBar, "progress", progress)
            animation.setDuration(300)
            animation.interpolator = DecelerateInterpolator()
            animation.start()
        }
    }
}
