package com.obvalin.customview

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TimePicker

import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.fragment.picker.DatePickerFragment
import com.obvalin.fragment.picker.TimePickerFragment
import com.obvalin.model.CustomField
import com.obvalin.plugin.MaterialEditText
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

import java.util.Calendar
import java.util.Locale

/**
 * Renders one signup CustomField as a single text row. It also acts as its own text watcher,
 * date/time picker listener, click listener and focus listener.
 */
class SignupTemplateTextView(activity: Activity) : TextWatcher, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener, View.OnFocusChangeListener, CustomField.Listener {
    private val TAG = javaClass.simpleName
    private val etCustomFieldValue: MaterialEditText
    private val vCustomFieldIcon: ImageView
    private val activity: VerificationActivity
    private val view: View
    private val mLocale: Locale
    private var currentDate: String? = null
    private var customField: CustomField? = null
    private var dataType: String? = null

    override fun getView(): Any {
        return this
    }

    override fun render(instance: CustomField): View {
        this.customField = instance
        this.customField!!.listener = this
        // dataType is set once here and selects the input type, icon and click behaviour in the
        // when block.
        dataType = Utils.assign(customField!!.data_type, "", "text")
        // Label
        val styledString = SpannableStringBuilder()
        styledString.append(instance.getLabelName(activity))
        if (customField!!.isMandatory) {
            // The span covers only the asterisk, and EXCLUSIVE_EXCLUSIVE keeps it from growing
            // onto text appended later. Only the marker is red, not the label.
            val start = styledString.length
            styledString.append("*")
            val end = styledString.length
            styledString.setSpan(ForegroundColorSpan(Color.RED), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        etCustomFieldValue.hint = styledString
        etCustomFieldValue.floatingLabelText = styledString
        Utils.adjustCursor(etCustomFieldValue)
        Utils.bindFocusChangeListener(etCustomFieldValue)

        // Value
        etCustomFieldValue.setText(Utils.assign(Utils.assign(customField!!.fleet_data, customField!!.data), customField!!.updatedValue))

        // Data type
        when (dataType) {
            "Barcode" -> {
                vCustomFieldIcon.setBackgroundResource(R.drawable.scanner)
                // Barcode fields ignore touch focus, so a tap goes to onClick and opens the
                // scanner. The focus listener locks the field again after manual entry.
                etCustomFieldValue.isFocusableInTouchMode = false
                etCustomFieldValue.onFocusChangeListener = this
                etCustomFieldValue.setOnClickListener(this)
            }
            "Number" -> {
                etCustomFieldValue.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_display_number)
            }
            "Telephone" -> {
                etCustomFieldValue.inputType = InputType.TYPE_CLASS_PHONE
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_call_icon)
            }
            "URL" -> {
                etCustomFieldValue.inputType = InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_url_icon)
            }
            "Email" -> {
                etCustomFieldValue.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_email_icon)
            }
            "Date", "Date-Future", "Datetime-Past", "Datetime-Future", "Date-Today", "Date-Past", "Date-Time" -> {
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_date_time)
                // Date fields can't take focus, so no keyboard appears. A click opens the picker
                // instead of editing text.
                etCustomFieldValue.isFocusable = false
                etCustomFieldValue.isFocusableInTouchMode = false
                etCustomFieldValue.isClickable = true
                etCustomFieldValue.setOnClickListener(listener)
            }
            else -> {
            }
        }

        // Listeners
        etCustomFieldValue.addTextChangedListener(this)

        /*
     * Show Lock Field icon if readonly
     */
        if (customField!!.isReadOnly) {
            // Read-only runs last so it overrides any type-specific click listener and icon set
            // above. The value is set again after the watcher was attached.
            etCustomFieldValue.isFocusableInTouchMode = false
            etCustomFieldValue.onFocusChangeListener = this
            etCustomFieldValue.setOnClickListener(null)
            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_lock_field)
            etCustomFieldValue.setText(Utils.assign(Utils.assign(customField!!.fleet_data, customField!!.data), customField!!.updatedValue))
        }
        return view
    }

    override val itemView: View
        get() = view

    // ----------------------------------------
    // Text Watcher
    // ----------------------------------------
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    /**
     * The loop trims characters with code <= 32 from both ends, as String.trim does. The trimmed
     * text is used only to detect a blank value. A non-blank value is stored untrimmed: "  "
     * becomes "", but " a " stays " a ".
     */
    override fun onTextChanged(userInput: CharSequence, start: Int, before: Int, count: Int) {
        // Strip leading and trailing whitespace / control characters
        var st: Int
        val strippedText = userInput.toString()
        var end = strippedText.length - 1
        st = 0
        var endFlag = false
        while (st <= end) {
            val startFlag = strippedText[if (endFlag) end else st].toInt() <= 32
            if (endFlag) {
                if (startFlag) end-- else break
            } else {
                if (startFlag) st++ else {
                    endFlag = true
                }
            }
        }
        var value = strippedText.subSequence(st, end + 1).toString()
        if (value.equals("", ignoreCase = true)) {
            value = ""
        } else {
            value = userInput.toString()
        }
        // Every edit writes the same value to fleet_data, input and updatedValue and marks the
        // field for update.
        customField!!.needsUpdate = true
        customField!!.fleet_data = value
        customField!!.input = value
        customField!!.updatedValue = value
        Log.e(TAG, "Custom Field: " + customField!!.label + ": " + value)
    }

    override fun afterTextChanged(s: Editable) {
        // The UTC timestamp is refreshed after each change, including programmatic setText calls
        // from the pickers and the scanner.
        customField!!.updatedTimestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    // For barcodes
    fun addBarcode(barcode: String?) {
        etCustomFieldValue.setText(barcode)
    }

    fun addBarcodeManually() {
        // This enables manual barcode typing. onFocusChange disables touch focus again once the
        // field loses focus.
        etCustomFieldValue.isFocusableInTouchMode = true
        etCustomFieldValue.requestFocus()
        etCustomFieldValue.isSelected = true
    }

    private val listener: View.OnClickListener
        private get() = View.OnClickListener { Utils.hideSoftKeyboard(activity, etCustomFieldValue)
            // The click listener is detached for 1000 ms so a quick double tap can't open two
            // picker dialogs.
            etCustomFieldValue.setOnClickListener(null)
            val updateUIHandler = Handler()
            updateUIHandler.postDelayed({ etCustomFieldValue.setOnClickListener(listener) }, 1000)
            val dialogDailyTask = DatePickerFragment()
            dialogDailyTask.setListener(this@SignupTemplateTextView)
            val myCalendar = Calendar.getInstance()
            val currentDate = myCalendar.timeInMillis
            when (customField!!.data_type) {
                "Date-Future" -> dialogDailyTask.setMinDate(currentDate)
                "Datetime-Past" -> dialogDailyTask.setMaxDate(currentDate + 60000)
                "Datetime-Future" -> dialogDailyTask.setMinDate(System.currentTimeMillis())
                "Date-Today" -> {
                    // The same min and max date limits Date-Today to the current day.
                    dialogDailyTask.setMinDate(currentDate)
                    dialogDailyTask.setMaxDate(currentDate)
                }
                "Date-Past" -> dialogDailyTask.setMaxDate(currentDate + 60000)
                else -> {
                }
            }
            // A previous selection is restored only when year, month and day are all positive.
            if (this@SignupTemplateTextView.year > 0 && this@SignupTemplateTextView.month > 0 && this@SignupTemplateTextView.day > 0) {
                dialogDailyTask.day = this@SignupTemplateTextView.day
                dialogDailyTask.month = this@SignupTemplateTextView.month
                dialogDailyTask.year = this@SignupTemplateTextView.year
            }
            dialogDailyTask.show(activity.supportFragmentManager, TAG)
        }
    private var year = 0
    private var month = 0
    private var day = 0
    private var hour = 0
    private var minute = 0
    /**
     * The picker's monthOfYear is 0-based, as Calendar expects, and is stored unchanged.
     */
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val myCalendar = Calendar.getInstance()
        this.year = year
        month = monthOfYear
        day = dayOfMonth
        etCustomFieldValue.isEnabled = true
        when (customField!!.data_type) {
            "Datetime-Past", "Datetime-Future", "Date-Time" -> {
                if (view.isShown) {
                    showTimePicker()
                }
                return
            }
            else -> {
            }
        }
        // This sets year, month and day and keeps the current time of day.
        myCalendar[year, month] = day
        var dateString = DateUtils.getInstance().getFormattedDate(myCalendar.time, "yyyy/MM/dd", mLocale)
        etCustomFieldValue.setText(dateString)
    }

    override fun onTimeSet(timePicker: TimePicker, hour: Int, minute: Int) {
        this.hour = hour
        this.minute = minute
        var dateString: String
        Log.i("Hour", "==$hour")
        Log.i("Hour", "==" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        Log.i("Data type", "==" + customField!!.data_type)
        if (customField!!.data_type == "Datetime-Past") {
            val selected = year >= Calendar.getInstance().get(Calendar.YEAR) && month >= Calendar.getInstance().get(Calendar.MONTH) && day >= Calendar.getInstance().get(Calendar.DATE) && hour >= Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            val isPastTime = hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY) && selected && minute > Calendar.getInstance().get(Calendar.MINUTE)
            if (if (hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) isPastTime else selected) {
                // A rejected time restores the last accepted value in currentDate and shows a
                // hint.
                etCustomFieldValue.setText(currentDate)
                Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_past_date_time), etCustomFieldValue, 0)
                return
            }
        } else if (customField!!.data_type == "Datetime-Future") {
            val selected = year <= Calendar.getInstance().get(Calendar.YEAR) && month <= Calendar.getInstance().get(Calendar.MONTH) && day <= Calendar.getInstance().get(Calendar.DATE) && hour <= Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            val isFutureTime = hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY) && selected && minute < Calendar.getInstance().get(Calendar.MINUTE)
            if (if (hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) isFutureTime else selected) {
                etCustomFieldValue.setText(currentDate)
                Utils.snackBar(activity, Restring.getString(activity, R.string.please_select_future_date_time), etCustomFieldValue, 0)
                return
            }
        }
        val myCalendar = Calendar.getInstance()
        // Calendar.set with five values takes hour of day (0-23). The display pattern is 12-hour
        // with a marker, so 14:05 shows as 02:05 PM.
        myCalendar[year, month, day, hour] = minute
        dateString = DateUtils.getInstance().getFormattedDate(myCalendar.time, "yyyy/MM/dd hh:mm aa", mLocale)
        var fleetAPIDateInput = DateUtils.getInstance().getFormattedDate(myCalendar.time, "yyyy/MM/dd")
        etCustomFieldValue.setText(dateString)
        // currentDate keeps the last accepted date-time text, used to restore the field when a
        // later choice is rejected.
        currentDate = dateString
    }

    private fun showTimePicker() {
        val dialogDailyTask = TimePickerFragment()
        dialogDailyTask.is24Format = Dependencies.is24HourFormat(activity)
        dialogDailyTask.listener = this
        // Stored hour and minute are preset only when both are positive.
        if (hour > 0 && minute > 0) {
            dialogDailyTask.hour = hour
            dialogDailyTask.minute = minute
        }
        dialogDailyTask.show(activity.supportFragmentManager, TAG)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.etCustomFieldValue) {
            // The request code and field are handed to the activity so the scan result can be
            // routed back to this field through addBarcode.
            activity.setBarcodeRequestCode(525)
            activity.setCustomFieldPosition(customField!!)
            activity.scanBarcodePopup(Restring.getString(activity, R.string.add_barcode))
        }
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            etCustomFieldValue.isFocusableInTouchMode = false
        }
    }

    override val status: Constants.ActionEvent?
        get() = null

    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    /**
     * The constructor casts to VerificationActivity, so any other Activity throws
     * ClassCastException. Its barcode and fragment-manager calls are needed below.
     */
    init {
        this.activity = activity as VerificationActivity
        view = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.signup_template_text_item, null)
        etCustomFieldValue = view.findViewById<View>(R.id.etCustomFieldValue) as MaterialEditText
        vCustomFieldIcon = view.findViewById<View>(R.id.vCustomFieldsIcon) as ImageView
        mLocale = Dependencies.getLocale(activity)
    }
}
