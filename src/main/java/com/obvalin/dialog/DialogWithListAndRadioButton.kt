/*
 * Shows a dialog that asks for a cancel reason, with a single-choice list of reasons plus one
 * extra last entry that opens a free-text field. The dialog is its own adapter callback. A tap
 * arrives in onItemChecked, which enables submit, shows or hides the text field, keeps one item
 * checked and stores the position and text. onClick then passes those stored values to the
 * caller's listener. show must run before any callback or click, because it sets the lateinit
 * fields and the Dialog that those handlers use.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.adapter.DialogListWithRadioButtonAdapter
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnItemCheckedListener
import com.obvalin.model.CancelReason
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller
import com.obvalin.utility.UiManager
import com.obvalin.utility.Utils
import java.util.ArrayList

class DialogWithListAndRadioButton(private var mContext: Context) : OnItemCheckedListener,
    View.OnClickListener, TextWatcher {
    private var mDialog: Dialog? = null
    private lateinit var scrollView: NestedScrollView
    private lateinit var mDialogWithListAndRadioButtonAdapter: DialogListWithRadioButtonAdapter
    private val dimAmount = 0.6f
    private lateinit var onItemCheckedListener: OnItemCheckedListener
    /**
     * Holds -1 until a row is tapped; submit stays unclickable until then, so onClick normally
     * sees a real index.
     */
    private var mSelectedPos = -1
    private var mSelectedText = ""
    private lateinit var etOther: EditText
    private lateinit var listItems: ArrayList<CancelReason>

    fun show(
        header: String, listItems: ArrayList<CancelReason>,
        onItemCheckedListener: OnItemCheckedListener
    ) {
        try {
            this.onItemCheckedListener = onItemCheckedListener
            // Appends the free-text entry to the caller's own list, so that list grows by one on
            // every show call. With 3 reasons, this entry lands at index 3, which equals
            // listItems.size - 1, the test used in onItemChecked and onClick.
            val cancelReason = CancelReason()
            cancelReason.isChecked = false
            cancelReason.reason = Restring.getString(mContext, com.obvalin.R.string.other_new)
            listItems.add(cancelReason)
            this.listItems = listItems

            mDialog = Dialog(mContext)
            // The transparent window background lets the layout's own background shape show
            // through.
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.setContentView(com.obvalin.R.layout.dialog_with_list_and_radio_buttons)
            // ADJUST_RESIZE shrinks the window when the keyboard opens, so the text field stays
            // reachable.
            mDialog!!.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            mDialog!!.window!!.attributes.dimAmount = dimAmount
            mDialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // With both cancel paths off, only the two buttons can close the dialog.
            mDialog!!.setCancelable(false)
            mDialog!!.setCanceledOnTouchOutside(false)
            val tvHeader = mDialog!!
                .findViewById<TextView>(com.obvalin.R.id.dialog_radio_buttons_tv_header)
            val btnCancel = mDialog!!
                .findViewById<Button>(com.obvalin.R.id.dialog_radio_buttons_btn_cancel)
            val btnOk = mDialog!!
                .findViewById<Button>(com.obvalin.R.id.dialog_radio_buttons_btn_ok)
            btnOk.text = Restring.getString(mContext, com.obvalin.R.string.submit)
            btnCancel.text = Restring.getString(mContext, com.obvalin.R.string.discard)
            etOther = mDialog!!.findViewById<View>(com.obvalin.R.id.etOther) as EditText
            scrollView = mDialog!!.findViewById<View>(com.obvalin.R.id.scrollView) as NestedScrollView
            btnOk.setOnClickListener(this)
            btnCancel.setOnClickListener(this)

            // keep the submit button disabled until a reason is picked
            btnOk.isClickable = false
            btnOk.alpha = 0.6f

            //onTextChangedListener for editText
            etOther.addTextChangedListener(this)

            //onTouchListener for editText
            etOther.setOnTouchListener { view, event ->
                if (view.id == com.obvalin.R.id.etOther) {
                    if (event != null) {
                        view.parent.requestDisallowInterceptTouchEvent(true)
                        if (event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_UP) {
                            view.parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                }
                false
            }
            val recyclerView = mDialog!!
                .findViewById<RecyclerView>(com.obvalin.R.id.dialog_radio_buttons_rv_list)
            recyclerView.itemAnimator = DefaultItemAnimator()
            recyclerView.layoutManager = LinearLayoutManagerWithSmoothScroller(mContext)
            // An empty header removes the header view rather than leaving a blank line.
            if (header.isEmpty()) {
                tvHeader.visibility = View.GONE
            } else {
                tvHeader.text = header
            }
            mDialogWithListAndRadioButtonAdapter = DialogListWithRadioButtonAdapter(
                mContext, this, listItems
            )
            mDialogWithListAndRadioButtonAdapter.notifyDataSetChanged()
            recyclerView.adapter = mDialogWithListAndRadioButtonAdapter
            mDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onItemChecked(checkedItemPosition: Int, checkedItemText: String) {
        val okBtn = mDialog!!.findViewById<Button>(com.obvalin.R.id.dialog_radio_buttons_btn_ok)
        okBtn.alpha = 1f
        okBtn.isClickable = true

        // The last row shows the text field. Any other row hides it and the keyboard, which
        // requires mContext to be an Activity or the cast throws. The scroll is posted so it runs
        // after the layout has changed with the field gone.
        if (checkedItemPosition == listItems.size - 1) {
            etOther.visibility = View.VISIBLE
        } else {
            etOther.visibility = View.GONE
            Utils.hideSoftKeyboard(mContext as Activity, etOther)
            scrollView.post {
                scrollView.fullScroll(
                    View.FOCUS_DOWN
                )
            }
        }
        // The loop runs only when the tapped row is not already checked; it sets that row and
        // clears every other one, so at most one row is checked. Re-tapping the checked row skips
        // it.
        if (!listItems[checkedItemPosition].isChecked) {
            listItems[checkedItemPosition].isChecked = true
            for (i in listItems.indices) {
                if (i != checkedItemPosition) {
                    listItems[i].isChecked = false
                }
            }
        }
        mSelectedPos = checkedItemPosition
        mSelectedText = checkedItemText
        // Hands the updated flags to the adapter so the radio buttons redraw.
        mDialogWithListAndRadioButtonAdapter.updateAdapter(listItems)
    }

    override fun onCancel() {
        //no behaviour
    }

    /**
     * For a list row, submit reports the choice and then dismisses. For the free-text row, it
     * reports the typed text and then dismisses.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            com.obvalin.R.id.dialog_radio_buttons_btn_cancel -> {
                // Cancel dismisses first and then tells the listener; submit below notifies first
                // and then dismisses.
                mDialog!!.dismiss()
                onItemCheckedListener.onCancel()
            }
            com.obvalin.R.id.dialog_radio_buttons_btn_ok -> if (mSelectedPos == listItems.size - 1) {
                // When the text is empty, submit does nothing.
                if (Utils.isEmpty(etOther)) {
                    // ignore submit while the custom reason is empty
                } else {
                    mSelectedText = etOther.text.toString()
                    val s = mSelectedText
                    onItemCheckedListener.onItemChecked(mSelectedPos, s)
                    mDialog!!.dismiss()
                }
            } else {
                // For list rows, the text is the one the adapter passed to onItemChecked, not the
                // field's content.
                onItemCheckedListener.onItemChecked(mSelectedPos, mSelectedText)
                mDialog!!.dismiss()
            }
        }
    }

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        //no behaviour
    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        //no behaviour
    }

    override fun afterTextChanged(editable: Editable?) {
        if (!(editable == null || editable.isEmpty() || UiManager.isDarkModeEnabled())) {
        }
    }

    companion object {
        /**
         * Each call builds a new instance; show then creates a fresh Dialog for it.
         */
        fun with(context: Context): DialogWithListAndRadioButton {
            return DialogWithListAndRadioButton(context)
        }
    }
}
