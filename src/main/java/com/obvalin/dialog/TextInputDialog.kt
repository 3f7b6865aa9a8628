/*
 * Shows a modal text prompt with one input field and reports the result to a Listener. Callers set
 * options on a Builder. build fills the texts from resources through Utils.assign and then runs
 * init, which inflates the layout and wires both buttons, so show must come after build. The
 * entered text goes back inside the backpack Bundle under MESSAGE, together with the caller's
 * purpose code, so one listener can tell several prompts apart.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class TextInputDialog {
    private val TAG = this::class.java.simpleName
    private var dialog: Dialog? = null
    private var activity: Activity? = null
    private var listener: Listener? = null
    private var hint: String? = null
    private var message: String? = null
    private var positiveButton: String? = null
    private var negativeButton: String? = null
    private var errorMessage: String? = null
    /**
     * Passed unchanged to both listener methods; it stays 0 unless purpose is called on the
     * builder.
     */
    private var purposeCode: Int = 0
    /**
     * Caller's Bundle, handed back on either button; the OK path writes into this same instance
     * and creates one first if none was given.
     */
    private var backpack: Bundle? = null

    interface Listener {
        fun performNegativeAction(purpose: Int, backpack: Bundle?)
        fun performPositiveAction(purpose: Int, backpack: Bundle?)
    }

    @Suppress("DEPRECATION")
    private fun init(): TextInputDialog {
        try {
            // If activity is null this throws, the catch logs it and dialog stays null, so a later
            // show does nothing.
            this.dialog = Dialog(activity!!, R.style.DialogTheme)
            dialog!!.setContentView(R.layout.dialog_text_input)
            dialog!!.window!!.attributes.dimAmount = 0.6f
            dialog!!.window!!.attributes.windowAnimations = R.style.CustomDialogStyle
            dialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Back presses and outside touches are ignored, so the dialog closes only through its
            // two buttons.
            dialog!!.setCancelable(false)
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            val etMessage = dialog!!.findViewById(R.id.etMessage) as EditText
            val btnOk = dialog!!.findViewById(R.id.btnOk) as Button
            val btnCancel = dialog!!.findViewById(R.id.btnCancel) as Button

            etMessage.hint = hint
            etMessage.setText(message)
            btnOk.text = positiveButton
            btnCancel.text = negativeButton

            btnOk.setOnClickListener {
                // When Utils.isEmpty reports the field empty, the click is ignored and the dialog
                // stays open; a null errorMessage is passed as an empty string.
                if (Utils.isEmpty(etMessage, errorMessage ?: "")) return@setOnClickListener
                dialog!!.dismiss()
                listener?.apply {
                    // backpack here is the dialog's own field; it is created if missing so the
                    // text can be stored under MESSAGE and read back with that key.
                    backpack = backpack ?: Bundle()
                    backpack!!.putString(MESSAGE, Utils.get(etMessage))
                    performPositiveAction(purposeCode, backpack)
                }
            }

            btnCancel.setOnClickListener {
                dialog!!.dismiss()
                listener?.apply {
                    // Cancel passes the backpack untouched, which may be null, and adds no MESSAGE
                    // entry.
                    performNegativeAction(purposeCode, backpack)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "init: " + e.message)
        }
        return this
    }


    fun show() {
        if (null != activity && null != dialog) {
            dialog!!.show()
        }
    }

    class Builder {
        /**
         * Each Builder owns one dialog instance, so calling build twice runs init again and
         * replaces its Dialog.
         */
        private val textInputDialog: TextInputDialog = TextInputDialog()

        constructor(activity: Activity?) {
            textInputDialog.activity = activity
            // A host that implements Listener becomes the listener automatically; a later listener
            // call overrides it, even with null.
            if (activity is TextInputDialog.Listener) textInputDialog.listener = activity
        }

        constructor(fragment: Fragment) {
            textInputDialog.activity = fragment.lifecycleActivity
            if (fragment is TextInputDialog.Listener) textInputDialog.listener = fragment
        }

        fun purpose(purposeCode: Int): Builder {
            textInputDialog.purposeCode = purposeCode
            return this
        }

        fun errorMessage(errorMessage: String?): Builder {
            textInputDialog.errorMessage = errorMessage
            return this
        }

        fun listener(listener: TextInputDialog.Listener?): Builder {
            textInputDialog.listener = listener
            return this
        }

        fun backpack(backpack: Bundle?): Builder {
            textInputDialog.backpack = backpack
            return this
        }

        fun hint(hint: String?): Builder {
            textInputDialog.hint = hint
            return this
        }

        fun message(message: String?): Builder {
            textInputDialog.message = message
            return this
        }

        fun positiveButton(buttonText: String?): Builder {
            textInputDialog.positiveButton = buttonText
            return this
        }

        fun negativeButton(cancel: String?): Builder {
            textInputDialog.negativeButton = cancel
            return this
        }

        fun build(): TextInputDialog {
            // Each text set on the builder is passed to Utils.assign with a resource string read
            // through Restring for the activity, before init copies the results into the views.
            textInputDialog.hint = Utils.assign(textInputDialog.hint, getString(R.string.add_text_here_text))
            textInputDialog.message = Utils.assign(textInputDialog.message, getString(R.string.empty))
            textInputDialog.errorMessage =
                Utils.assign(textInputDialog.errorMessage, getString(R.string.field_cannot_be_left_blank))
            textInputDialog.positiveButton = Utils.assign(textInputDialog.positiveButton, getString(R.string.ok_text))
            textInputDialog.negativeButton = Utils.assign(textInputDialog.negativeButton, getString(R.string.cancel_text))
            return textInputDialog.init()
        }

        private fun getString(resourceId: Int): String {
            return Restring.getString(textInputDialog.activity, resourceId)
        }
    }

    companion object {
        /**
         * Bundle key under which the OK path stores the entered text.
         */
        const val MESSAGE = "message"
    }
}
