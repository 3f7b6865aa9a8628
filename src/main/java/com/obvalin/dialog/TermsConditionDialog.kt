/*
 * Shows a modal terms-of-use dialog whose single action button only closes it once the user has
 * ticked a checkbox. The Builder fills one fresh instance with purpose, listener, backpack, title,
 * button text and terms URL. build() fills defaults and runs init(), which inflates the views and
 * wires the clicks, so show() is called after build(). The checkbox state lives in the image
 * view's tag, which both the checkbox row and the action button read. Tapping the message text
 * opens a web view screen for the terms URL.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obvalin.R
import com.obvalin.activities.DynamicSideMenuWebView
import com.obvalin.appdata.Restring
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class TermsConditionDialog {

    companion object {
        private val TAG = TermsConditionDialog::class.java.simpleName
    }

    private var activity: Activity? = null
    private var listener: Listener? = null
    private var alertDialog: Dialog? = null

    private var purpose: Int = 0
    private var title: String? = null
    private var message: String? = null
    private var actionButton: String? = null
    private var tvMessage: TextView? = null
    private var vCheckbox: AppCompatImageView? = null
    private var llCheckbox: LinearLayout? = null
    private var backpack: Bundle? = null
    private var termsUrl: String? = null


    // builds the dialog views; it cannot be cancelled by the user
    private fun init(): TermsConditionDialog {
        try {
            // Uses activity!!, so a null activity throws here. The catch below swallows it and
            // leaves alertDialog null, which makes show() a no-op.
            alertDialog = Dialog(activity!!, android.R.style.Theme_Translucent_NoTitleBar)
            alertDialog!!.setContentView(R.layout.dialog_terms_condition)
            alertDialog!!.window!!.attributes.dimAmount = 0.6f
            alertDialog!!.window!!.attributes.windowAnimations = R.style.CustomDialogStyle

            alertDialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The back key and outside touches are both blocked, so the action button or dismiss()
            // are the only ways to close the dialog.
            alertDialog!!.setCancelable(false)
            alertDialog!!.setCanceledOnTouchOutside(false)

            val tvTitle = alertDialog!!.findViewById<TextView>(com.truckfix.driver.R.id.tvTitle)
            tvMessage = alertDialog!!.findViewById<TextView>(R.id.tvMessage)
            val btnAction = alertDialog!!.findViewById<Button>(R.id.btnAction)
            vCheckbox = alertDialog!!.findViewById(R.id.vCheckbox)
            llCheckbox = alertDialog!!.findViewById(R.id.llCheckbox)

            // the drawable id kept in the tag tracks whether the box is checked
            vCheckbox?.setBackgroundResource(R.drawable.custom_field_uncheck_icon)
            vCheckbox?.tag = R.drawable.custom_field_uncheck_icon

            // The title view is changed only when a title was given; otherwise it keeps whatever
            // visibility the layout declares.
            if (title != null) {
                tvTitle.text = title
                tvTitle.setTextAppearance(activity, R.style.CustomTextAppearance_Bold)
                tvTitle.visibility = View.VISIBLE
            }

            btnAction.setTextColor(ContextCompat.getColor(activity!!, R.color.slide_color12))
            // Each tap on the checkbox row flips between the two drawables. It compares the stored
            // tag with the checked drawable id, so the tag and background must always be updated
            // together.
            llCheckbox?.setOnClickListener {
                if (vCheckbox?.tag == R.drawable.custom_field_check_icon) {
                    vCheckbox?.tag =  R.drawable.custom_field_uncheck_icon
                    vCheckbox?.setBackgroundResource(R.drawable.custom_field_uncheck_icon)
                } else {
                    vCheckbox?.tag =  R.drawable.custom_field_check_icon
                    vCheckbox?.setBackgroundResource(R.drawable.custom_field_check_icon)
                }
            }

            setMessage()
            btnAction.text = actionButton
            btnAction.setOnClickListener {
                // From the checked state, the dialog is dismissed first and then the listener gets
                // purpose and backpack, which lets a caller with several dialogs tell them apart.
                // Otherwise only the background turns to the error drawable. The tag stays
                // unchecked, so the next row tap still moves to checked.
                if (vCheckbox?.tag == R.drawable.custom_field_check_icon) {
                    alertDialog!!.dismiss()
                    listener?.performPostAlertAction(purpose, backpack)
                } else {
                    vCheckbox?.setBackgroundResource(R.drawable.custom_field_uncheck_error_icon)
                }
            }
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
        return this
    }

    private fun setMessage() {
        // Opens the web view screen with request code 539, passing termsUrl, which may be null,
        // and the localized terms title as the header.
        tvMessage!!.setOnClickListener{
            val bundle = Bundle()
            bundle.putString("url_webview", termsUrl)
            bundle.putString("header_webview", Restring.getString(activity,R.string.terms_and_conditions))
            Transition.transitForResult(activity!!, DynamicSideMenuWebView::class.java, 539, bundle)

        }

        val strTermsCondition: CharSequence = Restring.getString(activity,R.string.terms_and_conditions)
        val termCondition: Spannable = (SpannableString(strTermsCondition) as Spannable)
        // Colours the whole terms phrase from index 0 to its length. It is exclusive at both ends,
        // so text appended after it stays uncoloured.
        termCondition.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.slide_color12)),
            0,
            termCondition.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Builds the sentence as agree text, a space, the coloured terms phrase, a space, the
        // of-use text, and a final period.
        tvMessage!!.text = "${Restring.getString(activity,R.string.i_agree)}"
        tvMessage!!.append(" ")
        tvMessage!!.append(termCondition)
        tvMessage!!.append(" ")
        tvMessage!!.append("${Restring.getString(activity,R.string.of_use_text)}")
        tvMessage!!.append(".")
    }

    // to display the dialog
    fun show() {
        if (activity != null && alertDialog != null) {
            try {
                alertDialog!!.show()
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }

        }
    }

    // to programmatically dismiss the dialog
    fun dismiss() {
        // Acts only while the dialog is showing. It clears the reference afterwards, so later
        // show() calls do nothing and isShowing() returns false.
        if (activity != null && alertDialog != null && alertDialog!!.isShowing) {
            try {
                alertDialog!!.dismiss()
                alertDialog = null
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }

        }
    }

    fun isShowing(): Boolean {
        // Returns false when there is no activity, no dialog, or the check throws.
        return if (activity != null && alertDialog != null) {
            try {
                alertDialog!!.isShowing
            } catch (ignored: Exception) {
                ignored.printStackTrace()
                false
            }
        } else false
    }


    /**
     * Called once the user confirms with the box ticked. It receives the purpose and backpack set
     * on the Builder.
     */
    interface Listener {
        fun performPostAlertAction(purpose: Int, backpack: Bundle?)
    }

    class Builder {
        private val alertDialog = TermsConditionDialog()

        /**
         * An activity that implements Listener becomes the listener automatically. A later
         * listener() call replaces it, including with null.
         */
        constructor(activity: Activity?) {
            alertDialog.activity = activity
            if (activity is Listener) {
                alertDialog.listener = activity as Listener
            }
        }

        constructor(fragment: Fragment) {
            // Takes its activity from the fragment. The fragment itself becomes the listener when
            // it implements Listener.
            alertDialog.activity = fragment.lifecycleActivity
            if (fragment is Listener) {
                alertDialog.listener = fragment as Listener
            }
        }


        fun purpose(purpose: Int): Builder {
            alertDialog.purpose = purpose // assign purpose

            return this
        }

        fun listener(listener: Listener?): Builder {
            alertDialog.listener = listener // assign context listener

            return this
        }

        fun backpack(backpack: Bundle?): Builder {
            alertDialog.backpack = backpack // assign backpack

            return this
        }

        fun title(resourceId: Int): Builder {
            // Resource overloads resolve text through Restring with the builder's activity before
            // delegating to the String overload.
            return title(getString(resourceId)) // assign title
        }

        fun title(title: String?): Builder {
            alertDialog.title = title // assign title
            return this
        }

        fun message(resourceId: Int): Builder {
            return message(getString(resourceId)) // assign message
        }

        fun message(message: String?): Builder {
            alertDialog.message = message // assign message
            return this
        }

        fun termUrl(termsUrl: String?): Builder {
            alertDialog.termsUrl = termsUrl
            return this
        }

        fun button(resourceId: Int): Builder {
            return button(getString(resourceId)) // assign buttons names
        }

        fun button(button: String?): Builder {
            alertDialog.actionButton = button // assign buttons names
            return this
        }

        fun build(): TermsConditionDialog {
            // Utils.assign receives the current value and a resource default for the message and
            // the button label, so the order of setter calls doesn't matter.
            alertDialog.message = Utils.assign(alertDialog.message, getString(R.string.message))
            alertDialog.actionButton = Utils.assign(alertDialog.actionButton, getString(R.string.agree_text))
            // init() builds the views now, so every setter must come before build(). Changes made
            // through the builder afterwards never reach the views.
            return alertDialog.init()
        }

        private fun getString(resourceId: Int): String {
            return Restring.getString(alertDialog.activity, resourceId)
        }
    }
}
