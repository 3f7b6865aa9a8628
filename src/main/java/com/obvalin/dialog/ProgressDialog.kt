/*
 * A single process-wide holder for one blocking progress overlay. show and silentShow share the
 * dialog, text view and activity fields. If a dialog is already showing, they reconfigure it in
 * place: the wheel becomes visible with a message, or is hidden with empty text. Otherwise they
 * build a new dialog from the same layout. dismiss hides it and clears the reference so the next
 * call builds afresh, and since the dialog is non-cancelable it stays until dismiss runs.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.plugin.ProgressWheel
import com.obvalin.utility.Log

object ProgressDialog {
    /**
     * Null before the first show and after a successful dismiss.
     */
    private var progressDialog: Dialog? = null
    /**
     * The activity passed in last; dismiss returns early while this is null.
     */
    private var activity: Activity? = null
    /**
     * Kept so the reuse paths can change the text without looking the view up again.
     */
    private var tvProgress: TextView? = null
    private val TAG = ProgressDialog::class.java.simpleName
    /**
     * This function is responsible for displaying a progress dialog on the UI.
     */
    fun show(activity: Activity) {
        // Uses the loading string as the message.
        show(activity, Restring.getString(activity, R.string.loading_text))
    }

    private fun show(context: Activity, msg: String?) {
        activity = context
        try {
            // Reuse path: a dialog already showing, possibly opened by silentShow with its wheel
            // hidden, gets the wheel made visible and the text replaced instead of a second dialog
            // being created.
            if (progressDialog != null && progressDialog!!.isShowing) {
                if (progressDialog!!.findViewById<View>(R.id.progress_wheel).visibility == View.GONE) {
                    (progressDialog!!.findViewById<View>(R.id.progress_wheel) as ProgressWheel).visibility = View.VISIBLE
                }
                tvProgress?.text = msg
                return
            }
            progressDialog = Dialog(activity!!, android.R.style.Theme_Translucent_NoTitleBar)
            progressDialog!!.setContentView(R.layout.dialog_progress)
            tvProgress = progressDialog!!.findViewById<View>(R.id.tvProgress) as TextView?
            tvProgress?.text = msg
            val progress = progressDialog!!.findViewById<View>(R.id.progress_wheel) as ProgressWheel
            progress.spin()
            val window = progressDialog!!.window
            val wlp = window?.attributes
            // dimAmount 0.6 together with FLAG_DIM_BEHIND darkens the activity behind the dialog
            // to 60%.
            wlp?.dimAmount = 0.6f
            window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The back key and outside touches cannot close it; only dismiss can.
            progressDialog!!.setCancelable(false)
            progressDialog!!.setCanceledOnTouchOutside(false)
            progressDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Exception: " + e.message)
        }
    }

    /**
     * This function displays the progress dialog without wheel, message or dimming.
     */
    fun silentShow(context: Activity) {
        activity = context
        try {
            if (progressDialog != null && progressDialog!!.isShowing) {
                // The reverse of show's reuse path: hides the wheel and clears the text on the
                // dialog already showing.
                if (progressDialog!!.findViewById<View>(R.id.progress_wheel).visibility == View.VISIBLE) {
                    (progressDialog!!.findViewById<View>(R.id.progress_wheel) as ProgressWheel).visibility = View.GONE
                }
                tvProgress!!.text = ""
                return
            }
            progressDialog = Dialog(activity!!, android.R.style.Theme_Translucent_NoTitleBar)
            progressDialog!!.setContentView(R.layout.dialog_progress)
            tvProgress = progressDialog!!.findViewById<View>(R.id.tvProgress) as TextView
            tvProgress!!.text = ""
            val progress = progressDialog!!.findViewById<View>(R.id.progress_wheel) as ProgressWheel
            // The wheel is started and then hidden, so a later show on this same dialog only has
            // to make it visible.
            progress.spin()
            (progressDialog!!.findViewById<View>(R.id.progress_wheel) as ProgressWheel).visibility = View.GONE
            val window = progressDialog!!.window
            val wlp = window!!.attributes
            // A dim amount of zero darkens nothing, yet the non-cancelable dialog still stays in
            // front of the activity.
            wlp.dimAmount = 0.0f
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            progressDialog!!.setCancelable(false)
            progressDialog!!.setCanceledOnTouchOutside(false)
            progressDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Exception: " + e.message)
        }
    }

    /**
     * This function dismiss the progress dialog on the UI.
     */
    @JvmStatic
    fun dismiss() {
        // Returns without effect when nothing was shown or the dialog was already dismissed.
        if (progressDialog == null) {
            return
        }
        if (activity == null) {
            return
        }
        if (progressDialog!!.isShowing) {
            try {
                progressDialog!!.dismiss()
                // The reference is cleared only after dismiss succeeds. A dialog that is no longer
                // showing keeps its reference, and the next show builds a new one because
                // isShowing is false.
                progressDialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
