/*
 * Shows a modal dialog with four single-character boxes and reports the entered code to a
 * listener. A Builder sets the activity, an optional Listener, a purpose code and a Bundle, then
 * init inflates the layout and gives each box a text watcher and a key listener. Typing a
 * character moves focus forward and clearing a box moves it back. Once all four boxes hold text,
 * the boxes are disabled, the code is put into the Bundle under MESSAGE and performPositiveAction
 * is called while a spinner shows. The caller then either calls clearOtp to ask again or hide to
 * close; the cancel paths dismiss the dialog and call performNegativeAction.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.plugin.MaterialEditText
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * The public constructor leaves dialog and the boxes null, so only an instance made through
 * Builder.build, which calls init, can be shown; on any other instance clearOtp throws on its
 * first line.
 */
class OtpDialog {
    private var message: String? = null
    private var errorMessage: String? = null
    private var hint: String? = null
    private var positiveButton: String? = null
    private var negativeButton: String? = null
    private var dialog: Dialog? = null
    private var etOTP1: MaterialEditText? = null
    private var etOTP2: MaterialEditText? = null
    private var etOTP3: MaterialEditText? = null
    private var etOTP4: MaterialEditText? = null
    private var activity: Activity? = null
    private var listener: Listener? = null
    /**
     * Passed back unchanged to both listener callbacks, so one listener can tell several dialogs
     * apart; it is 0 unless purpose is called.
     */
    private var purposeCode = 0
    /**
     * Handed to both callbacks; on completion it is created if null and gets the code under
     * MESSAGE, so a Bundle supplied by the caller is changed in place.
     */
    private var backpack: Bundle? = null
    private val TAG = OtpDialog::class.java.simpleName
    private var progressOtp: ProgressBar? = null
    private var btnError: TextView? = null
    private var btnCancel: Button? = null

