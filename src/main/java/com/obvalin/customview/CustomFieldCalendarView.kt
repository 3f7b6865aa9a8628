/*
 * Builds and drives one form row that shows a task's date or date-time custom field, hosted by
 * either a task-details screen or an edit-task screen. render parses the stored value into the
 * year, month, day, hour and minute fields and shows it in the device's format; setViewActions
 * then either locks the row or attaches the click listener. A tap opens a date picker bounded by
 * the field's data type, and onDateSet either saves at once or chains to a time picker whose
 * onTimeSet checks the choice and saves. performSaveAction keeps the value on the model when
 * editing, or else sends it to the server or caches it through updateCfAndDb, recording the
 * outcome in event for getStatus. customField is only set by render or reflect, and the listener
 * is only attached from render, so render must run before any picker.
 */
package com.obvalin.customview

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Config
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.fragment.picker.DatePickerFragment
import com.obvalin.fragment.picker.TimePickerFragment
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.util.Calendar
import java.util.Locale

/**
 * The listener must also be an Activity, because init dereferences activity right away. It
 * receives both picker callbacks for this row.
 */
class CustomFieldCalendarView(private val customViewListener: CustomViewListener) : CustomField.Listener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private val TAG = CustomFieldCalendarView::class.java.simpleName
    /**
     * Null until render or reflect assigns it. The click listener, the save path and both picker
     * callbacks dereference it.
     */
    var customField: CustomField? = null
    /**
     * Set only when the listener is an Activity. Every later use goes through activity!!.
     */
    private var activity: Activity? = null
    private var taskDetailsActivity: TaskDetailsActivity? = null
    private var editTaskActivity: EditTaskActivity? = null
    /**
     * Null until the first save attempt. It is UPDATING while a request is in flight, then
     * SUCCESSFUL or FAILED; the edit-screen path never changes it.
     */
    private var event: Constants.ActionEvent? = null
    /**
     * Holds the text shown in the device's format, not the stored value. A new pick that formats
     * to the same text is not saved.
     */
    private var currentDate = ""
    private var isEditTask = false
    private var year: Int = 0
    /**
     * A zero-based Calendar month. Zero in year, month or day is treated as "no value" by the
     * picker setup.
     */
    private var month: Int = 0
    private var day: Int = 0
    /**
     * Holds the 12-hour value after render parses a date-time, and the picker's 24-hour value
     * after onTimeSet.
     */
    private var hour: Int = 0
    private var minute: Int = 0
    /**
     * Read once from currentTask at construction. Later saves and required-state checks use this
     * reference.
     */
    private val task: Task?
    private val view: View
    private val imgLock: ImageView
    private val vProgress: ProgressBar
    private val rootCustomFieldCalendar: RelativeLayout
    private val tvCustomFieldLabel: TextView
    private val tvCustomFieldValue: TextView
    private val tvRequired: TextView
    private val mLocale: Locale

    init {
        if (customViewListener is Activity) {
            this.activity = customViewListener
        }
        if (customViewListener is TaskDetailsActivity) {
            this.taskDetailsActivity = customViewListener
        }
        if (customViewListener is EditTaskActivity) {
            this.editTaskActivity = customViewListener
            isEditTask = true
        }
        task = customViewListener.currentTask
        // Throws if the listener is not an Activity, since activity is still null in that case.
        val layoutInflater = activity!!.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent; the host attaches the returned view that getItemView exposes.
        view = layoutInflater.inflate(R.layout.layout_custom_field_calendar, null)
        imgLock = view.findViewById(R.id.imgLock) as ImageView
        vProgress = view.findViewById(R.id.vProgress) as ProgressBar
        rootCustomFieldCalendar = view.findViewById(R.id.rootCustomFieldCalendar) as RelativeLayout
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel) as TextView
        tvCustomFieldValue = view.findViewById(R.id.tvCustomFieldValue) as TextView
        tvRequired = view.findViewById(R.id.tvRequired) as TextView
        tvCustomFieldValue.hint = Restring.getString(activity!!, R.string.tap_to_insert_date_text)
        mLocale = Dependencies.getLocale(activity!!)
    }

    override fun getItemView(): View {
        return view
    }

    /**
     * Each read of this property creates a new OnClickListener. The delayed re-attach reads it
     * again and installs a fresh instance.
     */
    private val listener: View.OnClickListener
        get() = View.OnClickListener {
            Utils.hideSoftKeyboard(activity!!, tvCustomFieldLabel)
            rootCustomFieldCalendar.setOnClickListener(null)
            // re-enable the click after a short delay to avoid opening the picker twice
            Handler().postDelayed({ rootCustomFieldCalendar.setOnClickListener(listener) }, 1000)
            val datePickerFragment = DatePickerFragment()
            datePickerFragment.setListener(this)
            // Date bounds come from the task's own date. The Datetime types below use the device
            // clock instead.
            val dateOfTask = customViewListener.currentTask!!.getOnlyDateOfTask(activity!!).time
            val dataType = customField!!.data_type
            if (dataType != null) {
                // Any other data type leaves the picker without bounds.
                when (dataType) {
                    "Date-Past" -> datePickerFragment.maxDate = dateOfTask + 86340000L
                    "Datetime-Past" -> datePickerFragment.maxDate = System.currentTimeMillis() + 60000L
                    "Date-Today" -> {
                        // Min and max are both the task's date, so only that one day can be
                        // picked.
                        datePickerFragment.minDate = dateOfTask
                        datePickerFragment.maxDate = dateOfTask
                    }
                    "Date-Future" -> datePickerFragment.minDate = dateOfTask
                    "Datetime-Future" -> datePickerFragment.minDate = System.currentTimeMillis()
                }
            }
            // Pre-selects the stored date only when all three parts are positive. Because month is
            // zero-based, a stored first month (0) leaves the picker on its own default.
            if (year > 0 && month > 0 && day > 0) {
                datePickerFragment.day = day
                datePickerFragment.month = month
                datePickerFragment.year = year
            }
            // The fragment manager comes from whichever host screen matched in init. If the host
            // is neither screen, no picker is shown.
            if (customViewListener is TaskDetailsActivity) {
                datePickerFragment.show(taskDetailsActivity!!.supportFragmentManager, TAG)
            }
            if (isEditTask) {
                datePickerFragment.show(editTaskActivity!!.supportFragmentManager, TAG)
            }
        }

    /**
     * This function is used to render all data to its respective components
     *
     * @param instance dynamic field
     * @return return final view
     */
    override fun render(instance: CustomField): View {
        // Registers this view on the field so the field can call back into it.
        this.customField = instance
        instance.setListener(this)
        val cal = Calendar.getInstance()
        val dataType = this.customField!!.data_type
        // Only these three type names are parsed as date plus time; every other type is parsed as
        // a date alone.
        val isDateTimeType = "Date-Time" == dataType
                || "Datetime-Future" == dataType
                || "Datetime-Past" == dataType
        tvCustomFieldLabel.text = instance.getLabelName(activity!!)
        var date: String? = Utils.assign(this.customField!!.fleet_data, this.customField!!.data)
        tvRequired.visibility = if (task!!.isShowRequired(this.customField, isEditTask)) View.VISIBLE else View.GONE
        // Null, empty and "Invalid date" are all treated as having no value, so the hint shows
        // instead.
        if (date == null || date.isEmpty() || date.equals("Invalid date", ignoreCase = true)) {
            date = ""
        }
        this.currentDate = date

        when {
            // A date-time value must be three space-separated parts, a date, a 12-hour time and a
            // meridiem, as onTimeSet writes them with "yyyy/MM/dd hh:mm aa". For example, "02:30
            // PM" gives hour 2 and minute 30, while the calendar gets the 24-hour "14:30".
            currentDate.isNotEmpty() -> try {
                if (isDateTimeType) {
                    val split = currentDate.split(" ".toRegex()).toTypedArray()
                    val time = split[1].split(":".toRegex()).toTypedArray()
                    val address24hrTime = split[1] + " " + split[2]
                    val formattedDate24Hr = DateUtils.getInstance().parseDateAs(address24hrTime, "hh:mm aa", "HH:mm")
                    val time24hourFormat = formattedDate24Hr.split(":".toRegex()).toTypedArray()
                    val date1 = split[0]
                    // The separator is "/" if the whole string contains one, otherwise "-". The
                    // first part is read as the year, the second as the month and the third as the
                    // day.
                    val dateSplit = date1.split(if (currentDate.contains("/")) "/" else "-").toTypedArray()

                    year = Utils.toInt(dateSplit[0])
                    // Subtracts one to turn the stored 1-based month into Calendar's zero-based
                    // month.
                    month = Utils.toInt(dateSplit[1]) - 1
                    day = Utils.toInt(dateSplit[2])

                    hour = Utils.toInt(time[0])
                    minute = Utils.toInt(time[1])
                    // Seconds and milliseconds keep the current clock values; only the formatted
                    // text is used, so they don't appear.
                    cal.set(year, month, day, Utils.toInt(time24hourFormat[0]), Utils.toInt(time24hourFormat[1]))
                    val result = DateUtils.getInstance().getFormattedDate(cal.time, Dependencies.getDateAndTimeFormat(activity!!), mLocale)
                    this.currentDate = result

                } else {
                    val date1 = currentDate
                    val dateSplit = date1.split(if (currentDate.contains("/")) "/" else "-").toTypedArray()

                    year = Utils.toInt(dateSplit[0])
                    month = Utils.toInt(dateSplit[1]) - 1
                    day = Utils.toInt(dateSplit[2])
                    cal.set(year, month, day)
                    val result = DateUtils.getInstance().getFormattedDate(cal.time, Dependencies.getDateFormat(activity!!), mLocale)
                    this.currentDate = result
                }
            } catch (ignored: Exception) {
                currentDate = ""
                year = 0
                month = 0
                day = 0
                hour = 0
                minute = 0
            }

        }
        setViewActions()
        // Shows the formatted value, or an empty string that leaves the hint visible.
        tvCustomFieldValue.text = currentDate
        return view
    }

    /**
     * set editable status for the field and lock it when it cannot be edited
     */
    private fun setViewActions() {
        // The second argument tells isEditable whether the host is the edit screen.
        val status = task!!.isEditable(customField, activity is EditTaskActivity)
        if (!status) {
            val text: String = Utils.assign(customField!!.fleet_data, customField!!.data)
            if (text.trim { it <= ' ' }.isEmpty()) {
                tvCustomFieldValue.text = "-"
            }
            imgLock.visibility = View.VISIBLE
            // A locked row is disabled and gets no click listener, so no picker can open.
            rootCustomFieldCalendar.isEnabled = false
        } else {
            imgLock.visibility = View.GONE
            rootCustomFieldCalendar.isEnabled = true
            // Only editable rows get the listener that opens the date picker.
            rootCustomFieldCalendar.setOnClickListener(listener)
        }
    }

    /**
     * call api with updated information to server
     *
     * @param fleetDate   date to be uploaded to storage
     * @param originalStr date to be shown
     */
    private fun performSaveAction(fleetDate: String, originalStr: String) {
        // The edit screen only updates the model. Nothing is sent here, and event is left
        // unchanged.
        if (isEditTask) {
            customField!!.fleet_data = fleetDate
            customField!!.needsUpdate = false
            vProgress.visibility = View.INVISIBLE
            currentDate = originalStr
            rootCustomFieldCalendar.setOnClickListener(listener)
        } else {
            // When caching is required, the value is stored locally and flagged for sync instead
            // of being sent.
            if (AppManager.getInstance().isCachingRequiredForTask(activity!!)) {
                updateCfAndDb(fleetDate)
                return
            }
            vProgress.visibility = View.VISIBLE
            event = Constants.ActionEvent.UPDATING
            var params = CommonParamJson.Builder()
            // The field adds its own value parameters according to its level; the shared auth, job
            // and location parameters follow.
            params = customField!!.getParamsAccordingToLevel(params, fleetDate)
            params.add("access_token", Dependencies.getAccessToken(activity!!))
                    .add("job_id", task!!.job_id)
                    .add("lat", LocationUtils.getLATITUDE(activity!!))
                    .add("lng", LocationUtils.getLONGITUDE(activity!!))
            val call = RestClient.getApiInterface(activity).updateCustomFields(params.build().map)

            call.enqueue(object : ResponseResolver<CommonResponse>(activity,
                    false, true) {
                override fun success(commonResponse: CommonResponse) {
                    event = Constants.ActionEvent.SUCCESSFUL
                    // The model is updated only after the server accepts the value. currentDate is
                    // updated too, so picking the same value again is skipped.
                    customField!!.fleet_data = fleetDate
                    customField!!.needsUpdate = false
                    vProgress.visibility = View.INVISIBLE
                    rootCustomFieldCalendar.setOnClickListener(listener)
                    RealmOperations.updateTaskIfExist(activity!!, task)
                    currentDate = originalStr
                    tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
                }

                override fun failure(error: APIError<*>) {
                    // A failure whose status code still calls for caching counts as success, and
                    // the value is kept locally.
                    if (AppManager.getInstance().isCachingRequiredForTask(activity!!, error.statusCode)) {
                        event = Constants.ActionEvent.SUCCESSFUL
                        updateCfAndDb(fleetDate)
                    } else {
                        event = Constants.ActionEvent.FAILED
                        // Restores the previous text, since the picker callback had already shown
                        // the new value.
                        tvCustomFieldValue.text = currentDate

                    }
                    // Re-attached in both outcomes, because the caller removed the listener before
                    // saving.
                    rootCustomFieldCalendar.setOnClickListener(listener)
                    vProgress.visibility = View.INVISIBLE

                    val model = error.toResponseModel(UniversalPojo::class.java)
                    if (model != null && activity != null) {
                        // The server reported that the job no longer exists, so the host is told
                        // the task was deleted.
                        if (model.isJobRemoved) {
                            customViewListener.onTaskDeleted(error.message)
                        }
                    }
                }
            })
        }
    }

    /**
     * call realm to update data locally
     *
     * @param fleetDate date in english locale
     */
    protected fun updateCfAndDb(fleetDate: String) {
        // Marks the field as needing sync and stamps it with the current UTC time. The whole task
        // is then written to the local database.
        customField!!.fleet_data = fleetDate
        customField!!.needsUpdate = false
        customField!!.setNeedsSync(true)
        customField!!.setUpdatedTimestamp(DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
        rootCustomFieldCalendar.setOnClickListener(listener)
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        RealmOperations.updateRealmDatabase(activity!!, task)
    }


    /**
     * Returns null until a save has been attempted.
     */
    override fun getStatus(): Constants.ActionEvent? {
        return event
    }

    /**
     * method which is call when user select date from Picker fragment
     *
     * @param view      DataPicker
     * @param year      Year
     * @param monthOfYear Month of year
     * @param dayOfMonth  Day of month
     */
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Stores the picker's values; monthOfYear is already zero-based.
        this.year = year
        this.month = monthOfYear
        this.day = dayOfMonth
        val calendar = Calendar.getInstance()
        calendar.set(year, month, day)
        rootCustomFieldCalendar.isEnabled = true
        val dataType = customField!!.data_type
        if (dataType != null) {
            when (dataType) {
                "Datetime-Past", "Datetime-Future", "Date-Time" -> {
                    if (view.isShown)
                        showTimePicker()
                    return
                }
                else -> {
                }
            }
        }

        // The storage format is fixed to "yyyy/MM/dd", which render later splits on "/".
        val android_date = DateUtils.getInstance().getFormattedDate(calendar.time, "yyyy/MM/dd")
        var readable_date = DateUtils.getInstance().getFormattedDate(calendar.time, Dependencies.getDateFormat(activity!!), mLocale)

        // On API levels 21 and 22, the text comes from a manual rule check in month/day/year form.
        // A broken rule returns currentDate, so the equality check below stops the save.
        if (Config.DEVICE_API_LEVEL == 21 || Config.DEVICE_API_LEVEL == 22) {
            readable_date = selectedDateInLollipopDevices
        }

        tvCustomFieldValue.text = readable_date
        // Returns without saving when the new text equals what is already shown.
        if (readable_date == currentDate) {
            return
        }
        // The click listener stays detached until a save path re-attaches it.
        rootCustomFieldCalendar.setOnClickListener(null)
        performSaveAction(android_date, readable_date)
    }

    /**
     * Returns the selected date as month/day/year, or the current date when the
     * selection breaks the rule of the field's data type
     */
    private val selectedDateInLollipopDevices: String
        get() {
            // Rules are checked against the task's date, comparing year, then month, then day.
            val cal = Calendar.getInstance()
            cal.time = customViewListener.currentTask!!.getOnlyDateOfTask(activity!!)
            // Packs the date into one comparable number. Month 11, day 31 gives 1131, which stays
            // below the 10000 step of the next year, so years always decide first.
            val enteredDay = year * 10000 + month * 100 + day
            val taskDay = cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH)
            val enteredCal = Calendar.getInstance()
            enteredCal.set(year, month, day)
            val dataType = customField!!.data_type
            // Adds one to the zero-based month for display.
            var readable_date: String = (month + 1).toString() + "/" + day + "/" + year

            when (dataType) {
                "Date-Past" -> if (enteredDay > taskDay) {
                    readable_date = currentDate
                    Utils.snackBar(activity!!, Restring.getString(activity!!, R.string.please_select_past_date), tvCustomFieldLabel,0)
                }
                "Date-Today" -> if (!(year == cal.get(Calendar.YEAR) && month == cal.get(Calendar.MONTH) && day == cal.get(Calendar.DAY_OF_MONTH))) {
                    readable_date = currentDate
                    Utils.snackBar(activity!!, Restring.getString(activity!!, R.string.please_select_today_date), tvCustomFieldLabel,0)
                }
                "Date-Future" -> if (enteredDay < taskDay) {
                    readable_date = currentDate
                    Utils.snackBar(activity!!, Restring.getString(activity!!, R.string.please_select_future_date), tvCustomFieldLabel,0)
                }
            }
            return readable_date
        }

    /**
     * The picker delivers the hour in 0 to 23, whatever display format it uses.
     */
    override fun onTimeSet(timePicker: TimePicker, hour: Int, minute: Int) {
        this.hour = hour
        this.minute = minute
        Log.i("Hour", "==$hour")
        Log.i("Hour", "==" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        Log.i("Data type", "==" + customField!!.data_type)
        val dataType = customField!!.data_type

        // Each part is compared with the current clock on its own. For example, on today's date
        // with the clock at 10:15, picking 10:20 passes every check, matches the hour and is
        // rejected because 20 > 15. Picking 09:50 fails the hour check and is accepted.
        when (dataType) {
            "Datetime-Past" -> if (year >= Calendar.getInstance().get(Calendar.YEAR)
                    && month >= Calendar.getInstance().get(Calendar.MONTH)
                    && day >= Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                    && hour >= Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {

                // When the hour matches the current hour, only a later minute rejects the pick.
                // Any other hour inside this branch is later than now and is rejected.
                if (hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                    // same hour as now, compare the minutes
                    if (minute > Calendar.getInstance().get(Calendar.MINUTE)) {
                        tvCustomFieldValue.text = currentDate
                        Utils.snackBar(activity!!, Restring.getString(activity!!, R.string.please_select_past_date_time), tvCustomFieldLabel,0)
                        return
                    }
                } else {
                    tvCustomFieldValue.text = currentDate
                    Utils.snackBar(activity!!, Restring.getString(activity!!, R.string.please_select_past_date_time), tvCustomFieldLabel,0)
                    return
                }
            }
            "Datetime-Future" -> if (year <= Calendar.getInstance().get(Calendar.YEAR)
                    && month <= Calendar.getInstance().get(Calendar.MONTH)
                    && day <= Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                    && hour <= Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {

                if (hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                    if (minute < Calendar.getInstance().get(Calendar.MINUTE)) {
                        tvCustomFieldValue.text = currentDate
                        Utils.snackBar(activity!!, Restring.getString(activity!!, R.string.please_select_future_date_time), tvCustomFieldLabel,0)
                        return
                    }
                } else {
                    tvCustomFieldValue.text = currentDate
                    Utils.snackBar(activity!!, Restring.getString(activity!!, R.string.please_select_future_date_time), tvCustomFieldLabel,0)
                    return
                }
            }
        }

        val cal = Calendar.getInstance()
        cal.set(year, month, day, hour, minute)
        // Stored in the 12-hour "yyyy/MM/dd hh:mm aa" form that render splits back into date, time
        // and meridiem.
        val fleetDate = DateUtils.getInstance().getFormattedDate(cal.time, "yyyy/MM/dd hh:mm aa")
        val readableDate = DateUtils.getInstance().getFormattedDate(cal.time, Dependencies.getDateAndTimeFormat(activity!!), mLocale)
        tvCustomFieldValue.text = readableDate
        // Returns without saving when the new text equals what is already shown.
        if (readableDate == currentDate) {
            return
        }
        rootCustomFieldCalendar.setOnClickListener(null)
        performSaveAction(fleetDate, readableDate)
    }

    override fun getView(): Any {
        return this
    }

    /**
     * Only swaps the field reference; the displayed text is not refreshed.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    /**
     * Opens the time picker on the same host screen that showed the date picker.
     */
    private fun showTimePicker() {
        val timepicker = TimePickerFragment()
        timepicker.is24Format = Dependencies.is24HourFormat(activity!!)
        timepicker.listener = this@CustomFieldCalendarView
        // Pre-selects a time only when both hour and minute are positive, so a stored minute of 0
        // or hour of 0 leaves the picker on its default.
        if (hour > 0 && minute > 0) {
            timepicker.hour = hour
            timepicker.minute = minute
        }
        if (customViewListener is TaskDetailsActivity) {
            timepicker.show(taskDetailsActivity!!.supportFragmentManager, TAG)
        }
        if (customViewListener is EditTaskActivity) {
            timepicker.show(editTaskActivity!!.supportFragmentManager, TAG)
        }
    }
}
