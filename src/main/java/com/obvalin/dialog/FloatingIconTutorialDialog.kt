/*
 * Builds and shows a tutorial dialog about floating icons, with texts taken from Restring
 * resources. Builder collects the activity, listener, purpose and backpack, then build calls init.
 * init inflates the layout and wires two action views; each one dismisses the dialog and reports
 * purpose and backpack to the listener. show and dismiss return early while activity or the dialog
 * is null, and a successful dismiss drops the dialog, so a later show does nothing.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvalin.appdata.Restring
import com.obvalin.utility.Utils

class FloatingIconTutorialDialog {

    private var activity: Activity? = null
    private var alertDialog: Dialog? = null
    private var listener: Listener? = null
    private var title: String? = null
    private var message: String? = null
    private var actionButton: String? = null
    private lateinit var progressBar: ProgressBar
    private var purpose = 0
    private var backpack: Bundle? = null

    private fun init(): FloatingIconTutorialDialog {
        try {
            // Uses a translucent full-screen theme with no title bar. If activity is null, the
            // exception is caught below and alertDialog stays null, so show returns early.
            alertDialog = Dialog(activity!!, android.R.style.Theme_Translucent_NoTitleBar)
            alertDialog?.setContentView(com.obvalin.R.layout.dialog_floating_icons_tutorial)
            val window = alertDialog!!.window!!
            // A dim amount of 0.0 means the dim flag below leaves the content behind the window
            // undarkened.
            window.attributes.dimAmount = 0.0f
            window.attributes.windowAnimations = com.obvalin.R.style.CustomDialogStyle
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Closing with back or an outside touch calls neither listener method.
            alertDialog?.setCancelable(true)
            alertDialog?.setCanceledOnTouchOutside(true)
            val tvMessage = alertDialog!!.findViewById<TextView>(com.obvalin.R.id.tvMessage)
            // Builds the message as the first part, the app name and the second part, joined by
            // single spaces.
            tvMessage.text =
                Restring.getString(
                    activity,
                    com.obvalin.R.string.floating_icon_tutorial_message_1
                ) + " " + Restring.getString(
                    activity,
                    com.obvalin.R.string.app_name
                ) + " " + Restring.getString(
                    activity, com.obvalin.R.string.floating_icon_tutorial_message_2
                )
            val tvNote = alertDialog!!.findViewById<TextView>(com.obvalin.R.id.tvNote)
            tvNote.text = Restring.getString(activity, com.obvalin.R.string.floating_icon_tutorial_note)
            val tvPositiveAction =
                alertDialog!!.findViewById<TextView>(com.obvalin.R.id.tvPositiveAction)
            val llPositiveAction =
                alertDialog!!.findViewById<LinearLayout>(com.obvalin.R.id.llPositiveAction)
            // The whole LinearLayout row is the click target. It dismisses first and then reports
            // the stored purpose and backpack.
            llPositiveAction.setOnClickListener {
                alertDialog!!.dismiss()
                if (listener != null) listener?.performPostAlertAction(purpose, backpack)
            }
            val tvNegativeAction =
                alertDialog!!.findViewById<TextView>(com.obvalin.R.id.tvNegativeAction)
            tvPositiveAction.text =
                Restring.getString(activity, com.obvalin.R.string.ok_i_am_in_text)
            tvNegativeAction.text = Restring.getString(activity, com.obvalin.R.string.not_now_text)
            tvNegativeAction.setOnClickListener {
                alertDialog!!.dismiss()
                if (listener != null) listener?.performNegativeAction(purpose, backpack)
            }
            // Below API 23 only the positive action remains, with the text ok_got_it instead of
            // ok_i_am_in_text.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                tvNegativeAction.visibility = View.GONE
                tvMessage.visibility = View.GONE
                tvNote.visibility = View.GONE
                tvPositiveAction.text = Restring.getString(activity, com.obvalin.R.string.ok_got_it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns this even when setup threw, so build always yields an instance; show then guards
        // on the null dialog.
        return this
    }

    fun show() {
        if (activity == null || alertDialog == null) {
            return
        }
        try {
            alertDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun dismiss() {
        if (activity == null || alertDialog == null) {
            return
        }
        try {
            // Only a dialog that is showing is dismissed and cleared; one that is not showing is
            // kept.
            if (alertDialog!!.isShowing) {
                alertDialog!!.dismiss()
                alertDialog = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Callbacks for the two actions; both receive the purpose and backpack set on the builder.
     */
    interface Listener {
        fun performPostAlertAction(purpose: Int, backpack: Bundle?)
        fun performNegativeAction(purpose: Int, backpack: Bundle?)
    }

    class Builder {
        private val alertDialog: FloatingIconTutorialDialog

        /**
         * An activity that implements Listener becomes the default listener; a later listener()
         * call replaces it, even with null.
         */
        constructor(activity: Activity?) {
            alertDialog = FloatingIconTutorialDialog()
            alertDialog.activity = activity
            if (activity is Listener) {
                alertDialog.listener = activity as Listener
            }
        }

        constructor(fragment: Fragment) {
            alertDialog = FloatingIconTutorialDialog()
            alertDialog.activity = fragment.lifecycleActivity
            if (fragment is Listener) {
                alertDialog.listener = fragment as Listener
            }
        }

        fun purpose(purpose: Int): Builder {
            alertDialog.purpose = purpose
            return this
        }

        fun listener(listener: Listener?): Builder {
            alertDialog.listener = listener
            return this
        }

        fun backpack(backpack: Bundle?): Builder {
            alertDialog.backpack = backpack
            return this
        }

        /**
         * Resource overloads resolve text through Restring with the activity passed to the
         * constructor.
         */
        fun title(resourceId: Int): Builder {
            return title(getString(resourceId))
        }

        fun title(title: String?): Builder {
            alertDialog.title = title
            return this
        }

        fun message(resourceId: Int): Builder {
            return message(getString(resourceId))
        }

        fun message(message: String?): Builder {
            alertDialog.message = message
            return this
        }

        fun button(resourceId: Int): Builder {
            return button(getString(resourceId))
        }

        fun button(button: String?): Builder {
            alertDialog.actionButton = button
            return this
        }

        /**
         * Each build call runs init again, so building twice creates a second Dialog on the same
         * instance.
         */
        fun build(): FloatingIconTutorialDialog {
            alertDialog.message =
                Utils.assign(alertDialog.message, getString(com.obvalin.R.string.message))
            alertDialog.actionButton =
                Utils.assign(alertDialog.actionButton, getString(com.obvalin.R.string.ok_text))
            return alertDialog.init()
        }

        private fun getString(resourceId: Int): String {
            return Restring.getString(alertDialog.activity, resourceId)
        }
    }

    companion object {
        private val TAG = FloatingIconTutorialDialog::class.java.simpleName
    }
}
