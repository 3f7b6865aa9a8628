/*
 * Builder calls only store values in this dialog's fields, and build runs init once to create the
 * platform Dialog and render the message and groups into one spanned text. Setters called after
 * build therefore change nothing on screen. show displays the dialog unless the activity is
 * finishing. The dialog cannot be cancelled, so its only way out is the OK button, which dismisses
 * it and calls the listener with purpose 0 and no bundle.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.Restring

/**
 * Lists what is still missing before a form can be sent: a message, then each group (its name
 * after the item bullet, tappable) with its entries (after the sub-item bullet). The OK button
 * closes it and tells the listener.
 */
class TaskMandatoryFieldsDialog private constructor(private val activity: Activity) {

    private var dialog: Dialog? = null
    private var message: String? = null
    /**
     * Each entry holds a group's name, its missing entries and its tap action. Groups are kept and
     * rendered in the order add was called.
     */
    private val groups = ArrayList<Triple<String, Array<String>, (View) -> Unit>>()
    private var itemBullet = '•'
    private var subItemBullet = '-'
    private var listener: Listener? = null

    interface Listener {
        fun performPostAlertAction(purpose: Int, backpack: Bundle?)
    }

    fun show() {
        // Before build the dialog is still null, so show does nothing then.
        if (!activity.isFinishing) dialog?.show()
    }

    private fun init(): TaskMandatoryFieldsDialog {
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
        this.dialog = dialog
        dialog.setContentView(R.layout.dialog_alert)
        val window = dialog.window!!
        window.attributes.dimAmount = .6f
        window.attributes.windowAnimations = R.style.CustomDialogStyle
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Back press and outside taps are both refused, so the OK button's handler is the only
        // path that dismisses the dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // A null message starts the text empty, so the first group still begins with two line
        // breaks.
        val text = SpannableStringBuilder(message ?: "")
        for ((name, items, action) in groups) {
            text.append("\n\n").append(itemBullet).append(' ')
            // Worked example: message "Fill in" and group "Photos" give "Fill in\n\n• " of 11
            // characters, so start is 11 and the span covers 11 to 17. The span covers the name
            // only, not the bullet.
            val start = text.length
            text.append(name)
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = action(widget)
            }, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Entries are indented four spaces under their group and get no span, so only the
            // group name reacts to taps.
            for (item in items) text.append("\n    ").append(subItemBullet).append(' ').append(item)
        }
        val tvMessage = dialog.findViewById<TextView>(R.id.tvMessage)
        tvMessage.text = text
        // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpan.
        tvMessage.movementMethod = LinkMovementMethod.getInstance()
        val btnAction = dialog.findViewById<Button>(R.id.btnAction)
        btnAction.text = Restring.getString(activity, R.string.ok_text)
        btnAction.setOnClickListener {
            dialog.dismiss()
            listener?.performPostAlertAction(0, null)
        }
        return this
    }

    class Builder(activity: Activity) {
        private val mandatoryFieldsDialog = TaskMandatoryFieldsDialog(activity)

        fun message(message: String?): Builder {
            mandatoryFieldsDialog.message = message
            return this
        }

        /**
         * A group of missing entries; onClick runs when its name is tapped.
         */
        fun add(name: String, items: Array<String>, onClick: (View) -> Unit): Builder {
            mandatoryFieldsDialog.groups.add(Triple(name, items, onClick))
            return this
        }

        fun itemBullet(bullet: Char): Builder {
            mandatoryFieldsDialog.itemBullet = bullet
            return this
        }

        fun subItemBullet(bullet: Char): Builder {
            mandatoryFieldsDialog.subItemBullet = bullet
            return this
        }

        fun listener(listener: Listener?): Builder {
            mandatoryFieldsDialog.listener = listener
            return this
        }

        /**
         * Each call to build runs init again and creates a new Dialog over the same fields, so it
         * is meant to be called once.
         */
        fun build(): TaskMandatoryFieldsDialog = mandatoryFieldsDialog.init()
    }
}
