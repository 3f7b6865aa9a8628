/*
 * Shows a modal yes/no confirmation dialog and reports which button was pressed. A Builder fills
 * the fields of a single ConfirmationDialog instance. build() passes each text to Utils.assign
 * together with a default string resource, then calls init(), which creates the Android Dialog and
 * wires both buttons. show() displays the dialog only after init() has produced it. Each button
 * click first dismisses the dialog, then hands the stored purposeCode and backpack to the
 * Listener, so one Listener can tell several confirmations apart.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class ConfirmationDialog {
    /**
     * This caller-chosen code is handed back unchanged in both callbacks and stays 0 unless
     * purpose() is called.
     */
    private var purposeCode = 0
    private var backpack: Bundle? = null
    private var listener: Listener? = null
    private var activity: Activity? = null
    private var title: String? = null
    private var message: String? = null
    private var positiveButton: String? = null
    private var negativeButton: String? = null
    /**
     * Stays null until init() manages to create it, and show() checks for that.
     */
    private var optionsDialog: Dialog? = null

    /**
     * Only one of the two methods runs per click, and it runs after the dialog has been dismissed.
     */
    interface Listener {
        fun performPositiveAction(purpose: Int, backpack: Bundle?)
        fun performNegativeAction(purpose: Int, backpack: Bundle?)
    }

    class Builder {
        private val optionsDialog: ConfirmationDialog

        /**
         * If the activity implements Listener it becomes the listener automatically; a later
         * listener() call replaces it, even with null.
         */
        constructor(activity: Activity?) {
            optionsDialog = ConfirmationDialog()
            optionsDialog.activity = activity
            if (activity is Listener) {
                optionsDialog.listener = activity as Listener?
            }
        }

        /**
         * The host activity comes from fragment.lifecycleActivity. The fragment itself, not its
         * activity, becomes the listener when it implements Listener.
         */
        constructor(fragment: Fragment) {
            optionsDialog = ConfirmationDialog()
            optionsDialog.activity = fragment.lifecycleActivity
            if (fragment is Listener) {
                optionsDialog.listener = fragment
            }
        }

        fun purpose(purposeCode: Int): Builder {
            optionsDialog.purposeCode = purposeCode
            return this
        }

        fun listener(listener: Listener?): Builder {
            optionsDialog.listener = listener
            return this
        }

        fun backpack(backpack: Bundle?): Builder {
            optionsDialog.backpack = backpack
            return this
        }

        fun title(title: String?): Builder {
            optionsDialog.title = title
            return this
        }

        fun message(message: String?): Builder {
            optionsDialog.message = message
            return this
        }

        fun positiveButton(buttonText: String?): Builder {
            optionsDialog.positiveButton = buttonText
            return this
        }

        fun negativeButton(cancel: String?): Builder {
            optionsDialog.negativeButton = cancel
            return this
        }

        /**
         * All four texts are worked out here before init() builds the views from them. Calling
         * build() again on the same Builder returns the same instance and runs init() again, which
         * creates a new Dialog.
         */
        fun build(): ConfirmationDialog {
            optionsDialog.title = Utils.assign(
                optionsDialog.title,
                Restring.getString(
                    optionsDialog.activity,
                    R.string.confirmation_required_text
                )
            )
            optionsDialog.message = Utils.assign(
                optionsDialog.message,
                Restring.getString(optionsDialog.activity, R.string.are_you_sure_text)
            )
            optionsDialog.positiveButton = Utils.assign(
                optionsDialog.positiveButton,
                Restring.getString(
                    optionsDialog.activity,
                    R.string.yes_text
                )
            )
            optionsDialog.negativeButton = Utils.assign(
                optionsDialog.negativeButton,
                Restring.getString(
                    optionsDialog.activity,
                    R.string.no_text
                )
            )

            return optionsDialog.init()
        }

        private fun getString(
            @StringRes resourceId: Int
        ): String {
            return Restring.getString(
                optionsDialog.activity,
                resourceId
            )
        }
    }

    /**
     * Any exception is caught and logged, including a null activity failing at activity!!, so this
     * still returns the instance. If the failure happens before the Dialog is created,
     * optionsDialog stays null and show() does nothing.
     */
    private fun init(): ConfirmationDialog {
        try {
            optionsDialog = Dialog(
                activity!!,
                android.R.style.Theme_Translucent_NoTitleBar
            )
            optionsDialog!!.setContentView(R.layout.dialog_confirmation)
            val window = optionsDialog!!.window
            window!!.attributes.dimAmount = 0.6f
            window.attributes.windowAnimations = R.style.CustomDialogStyle
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Back presses and outside touches cannot close the dialog, so the only ways out are
            // the two buttons, and each of them calls the listener.
            optionsDialog!!.setCancelable(false)
            optionsDialog!!.setCanceledOnTouchOutside(false)
            // Title view id comes from the com.truckfix.driver R class, while the other views use
            // com.obvalin.R.
            val title = optionsDialog!!.findViewById<TextView>(com.truckfix.driver.R.id.tvTitle)
            val message = optionsDialog!!.findViewById<TextView>(R.id.tvMessage)
            val btnConfirm = optionsDialog!!.findViewById<Button>(R.id.btnConfirm)
            val btnCancel = optionsDialog!!.findViewById<Button>(R.id.btnCancel)
            title.text = this@ConfirmationDialog.title
            // The message goes through Utils.fromHtml, so any markup in it is rendered rather than
            // shown as raw text.
            message.text = Utils.fromHtml(this@ConfirmationDialog.message)
            btnConfirm.text = positiveButton
            btnCancel.text = negativeButton
            btnConfirm.setOnClickListener {
                // Dismissing before the callback means the listener always sees the dialog already
                // closed; with no listener set, the dialog just closes.
                optionsDialog!!.dismiss()
                listener?.performPositiveAction(purposeCode, backpack)
            }
            btnCancel.setOnClickListener {
                optionsDialog!!.dismiss()
                listener?.performNegativeAction(purposeCode, backpack)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(
                TAG,
                "init: " + e.message
            )
        }
        return this
    }

    fun show() {
        if (activity != null && optionsDialog != null) {
            optionsDialog!!.show()
        }
    }

    companion object {
        private val TAG = ConfirmationDialog::class.java.simpleName
    }
}
