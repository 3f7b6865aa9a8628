/*
 * Shows a list of task statuses in a dialog and reports the chosen one to an
 * OnListItemClickListener as a position and a status value. An instance comes from with(context).
 * Each show() call builds a new Dialog, finds the row matching the pre-selected status and hands
 * the list to DialogListWithButtonAdapter, with this class as the adapter's click listener. In
 * button mode, a row tap only moves the highlight and Submit reports the choice; without buttons,
 * a row tap reports the choice at once and closes the dialog. This dialog can also be cancelled by
 * a back press or an outside touch, and then nothing is reported.
 */
package com.obvalin.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.adapter.DialogListWithButtonAdapter
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnListItemClickListener
import java.util.ArrayList

class DialogWithListAndButtons private constructor(private val mContext: Context) : OnListItemClickListener {

    private var mDialog: Dialog? = null
    private var rvListItems: RecyclerView? = null
    private var mDialogListAdapter: DialogListWithButtonAdapter? = null
    private var mListItemClickListener: OnListItemClickListener? = null

    /**
     * -1 means no row is selected, and Submit ignores clicks while it holds this value.
     */
    private var mSelectedPos = -1
    private var mSelectedText = ""
    private var mIsButtonsRequired: Boolean = false
    /**
     * The status value that goes with mSelectedPos and is passed back with it; show() sets it to
     * the pre-selected status.
     */
    private var selectedStatus = 0

    private var taskStatusArrayList: ArrayList<Constants.TaskStatus>? = null

    /**
     * All setup happens inside one try block, so an error anywhere in it is printed and the dialog
     * is not shown.
     */
    fun show(
        header: String?,
        taskStatusArrayList: ArrayList<Constants.TaskStatus>,
        isButtonsRequired: Boolean,
        listener: OnListItemClickListener?,
        preSelectedStatus: Int
    ) {
        try {
            mListItemClickListener = listener
            mIsButtonsRequired = isButtonsRequired
            this.taskStatusArrayList = taskStatusArrayList
            selectedStatus = preSelectedStatus
            mDialog = Dialog(mContext)
            // A transparent window background leaves only the layout's own drawing visible.
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.setContentView(R.layout.dialog_with_list_and_buttons)

            mDialog!!.window!!.attributes.dimAmount =
                DIM_AMOUNT
            mDialog!!.window!!
                .addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            mDialog!!.setCancelable(true)
            mDialog!!.setCanceledOnTouchOutside(true)

            val mTextViewHeader = mDialog!!.findViewById<TextView>(R.id.dialog_buttons_tv_header)
            val mLinearLayoutButtons =
                mDialog!!.findViewById<LinearLayout>(R.id.dialog_buttons_ll_buttons)

            val mButtonCancel = mDialog!!.findViewById<Button>(R.id.dialog_buttons_btn_cancel)
            val mButtonSubmit = mDialog!!.findViewById<Button>(R.id.dialog_buttons_btn_ok)
            mButtonSubmit.text = Restring.getString(mContext, R.string.submit)

            val mRvList: RecyclerView = mDialog!!.findViewById(R.id.dialog_buttons_rv_list)
            mRvList.itemAnimator = DefaultItemAnimator()
            mRvList.layoutManager = LinearLayoutManager(mContext)


            /*---------- ADJUSTING HEADER/TITLE -----------*/
            if (header.isNullOrEmpty())
                mTextViewHeader.visibility = View.GONE
            else
                mTextViewHeader.text = header
            /*---------- ADJUSTING BUTTONS-----------*/
            if (isButtonsRequired)
                mLinearLayoutButtons.visibility = View.VISIBLE
            else
                mLinearLayoutButtons.visibility = View.GONE

            /*---------- FINDING PRE-SELECTED POSITION -----------*/
            for (status in taskStatusArrayList) {
                // Takes the first status whose value equals preSelectedStatus. For values [1, 3,
                // 5] and preSelectedStatus 3, the position becomes 1. If none matches,
                // mSelectedPos keeps its current value.
                if (status.value == preSelectedStatus) {
                    mSelectedPos = taskStatusArrayList.indexOf(status)
                    break
                }
            }

            if (mSelectedPos != -1) {
                mSelectedText = taskStatusArrayList[mSelectedPos].getPassive(mContext)
            }

            mButtonCancel.setOnClickListener { v ->
                mDialog!!.dismiss()
            }

            /*---------- IF SUBMIT BUTTON IS PRESSED -----------*/
            mButtonSubmit.setOnClickListener { v ->
                if (mSelectedPos != -1) {
                    mDialog!!.dismiss()
                    mListItemClickListener!!.onListItemSelected(mSelectedPos, selectedStatus)
                }
            }

            // Passing this as the listener routes row taps to onListItemSelected below instead of
            // straight to the caller.
            mDialogListAdapter = DialogListWithButtonAdapter(
                mContext,
                this@DialogWithListAndButtons,
                taskStatusArrayList,
                mSelectedPos
            )
            mDialogListAdapter!!.setSelectedPosition(mSelectedPos)
            mDialogListAdapter!!.notifyDataSetChanged()
            mRvList.adapter = mDialogListAdapter
            mDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /*---------- fetching text on item click -----------*/
    override fun onListItemSelected(clickedPosition: Int, selectedStatus: Int) {
        if (mIsButtonsRequired) {
            mSelectedPos = clickedPosition
            for (status in taskStatusArrayList!!) {
                if (status.value == selectedStatus) {
                    mSelectedText = status.getPassive(mContext)
                    this.selectedStatus = selectedStatus
                    break
                }
            }

            mDialogListAdapter!!.setSelectedPosition(clickedPosition)
            mDialogListAdapter!!.notifyDataSetChanged()
        } else {
            mDialog!!.dismiss()
            mListItemClickListener!!.onListItemSelected(clickedPosition, selectedStatus)
        }
    }

    companion object {

        /**
         * Together with FLAG_DIM_BEHIND, this darkens the screen behind the dialog by 60 percent.
         */
        private val DIM_AMOUNT = 0.6f

        @JvmStatic
        fun with(context: Context): DialogWithListAndButtons {
            return DialogWithListAndButtons(context)
        }
    }
}
