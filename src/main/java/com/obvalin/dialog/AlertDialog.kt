package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.utility.Utils
import android.content.Context

/**
 * Alert dialog class.
 */

class AlertDialog {
    private var alertDialog: Dialog? = null
    private var activity: Activity? = null
    private var title: String? = null
    private var message: String? = null
    private var actionButton: String? = null
    private var purpose: Int = 0
    private var backpack: Bundle? = null
    private var listener: Listener? = null
    private var isTitleCentered: Boolean = false

    /**
     * Initializes all fields of the alert dialog.
     */
    private fun init(): AlertDialog {
        try {
            alertDialog = Dialog(activity!!, android.R.style.Theme_Translucent_NoTitleBar)
            alertDialog!!.setContentView(R.layout.dialog_alert)
            val window = alertDialog!!.window
            window!!.attributes.dimAmount = .6f
            window.attributes.windowAnimations = R.style.CustomDialogStyle
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Not cancelable by back press or outside touch, so the action button is the only way
            // to close it.
            alertDialog!!.setCancelable(false)
            alertDialog!!.setCanceledOnTouchOutside(false)
            val tvTitle = alertDialog!!.findViewById<View>(com.truckfix.driver.R.id.tvTitle) as TextView
            val tvMessage = alertDialog!!.findViewById<View>(R.id.tvMessage) as TextView
            val btnAction = alertDialog!!.findViewById<View>(R.id.btnAction) as Button
            if (title != null) {
                tvTitle.text = title
                // setTextAppearance resets text color, so the color is set again after it.
                tvTitle.setTextAppearance(activity, R.style.CustomTextAppearance_Bold)
                tvTitle.setTextColor(activity?.resources?.getColor(R.color.text_color)!!)
                tvTitle.visibility = View.VISIBLE
                if (isTitleCentered)
                    tvTitle.gravity = Gravity.CENTER
            }
            tvMessage.text = Utils.fromHtml(message)
            btnAction.text = actionButton
            btnAction.setOnClickListener {
                // Dismisses before calling the listener so the callback can open another dialog
                // without this one on top.
                alertDialog!!.dismiss()
                // The purpose and backpack given to the Builder are passed back so one listener
                // can tell dialogs apart.
                if (listener != null) listener!!.performPostAlertAction(purpose, backpack)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return this
    }

    /**
     * Method to show alert dialog.
     */
    fun show() {
        // Showing on a finishing activity can throw a window token error, so it is skipped.
        if (activity != null && !activity!!.isFinishing && alertDialog != null) {
            try {
                alertDialog!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Method to dismiss alert dialog.
     */
    fun dismiss() {
        if (activity != null && !activity!!.isFinishing && alertDialog != null) {
            if (alertDialog!!.isShowing) {
                try {
                    alertDialog!!.dismiss()
                    // Cleared after dismissing, so this instance cannot be shown again.
                    alertDialog = null
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Method called to check if AlertDialog is showing.
     *
     * @return `true` if the AlertDialog is showing.
     */
    val isShowing: Boolean
        get() {
            // Reports false when the dialog was never built or has been dismissed.
            var isShowing = false
            if (activity != null && alertDialog != null) {
                try {
                    isShowing = alertDialog!!.isShowing
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return isShowing
        }

    /**
     * Interface to handle alert dialog click operations.
     */
    fun interface Listener {

        /**
         * Called when alert dialog ok button is clicked.
         *
         * @param purpose Purpose identity code.
         * @param backpack Bundle passed to dialog while creation.
         */
        fun performPostAlertAction(purpose: Int, backpack: Bundle?)
    }

    /**
     * Builder class for [AlertDialog].
     */
    class Builder {

        private val alertDialog: AlertDialog

        /**
         * Constructor with activity context.
         *
         * @param activity Activity context.
         */
        constructor(activity: Activity?) {
            alertDialog = AlertDialog()
            alertDialog.activity = activity
            if (activity is Listener) alertDialog.listener = activity as Listener
        }

        /**
         * Constructor with fragment context.
         *
         * @param fragment Fragment context.
         */
        constructor(fragment: Fragment) {
            alertDialog = AlertDialog()
            alertDialog.activity = fragment.lifecycleActivity as Activity?
            if (fragment is Listener) alertDialog.listener = fragment as Listener
        }

        /**
         * Method to set purpose for this alert dialog.
         *
         * @param purpose Purpose code.
         */
        fun purpose(purpose: Int): Builder {
            alertDialog.purpose = purpose
            return this
        }

        /**
         * Sets listener for ok button click.
         *
         * @param listener Listener for interaction.
         */
        fun listener(listener: Listener?): Builder {
            alertDialog.listener = listener
            return this
        }

        /**
         * Sets backpack.
         *
         * @param backpack Bundle arguments for use further.
         */
        fun backpack(backpack: Bundle?): Builder {
            alertDialog.backpack = backpack
            return this
        }

        /**
         * Sets title text.
         *
         * @param resourceId Text to be set on title.
         */
        fun title(@StringRes resourceId: Int): Builder {
            return title(getString(resourceId))
        }

        /**
         * Sets title text.
         *
         * @param title Text to be set on title.
         */
        fun title(title: String?): Builder {
            alertDialog.title = title
            return this
        }

        /**
         * Sets message to alert dialog.
         *
         * @param resourceId Text to be set on message.
         */
        fun message(@StringRes resourceId: Int): Builder {
            return message(getString(resourceId))
        }

        /**
         * Sets message to alert dialog.
         *
         * @param message Text to be set on message.
         */
        fun message(message: String?): Builder {
            alertDialog.message = message
            return this
        }

        /**
         * Sets alert dialog ok button text.
         *
         * @param resourceId Text to be set on alert dialog ok button.
         */
        fun button(@StringRes resourceId: Int): Builder {
            return button(getString(resourceId))
        }

        /**
         * Sets alert dialog ok button text.
         *
         * @param button Text to be set on alert dialog ok button.
         */
        fun button(button: String?): Builder {
            alertDialog.actionButton = button
            return this
        }

        /**
         * Sets whether the title is centered.
         *
         * @param isTitleCentered `true` to center the title.
         */
        fun centerTitle(isTitleCentered: Boolean?): Builder {
            // Throws if null is passed, despite the nullable parameter type.
            alertDialog.isTitleCentered = isTitleCentered!!
            return this
        }

        /**
         * Creates and return object of [AlertDialog].
         *
         * @return object of [AlertDialog]
         */
        fun build(): AlertDialog {
            // Message and button text fall back to localized defaults; title has none, so with no
            // title the title view keeps its layout visibility.
            alertDialog.message = Utils.assign(alertDialog.message, getString(R.string.message))
            alertDialog.actionButton = Utils.assign(alertDialog.actionButton, getString(R.string.ok_text))
            return alertDialog.init()
        }

        /**
         * Get string from resource.
         *
         * @param resourceId resource id.
         * @return String
         */
        private fun getString(@StringRes resourceId: Int): String {
            // Needs the Builder's activity; string resource setters must not be used with a null
            // activity unless Restring accepts a null context.
            return Restring.getString(alertDialog.activity as Context?, resourceId)
        }
    }

    companion object {

        /**
         * Tag for display logs.
         */
        private val TAG = AlertDialog::class.java.simpleName
    }
}
