/*
 * Shows a seven-day picker dialog in which the user marks days after a starting date and chooses
 * whether they repeat once within the next week or every week, then returns that choice through
 * Listener. Builder fills the fields and build() runs init(), which creates the Dialog, finds the
 * views and wires the click and radio listeners; show() then displays it. Each day cell keeps its
 * state in its view tag (unSelected or selected), and every tap or radio change rebuilds the
 * summary text from those tags and startingDate. Done packs the summary, the weekly flag and the
 * chosen dates into a Bundle for performPositiveAction, together with purposeCode.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements both listener interfaces itself: onCheckedChanged serves the radio group and onClick
 * serves the seven day cells, so all UI events come back to this instance.
 */
class RepeatAvailabilityDialog : RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * The seven day cells, vDay1 to vDay7 standing for one to seven days after startingDate;
     * setDaysLayout assigns them during init, so callbacks that read them need init to have got
     * that far.
     */
    private lateinit var vDay3: View
    private lateinit var vDay4: View
    private lateinit var vDay5: View
    private lateinit var vDay6: View
    private lateinit var vDay7: View
    private lateinit var vDay1: View
    private lateinit var vDay2: View
    private var positiveButton: String? = null
    private var negativeButton: String? = null
    private var message: String? = null
    private var title: String? = null
    private var tvRepeatDays: TextView? = null
    private var activity: Activity? = null
    private var backpack: Bundle? = null
    private var optionsDialog: Dialog? = null
    private var listener: RepeatAvailabilityDialog.Listener? = null
    /**
     * Base date for every day label and every returned date; it holds the moment this object was
     * created and is replaced only by a successful setCalendar.
     */
    private var startingDate: Date? = Date()
    private var radioGroup: RadioGroup? = null
    private var rb7Days: AppCompatRadioButton? = null
    private var rbForever: AppCompatRadioButton? = null
    /**
     * Passed back unchanged to performPositiveAction so one listener can tell its callers apart;
     * stays 0 when purpose() is not called.
     */
    private var purposeCode: Int = 0
    // Tag values stored on each day view to mark it as unselected / selected
    private var unSelected = 0
    private val selected = 1
    private var llRepeatDays: LinearLayout? = null

    /**
     * Receives the result of Done; the bundle holds repeat_availability_text, every_week_status
     * and repeat_json.
     */
    interface Listener {
        fun performPositiveAction(purpose: Int, backpack: Bundle)
    }

    /**
     * Each constructor takes the host as Listener when it implements the interface; a later
     * listener() call replaces it.
     */
    class Builder {
        private val optionsDialog: RepeatAvailabilityDialog = RepeatAvailabilityDialog()

        @Suppress("unused")
        constructor(activity: Activity) {
            this.optionsDialog.activity = activity
            if (activity is Listener) {
                this.optionsDialog.listener = activity
            }
        }

        @Suppress("unused")
        constructor(fragment: Fragment) {
            this.optionsDialog.activity = fragment.lifecycleActivity
            if (fragment is Listener) {
                this.optionsDialog.listener = fragment
            }
        }

        @Suppress("unused")
        fun purpose(purpose: Int): Builder {
            this.optionsDialog.purposeCode = purpose
            return this
        }

        /**
         * Resolves text through Restring with the host activity, so it relies on a constructor
         * having set activity first.
         */
        private fun getString(resId: Int): String {
            return Restring.getString(optionsDialog.activity, resId)
        }

        @Suppress("unused")
        fun listener(listener: Listener): Builder {
            this.optionsDialog.listener = listener
            return this
        }

        @Suppress("unused")
        fun backpack(bundle: Bundle): Builder {
            this.optionsDialog.backpack = bundle
            return this
        }

        @Suppress("unused")
        fun title(resId: Int): Builder {
            return this.title(getString(resId))
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun title(title: String): Builder {
            this.optionsDialog.title = title
            return this
        }

        @Suppress("unused")
        fun message(resId: Int): Builder {
            return this.message(getString(resId))
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun message(message: String): Builder {
            this.optionsDialog.message = message
            return this
        }

        @Suppress("unused")
        fun positiveButton(resId: Int): Builder {
            return this.positiveButton(getString(resId))
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun positiveButton(positiveButton: String): Builder {
            this.optionsDialog.positiveButton = positiveButton
            return this
        }

        @Suppress("unused")
        fun negativeButton(resId: Int): Builder {
            return this.negativeButton(getString(resId))
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun negativeButton(negativeButton: String): Builder {
            this.optionsDialog.negativeButton = negativeButton
            return this
        }

        @Suppress("unused")
        fun build(): RepeatAvailabilityDialog {
            this.optionsDialog.title = Utils.assign(optionsDialog.title, getString(R.string.empty))
            this.optionsDialog.message = Utils.assign(optionsDialog.message, getString(R.string.are_you_sure_text))
            this.optionsDialog.positiveButton = Utils.assign(this.optionsDialog.positiveButton, getString(R.string.yes_text))
            this.optionsDialog.negativeButton = Utils.assign(this.optionsDialog.negativeButton, getString(R.string.no_text))
            return this.optionsDialog.init()
        }

        /**
         * Call this before build(), because init() writes the day labels from startingDate while
         * getSelectedDays and setRepeatDayText read it later; a date set afterwards would not
         * match the labels. The trailing Z is matched as a literal, so the text is read in the
         * default time zone, and on a ParseException startingDate keeps its previous value.
         */
        fun setCalendar(startingDate: String): Builder {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                this.optionsDialog.startingDate = sdf.parse(startingDate)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return this
        }
    }

    companion object {
        private val TAG = RepeatAvailabilityDialog::class.java.simpleName
    }

    /**
     * Any exception during setup is logged and the instance is still returned; if the Dialog
     * itself could not be made, optionsDialog stays null and show() does nothing.
     */
    private fun init(): RepeatAvailabilityDialog {
        try {
            this.optionsDialog = Dialog(this.activity as Context, android.R.style.Theme_Translucent_NoTitleBar)
            this.optionsDialog!!.setContentView(R.layout.dialog_repeat_availablity)

            // Runs before the radio listener is attached, so the day views and their tags exist
            // before onCheckedChanged can read them.
            setDaysLayout()

            val window = this.optionsDialog!!.window!!
            window.attributes.dimAmount = 0.6f
            window.attributes.windowAnimations = R.style.CustomDialogStyle
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            this.optionsDialog!!.setCancelable(true)
            this.optionsDialog!!.setCanceledOnTouchOutside(true)


            val tvTitle = optionsDialog?.findViewById<TextView>(com.truckfix.driver.R.id.tvTitle) as TextView
            tvTitle.text = Restring.getString(activity,R.string.repeat_on_text)
            val btnDone = this.optionsDialog!!.findViewById<Button>(R.id.btnDone) as Button
            val llClose = this.optionsDialog!!.findViewById<LinearLayout>(R.id.llClose) as LinearLayout

            btnDone.text = Restring.getString(activity,R.string.done_text)
            (optionsDialog?.findViewById<TextView>(R.id.tvFrequency) as TextView).text = Restring.getString(activity,R.string.frequency)

            radioGroup = this.optionsDialog!!.findViewById(R.id.radioGroup)
            radioGroup?.setOnCheckedChangeListener(this)

            rb7Days = this.optionsDialog!!.findViewById(R.id.rb7Days)
            rbForever = this.optionsDialog!!.findViewById(R.id.rbForever)
            tvRepeatDays = this.optionsDialog!!.findViewById(R.id.tvDays)
            llRepeatDays = this.optionsDialog!!.findViewById(R.id.llRepeatDays)

            rb7Days?.text = Restring.getString(activity,R.string.within_next_7_days)
            rbForever?.text = Restring.getString(activity,R.string.forever)

            // Dismisses first, then reports; every_week_status is 1 only when Forever is checked,
            // so it is 0 for the seven-day option and also when no option is checked.
            btnDone.setOnClickListener {
                optionsDialog!!.dismiss()
                AppManager.getInstance().logFirebaseEvent("sched_repeat_on_done")

                val bundle = Bundle()
                bundle.putString("repeat_availability_text",tvRepeatDays?.text.toString())
                val selected = if(rbForever?.isChecked==true) 1 else 0
                bundle.putInt("every_week_status",selected)
                bundle.putStringArrayList("repeat_json",getSelectedDays(vDay1,vDay2,vDay3,vDay4,vDay5,vDay6,vDay7))
                listener?.performPositiveAction(this.purposeCode, bundle) }

            // The cross only dismisses and never calls the listener; back presses and outside taps
            // do the same because the dialog is cancelable.
            llClose.setOnClickListener {
                AppManager.getInstance().logFirebaseEvent("sched_repeat_on_cross")
                optionsDialog!!.dismiss()
            }

        }catch(e:Exception){
            e.printStackTrace()
            Log.e(TAG, "OPTIONS DIALOG: " + e.message)
        }
        return this
    }

    /**
     * Turns the selected cells into dates: the position of each view in views is its day offset,
     * matching the labels from setDaysText. For example, with vDay2 and vDay5 selected the list
     * holds startingDate plus 2 days and plus 5 days, each keeping startingDate's time of day and
     * formatted with English names.
     */
    private fun getSelectedDays(vararg views:View):java.util.ArrayList<String>{
        val selectedDays = java.util.ArrayList<String>()
        val cal = Calendar.getInstance()
        // startingDate keeps its default of the creation time when setCalendar was not called or
        // its parse failed, so the dates here follow that time in that case.
        cal.time = startingDate
        var index = 1
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        for(view: View in views){
            // The cast needs a tag on every cell, which setDaysText sets to unSelected.
            val isSelected = view.tag as Int == selected
            if(isSelected){
                // Reset on each hit so the offset counts from startingDate and is not added to the
                // previous selected day.
                cal.time = startingDate
                cal.add(Calendar.DATE,index)
                selectedDays.add(sdf.format(cal.time))
            }
            index++
        }
        return selectedDays
    }

    /**
     * Refreshes the summary for the new choice, then shows the dates under the day cells only
     * while the seven-day option is checked and hides them otherwise.
     */
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        setRepeatDayText(vDay1,vDay2,vDay3,vDay4,vDay5,vDay6,vDay7)
        val visibility = checkedId==R.id.rb7Days
        setDateVisibility(visibility,vDay1,vDay2,vDay3,vDay4,vDay5,vDay6,vDay7)
        val event = if(checkedId==R.id.rb7Days) "sched_repeat_on_once" else "sched_repeat_on_forever"
        AppManager.getInstance().logFirebaseEvent(event)
    }

    /**
     * Must run after setContentView because it looks the cells up in the dialog's layout; it hands
     * the cells and this listener to Utils.setOnClickListener, and onClick expects to receive
     * those cells.
     */
    private fun setDaysLayout() {
        vDay1 = optionsDialog!!.findViewById(R.id.vDay1)
        vDay2 = optionsDialog!!.findViewById(R.id.vDay2)
        vDay3 = optionsDialog!!.findViewById(R.id.vDay3)
        vDay4 = optionsDialog!!.findViewById(R.id.vDay4)
        vDay5 = optionsDialog!!.findViewById(R.id.vDay5)
        vDay7 = optionsDialog!!.findViewById(R.id.vDay7)
        vDay6 = optionsDialog!!.findViewById(R.id.vDay6)

        Utils.setOnClickListener(this,vDay1,vDay2,vDay3,vDay4,vDay5,vDay6,vDay7)
        setDaysText(vDay1,vDay2,vDay3,vDay4,vDay5,vDay6,vDay7)
    }

    /**
     * The calendar is advanced before each label and never reset, so the k-th view shows
     * startingDate plus k days; if startingDate is a Monday, vDay1 reads TUE and vDay7 reads MON.
     * Every tag starts as unSelected here.
     */
    private fun setDaysText(vararg views:View){
        val cal = Calendar.getInstance()
        cal.time = startingDate
        val dayFormat = SimpleDateFormat("EEE")
        val dateFormat = SimpleDateFormat("MMM dd")


        for(view: View in views){
            val tvDay = view.findViewById<TextView>(R.id.tvDay)
            val tvDate = view.findViewById<TextView>(com.truckfix.driver.R.id.tvDate)
            cal.add(Calendar.DATE,1)
            tvDay.text = dayFormat.format(cal.time).uppercase(Locale.getDefault())
            tvDate.text = dateFormat.format(cal.time)
            view.tag = unSelected
        }
    }

    /**
     * Shows only when an activity is attached and init produced a Dialog; exceptions from showing
     * are printed rather than thrown.
     */
    fun show() {
        try {
            if (this.activity != null) {
                this.optionsDialog?.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the current tag before flipping it: an unselected cell gets the accent text color and
     * the selected oval, a selected one goes back to the stroke color and the plain oval. The tag
     * flips only after the styling, so these checks must stay above the assignment.
     */
    override fun onClick(view: View) {
        val tvDay = view.findViewById<TextView>(R.id.tvDay)
        val tvDate = view.findViewById<TextView>(com.truckfix.driver.R.id.tvDate)
        val relativeLayout = view.findViewById<RelativeLayout>(R.id.rlDay)

        val color =if (view.tag!=selected) R.color.accent else R.color.repeat_day_stroke_color
        tvDay.setTextColor(ContextCompat.getColor(activity!!,color))

        val color2 =if (view.tag!=selected) R.color.accent else R.color.repeat_day_stroke_color
        tvDate.setTextColor(ContextCompat.getColor(activity!!,color2))

        val background = if(view.tag==selected) R.drawable.repeat_day_oval else R.drawable.repeat_day_oval_selected
        relativeLayout.setBackgroundResource(background)

        view.tag = if(view.tag==selected) unSelected else selected
        setRepeatDayText(vDay1,vDay2,vDay3,vDay4,vDay5,vDay6,vDay7)
        AppManager.getInstance().logFirebaseEvent("sched_repeat_on_day_click")
    }

    /**
     * Builds the summary from the tags: the prefix, each selected day's abbreviated name followed
     * by a comma and a space, then either the till text with the date seven days after
     * startingDate or the every-week text. With vDay1 and vDay3 selected from a Monday and the
     * seven-day option, that is the prefix, Tuesday and Thursday, then till and the date one week
     * on. No selected day hides the summary row and disables both radio buttons.
     */
    private fun setRepeatDayText(vararg views: View){
        val stringBuilder = StringBuilder()
        stringBuilder.append("${Restring.getString(activity,R.string.repeat_this_day_on)} ")
        var index = 1
        val cal = Calendar.getInstance()
        val dayFormat = SimpleDateFormat("EEE")
        val dateFormat = SimpleDateFormat("MMM dd")

        var isAnyDaySelect =false

        for(view: View in views){
            if(view.tag == selected){
                cal.time = startingDate
                cal.add(Calendar.DATE,index)
                stringBuilder.append("${dayFormat.format(cal.time)}, ")
                isAnyDaySelect=true
            }
            index++
        }

        cal.time = startingDate
        // When neither radio button is checked nothing follows the day names; radioGroup must
        // already be set, so this needs init to have finished.
        when (radioGroup!!.checkedRadioButtonId) {
            R.id.rb7Days -> {
                cal.add(Calendar.DATE,7)
                stringBuilder.append("${Restring.getString(activity,R.string.till)} ${dateFormat.format(cal.time)}")
            }
            R.id.rbForever -> {
                stringBuilder.append(Restring.getString(activity,R.string.every_week))
            }
        }

        llRepeatDays!!.visibility = if(isAnyDaySelect) View.VISIBLE else View.GONE
        enableRadioButtons(isAnyDaySelect)

        tvRepeatDays!!.text = stringBuilder.toString()
    }

    /**
     * Changes only the enabled state; an option that is already checked stays checked while the
     * buttons are disabled.
     */
    private fun enableRadioButtons(isAnyDaySelect: Boolean) {
        rb7Days!!.isEnabled = isAnyDaySelect
        rbForever!!.isEnabled = isAnyDaySelect
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden dates take no space in the cell.
     */
    private fun setDateVisibility(visible: Boolean, vararg views: View){
        views.forEach {
            val tvDate = it.findViewById<TextView>(com.truckfix.driver.R.id.tvDate)
            tvDate.visibility = if(visible) View.VISIBLE else View.GONE
        }
    }
}