    /**
     * Requires a non-null activity. Any exception is logged and swallowed and this is still
     * returned, so a failed init leaves later fields null and the !! calls elsewhere throw.
     */
    private fun init(): OtpDialog {
        try {
            dialog = Dialog(activity!! , R.style.DialogTheme)
            dialog!!.setContentView(R.layout.dialog_otp)
            etOTP1 = dialog!!.findViewById(R.id.etOTP1)
            etOTP2 = dialog!!.findViewById(R.id.etOTP2)
            etOTP3 = dialog!!.findViewById(R.id.etOTP3)
            etOTP4 = dialog!!.findViewById(R.id.etOTP4)
            btnError = dialog!!.findViewById(R.id.otp_dialog_tv_error)
            progressOtp = dialog!!.findViewById(R.id.otp_dialog_progress)
            // Must come after the four findViewById calls, because setFilters dereferences each
            // box.
            setFilters()
            val window = dialog!!.window!!
            window.attributes.dimAmount = 0.6f
              window.attributes.windowAnimations = R.style.CustomDialogStyle
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // With back press and outside touches disabled, the cancel listener set below only
            // runs if cancel is called on the dialog directly.
            dialog!!.setCancelable(false)
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            dialog!!.setOnCancelListener { onDialogCancel() }
            btnCancel = dialog!!.findViewById(R.id.btnCancel)
            // The spinner starts hidden and appears only after a complete code is sent.
            if (progressOtp != null) progressOtp!!.visibility = View.GONE
            if (btnCancel != null) {
                btnCancel!!.text = negativeButton
            }

            val tvTitle = dialog!!.findViewById<TextView>(R.id.tv_otp_title)
            val tvMesaage = dialog!!.findViewById<TextView>(R.id.tv_otp_label)
            tvTitle.text = Restring.getString(activity, R.string.customer_otp_title)
            tvMesaage.text = Restring.getString(activity, R.string.customer_otp_message)
            // The error label and the cancel button swap visibility with each other, and a click
            // on either runs onDialogCancel.
            btnError?.text = Restring.getString(activity, R.string.wrong_otp)
            btnCancel?.text = Restring.getString(activity, R.string.cancel_text)
            btnError?.setOnClickListener { onDialogCancel() }
            btnCancel?.setOnClickListener { onDialogCancel() }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "init: ${e.message}")
        }
        return this
    }

    val isShowing: Boolean
        get() = dialog != null && dialog!!.isShowing

    /**
     * Dismisses the dialog first, then reports the purpose code and Bundle to the listener, if one
     * is set; it throws if init never created the dialog.
     */
    fun onDialogCancel() {
        dialog!!.dismiss()
        if (listener != null) listener!!.performNegativeAction(purposeCode, backpack)
    }

    private fun isNotEmpty(editText: EditText): Boolean {
        return editText.text.toString().isNotEmpty()
    }

    /**
     * Boxes are disabled before anything else so no further edits can arrive while the code is
     * handled. validate returns true when a box is empty, so the code is sent only when it returns
     * false.
     */
    private fun onOtpCompleted() {
        etOTP1!!.isEnabled = false
        etOTP2!!.isEnabled = false
        etOTP3!!.isEnabled = false
        etOTP4!!.isEnabled = false
        if (!validate()) {
            // Boxes are joined in order, so boxes holding 4, 7, 1 and 9 give "4719".
            val message = etOTP1!!.text.toString() + etOTP2!!.text.toString() + etOTP3!!.text.toString() + etOTP4!!.text.toString()
            if (listener != null) {
                if (backpack == null) backpack = Bundle()
                backpack!!.putString(MESSAGE, message)
                listener!!.performPositiveAction(purposeCode, backpack)

                // Runs only when a listener exists; without one the boxes stay disabled until
                // clearOtp is called.
                progressOtp!!.visibility = View.VISIBLE
                btnCancel!!.visibility = View.GONE
            }
        }
    }

    /**
     * Returns true when input must be rejected. Boxes are checked from four down to one, so the
     * last assignment is the lowest-numbered empty box: with boxes 2 and 4 empty, editText ends as
     * etOTP2. A snackbar call is made for each empty box.
     */
    private fun validate(): Boolean {
        var editText: EditText? = null
        var cancel = false

        if (TextUtils.isEmpty(etOTP4!!.text.toString())) {
            Utils.snackBar(activity, Restring.getString(activity,R.string.verification_code_field_required), 0)
            editText = etOTP4
            cancel = true
        }

        if (TextUtils.isEmpty(etOTP3!!.text.toString())) {
            Utils.snackBar(activity, Restring.getString(activity,R.string.verification_code_field_required), 0)
            editText = etOTP3
            cancel = true
        }
        if (TextUtils.isEmpty(etOTP2!!.text.toString())) {
            Utils.snackBar(activity, Restring.getString(activity,R.string.verification_code_field_required), 0)
            editText = etOTP2
            cancel = true
        }
        if (TextUtils.isEmpty(etOTP1!!.text.toString())) {
            Utils.snackBar(activity, Restring.getString(activity,R.string.verification_code_field_required), 0)
            editText = etOTP1
            cancel = true
        }
        if (cancel) {
            // Focus the first empty field.
            editText!!.requestFocus()
        }
        return cancel
    }

    /**
     * Each box gets its own watcher and key listener, and each of these chooses its neighbours by
     * the box's view id.
     */
    private fun setFilters() {
        etOTP1!!.addTextChangedListener(GenericTextWatcher(etOTP1!!))
        etOTP2!!.addTextChangedListener(GenericTextWatcher(etOTP2!!))
        etOTP3!!.addTextChangedListener(GenericTextWatcher(etOTP3!!))
        etOTP4!!.addTextChangedListener(GenericTextWatcher(etOTP4!!))
        etOTP1!!.setOnKeyListener(GenericKeyListener(etOTP1!!))
        etOTP2!!.setOnKeyListener(GenericKeyListener(etOTP2!!))
        etOTP3!!.setOnKeyListener(GenericKeyListener(etOTP3!!))
        etOTP4!!.setOnKeyListener(GenericKeyListener(etOTP4!!))
    }

    /**
     * Does nothing if the activity was null at build time or init failed before creating the
     * dialog.
     */
    fun show() {
        if (activity != null) {
            if (dialog != null) {
                dialog!!.show()
            }
        }
    }

    /**
     * Clearing each box fires its watcher, which hides the error label and moves focus backward.
     * For that reason the error label is shown only after the four setText calls; shown earlier,
     * the watchers would hide it again at once. After 1500 ms the label gives way to the cancel
     * button.
     */
    fun clearOtp() {
        etOTP1!!.setText("")
        etOTP2!!.setText("")
        etOTP3!!.setText("")
        etOTP4!!.setText("")
        etOTP1!!.isEnabled = true
        etOTP2!!.isEnabled = true
        etOTP3!!.isEnabled = true
        etOTP4!!.isEnabled = true
        etOTP1!!.requestFocus()
        progressOtp!!.visibility = View.GONE
        btnError!!.visibility = View.VISIBLE
        btnError!!.postDelayed(
                {
                    btnError!!.visibility = View.GONE
                    btnCancel!!.visibility = View.VISIBLE
                }, 1500
        )
    }

    /**
     * Dismisses without calling the listener, unlike onDialogCancel.
     */
    fun hide() {
        if (activity != null) {
            if (dialog != null) {
                dialog!!.dismiss()
            }
        }
    }

    /**
     * performPositiveAction receives the Bundle holding the code under MESSAGE;
     * performNegativeAction receives the same purpose code and whatever Bundle is held at that
     * time.
     */
    interface Listener {
        fun performPositiveAction(purpose: Int, backpack: Bundle?)
        fun performNegativeAction(purpose: Int, backpack: Bundle?)
    }

    class Builder {
        private val otpDialog: OtpDialog

        /**
         * An activity that implements Listener becomes the listener automatically; a later
         * listener call replaces it, even with null.
         */
        constructor(activity: Activity) {
            otpDialog = OtpDialog()
            otpDialog.activity = activity
            if (activity is Listener) {
                otpDialog.listener = activity as Listener
            }
        }

        constructor(fragment: Fragment) {
            otpDialog = OtpDialog()
            // If this yields null, init fails on activity!! inside its try, the error is only
            // logged, and show then does nothing.
            otpDialog.activity = fragment.lifecycleActivity
            if (fragment is Listener) {
                otpDialog.listener = fragment as Listener
            }
        }

        fun purpose(purposeCode: Int): Builder {
            otpDialog.purposeCode = purposeCode
            return this
        }

        fun errorMessage(errorMessage: String?): Builder {
            otpDialog.errorMessage = errorMessage
            return this
        }

        fun listener(listener: Listener?): Builder {
            otpDialog.listener = listener
            return this
        }

        fun backpack(backpack: Bundle?): Builder {
            otpDialog.backpack = backpack
            return this
        }

        fun hint(hint: String?): Builder {
            otpDialog.hint = hint
            return this
        }

        fun message(message: String?): Builder {
            otpDialog.message = message
            return this
        }

        fun positiveButton(buttonText: String?): Builder {
            otpDialog.positiveButton = buttonText
            return this
        }

        fun negativeButton(cancel: String?): Builder {
            otpDialog.negativeButton = cancel
            return this
        }

        private fun getString(resourceId: Int): String {
            return Restring.getString(otpDialog.activity, resourceId)
        }

        /**
         * Each text field is passed through Utils.assign with a resource string before init runs.
         * init reads negativeButton, so this step must come before it; init is called last and its
         * result is returned.
         */
        fun build(): OtpDialog {
            otpDialog.hint = Utils.assign(otpDialog.hint, getString(R.string.add_text_here_text))
            otpDialog.message = Utils.assign(otpDialog.message, getString(R.string.empty))
            otpDialog.errorMessage = Utils.assign(otpDialog.errorMessage, getString(R.string.field_cannot_be_left_blank))
            otpDialog.positiveButton = Utils.assign(otpDialog.positiveButton, getString(R.string.ok_text))
            otpDialog.negativeButton = Utils.assign(otpDialog.negativeButton, getString(R.string.cancel_text))
            return otpDialog.init()
        }
    }

    /**
     * One watcher per box, holding that box so the when blocks can pick its previous and next
     * boxes.
     */
    private inner class GenericTextWatcher(private val editText: EditText) : TextWatcher {

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            // Any edit in any box hides the error label and restores the cancel button.
            if (btnError!!.visibility == View.VISIBLE) {
                btnError!!.visibility = View.GONE
                btnCancel!!.visibility = View.VISIBLE
            }
            when {
                // Clearing box 1 moves focus nowhere, because it has no previous box.
                charSequence.isEmpty() -> // field cleared: move back to the previous one
                {
                    when (editText.id) {
                        R.id.etOTP2 -> {
                            etOTP1!!.requestFocus()
                            etOTP1!!.setSelection(etOTP1!!.text!!.length)
                        }
                        R.id.etOTP3 -> {
                            etOTP2!!.requestFocus()
                            etOTP2!!.setSelection(etOTP2!!.text!!.length)
                        }
                        R.id.etOTP4 -> {
                            etOTP3!!.requestFocus()
                            etOTP3!!.setSelection(etOTP3!!.text!!.length)
                        }
                        else -> {
                        }
                    }
                }
                charSequence.length == 1 -> // field filled: move on to the next one
                {
                    when (editText.id) {
                        R.id.etOTP1 -> {
                            etOTP2!!.requestFocus()
                            etOTP2!!.setSelection(etOTP2!!.text!!.length)
                        }
                        R.id.etOTP2 -> {
                            etOTP3!!.requestFocus()
                            etOTP3!!.setSelection(etOTP3!!.text!!.length)
                        }
                        R.id.etOTP3 -> {
                            etOTP4!!.requestFocus()
                            etOTP4!!.setSelection(etOTP4!!.text!!.length)
                        }
                        else -> {
                        }
                    }
                }
                // A box that already held a character and gets another keeps only the character at
                // index 1: a box holding "3" that becomes "38" is set to "8". This setText runs
                // the watcher again with a length of 1, which also moves focus forward.
                charSequence.length > 1 -> {
                    when (editText.id) {
                        R.id.etOTP1 -> {
                            etOTP1!!.setText(charSequence[1].toString())
                            etOTP2!!.requestFocus()
                            etOTP2!!.setSelection(etOTP2!!.text!!.length)
                        }
                        R.id.etOTP2 -> {
                            etOTP2!!.setText(charSequence[1].toString())
                            etOTP3!!.requestFocus()
                            etOTP3!!.setSelection(etOTP3!!.text!!.length)
                        }
                        R.id.etOTP3 -> {
                            etOTP3!!.setText(charSequence[1].toString())
                            etOTP4!!.requestFocus()
                            etOTP4!!.setSelection(etOTP4!!.text!!.length)
                        }
                        R.id.etOTP4 -> {
                            etOTP4!!.requestFocus()
                            etOTP4!!.setText(charSequence[1].toString())
                        }
                        else -> {
                        }
                    }
                }
            }

            // check Fields For Empty Values
            if (isNotEmpty(etOTP1!!) && isNotEmpty(etOTP2!!) && isNotEmpty(etOTP3!!) && isNotEmpty(etOTP4!!)) {
                onOtpCompleted()
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(s: Editable) {}

    }

    /**
     * Returns false so the box still processes the key itself; this listener only moves focus and
     * the cursor around that.
     */
    private inner class GenericKeyListener(private val editText: EditText) : View.OnKeyListener {
        override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
            when (editText.id) {
                // For box 1, any key only moves the cursor to the end of its text.
                R.id.etOTP1 -> if (isNotEmpty(etOTP1!!)) {
                    etOTP1!!.setSelection(etOTP1!!.text!!.length)
                }
                R.id.etOTP2 -> if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // Trimming with it <= ' ' removes spaces and control characters, so a box
                    // holding only such characters counts as empty and delete moves focus back.
                    val text = etOTP2!!.text.toString().trim { it <= ' ' }
                    if (text.isEmpty()) {
                        etOTP1!!.requestFocus()
                        if (isNotEmpty(etOTP1!!)) {
                            etOTP1!!.setSelection(etOTP1!!.text!!.length)
                        }
                    }
                }
                R.id.etOTP3 -> if (keyCode == KeyEvent.KEYCODE_DEL) {
                    val text = etOTP3!!.text.toString().trim { it <= ' ' }
                    if (text.isEmpty()) {
                        etOTP2!!.requestFocus()
                        if (isNotEmpty(etOTP2!!)) {
                            etOTP2!!.setSelection(etOTP2!!.text!!.length)
                        }
                    }
                }
                R.id.etOTP4 -> if (keyCode == KeyEvent.KEYCODE_DEL) {
                    val text = etOTP4!!.text.toString().trim { it <= ' ' }
                    if (text.isEmpty()) {
                        etOTP3!!.requestFocus()
                        if (isNotEmpty(etOTP3!!)) {
                            etOTP3!!.setSelection(etOTP3!!.text!!.length)
                        }
                    }
                }
                else -> {
                }
            }
            return false
        }

    }

    companion object {
        /**
         * Bundle key under which onOtpCompleted stores the joined code before calling
         * performPositiveAction.
         */
        const val MESSAGE = "message"
    }
}
