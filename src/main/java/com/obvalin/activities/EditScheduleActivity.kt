/*
 * Shows one day's availability slots for editing, lets the user mark the whole day available or
 * unavailable with a switch, optionally copies the result to other dates, and sends the changes to
 * the server. The Day arrives in the launching intent, and a copy is saved in Prefs under
 * "current_day_slots" so Reset and failed requests can restore the slots. Slot edits happen in
 * EditAvailabilityAdapter. Saving builds a JSON list of slots and posts it through
 * setDayAvailability. On the way out, performBackAction returns the changed Day and a reload flag
 * to the caller, but only if a save succeeded.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.adapter.EditAvailabilityAdapter
import com.obvalin.adapter.HourViewAdapterForEdit
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants.AvailableStatus
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.ScrollViewForCalender
import com.obvalin.customview.ScrollViewForHoursView
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.RepeatAvailabilityDialog
import com.obvalin.model.UniversalPojo
import com.obvalin.model.availability.Day
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Prefs
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.truckfix.driver.R

import java.util.ArrayList
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class EditScheduleActivity : BaseActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The day being edited. It is filled from the intent in setData, and its slots are changed in
     * place by save and full-day actions, so the caller receives those changes.
     */
    var day: Day? = null
    lateinit var switchAvailability: SwitchCompat
    lateinit var tvMarkAvailable: TextView
    lateinit var tvConfirmUnAvailable: TextView
    lateinit var imgPointingArrow: ImageView
    private lateinit var tvTitle: TextView

    private lateinit var tvRepeat: TextView
    private lateinit var btnReset: Button
    private lateinit var btnSave: Button
    private lateinit var tvFullDayAvailability: TextView
    private var llResetSave: LinearLayout? = null
    private lateinit var scrollViewForCalender: ScrollViewForCalender
    private lateinit var rlRepeat: RelativeLayout
    private lateinit var rlOverlay: RelativeLayout


    /**
     * Repeat dates chosen in the repeat dialog. It is null until the dialog is confirmed, cleared
     * by Reset, and dropped when the whole day is saved as unavailable.
     */
    private var jsonArrayRepeat: JSONArray?= null
    private lateinit var hoursScrollView: ScrollViewForHoursView
    private lateinit var recyclerView: RecyclerView
    var editAvailabilityAdapter: EditAvailabilityAdapter? = null
    /**
     * Weekly-repeat flag from the repeat dialog. It is sent with every availability request.
     */
    private var everyWeekStatus = 0
    private val iBack = R.id.llBack
    private val iReset = R.id.btnReset
    private val iSave = R.id.btnSave
    private val iSetRepeat = R.id.rlRepeat
    /**
     * Built on the first tap of the repeat row and reused, so the earlier choices stay in the
     * dialog. Reset sets it to null so the next tap builds a new dialog.
     */
    private var repeatDialog: RepeatAvailabilityDialog? = null
    /**
     * Whether any slot on this day is busy. It stays null until the switch first changes, and is
     * then worked out once and cached.
     */
    private var isBusyOnThatDay: Boolean? = null
    /**
     * Set only after a request succeeds. performBackAction sends a result to the caller only when
     * this is true.
     */
    var isAvailabilityChanged = false
    /**
     * Set when a save included repeat dates, so the caller knows that other days changed too.
     */
    var reloadAvailability = false

    /**
     * The layoutResourceId argument is ignored, and this screen's own layout is always used. The
     * views must be found before setData, setupScrollingSystem and setStrings run, because those
     * methods use them.
     */
    override fun init(layoutResourceId: Int) {
        super.init(R.layout.activity_edit_schedule)
        tvTitle = findViewById(R.id.tvTitle)
        switchAvailability = findViewById(R.id.switchAvailablity)
        rlOverlay = findViewById(R.id.rlOverlay)
        rlOverlay.setOnClickListener(this)
        tvFullDayAvailability = findViewById(R.id.tvFullDayAvailability)
        tvConfirmUnAvailable = findViewById(R.id.tvConfirmUnAvailable)
        tvMarkAvailable = findViewById(R.id.tvMarkAvailable)
        imgPointingArrow = findViewById(R.id.imgPointingArrow)
        val dp = resources.displayMetrics.density
        recyclerView = findViewById(R.id.availability_recycler_view)
        // 24 hours × 60 minutes × 3dp gives 4320dp, converted to pixels and rounded. At density
        // 2.0 that is 8640.5, which becomes 8640px. The hour list below gets the same height, so
        // the two columns line up.
        val viewHeight = (dp * (24f * 60f * 3f) + 0.5f).toInt()
        recyclerView.layoutParams.height = viewHeight
        recyclerView.setHasFixedSize(true)
        // Nested scrolling is off because the outer scroll views move these lists. Fixed size fits
        // the fixed height set above.
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        val hourRecyclerView = findViewById<RecyclerView>(R.id.hour_recycler_view)
        val hourViewAdapter = HourViewAdapterForEdit(this@EditScheduleActivity)
        hourRecyclerView.layoutParams.height = viewHeight
        hourRecyclerView.setHasFixedSize(true)
        hourRecyclerView.isNestedScrollingEnabled = false
        hourRecyclerView.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        hourRecyclerView.adapter = hourViewAdapter
        llResetSave = findViewById(R.id.llSaveReset)
        rlRepeat = findViewById(iSetRepeat)
        tvRepeat = findViewById(R.id.tvRepeat)
        btnReset = findViewById(iReset)
        btnSave = findViewById(iSave)

        Utils.setOnClickListener(this, btnSave, btnReset, findViewById<View>(iBack), rlRepeat)
        setData()
        setupScrollingSystem()
        setStrings()
    }

    private fun setStrings() {
        findViewById<TextView>(R.id.tvMessage).text = Restring.getString(this@EditScheduleActivity,R.string.tap_to_edit_availability)
        findViewById<TextView>(R.id.tvAvailableLabel).text = Restring.getString(this@EditScheduleActivity,R.string.available)
        findViewById<TextView>(R.id.tvUnavailableLabel).text = Restring.getString(this@EditScheduleActivity,R.string.unavailable)
        findViewById<TextView>(R.id.tvBusyLabel).text = Restring.getString(this@EditScheduleActivity,R.string.busy)
        findViewById<TextView>(R.id.tvRepeat).text = Restring.getString(this@EditScheduleActivity,R.string.repeat_this_day_on)
        findViewById<TextView>(R.id.tvMarkAvailable).text = Restring.getString(this@EditScheduleActivity,R.string.mark_available_to_change)
        findViewById<TextView>(R.id.tvConfirmUnAvailable).text = Restring.getString(this@EditScheduleActivity,R.string.confirm_unavailable)
        btnReset.text = Restring.getString(this@EditScheduleActivity,R.string.reset_text)
        btnSave.text = Restring.getString(this@EditScheduleActivity,R.string.save)
    }

    override fun render(savedInstanceState: Bundle?) {}
    /**
     * Reads the Day from the intent extra keyed by the Day class name and saves a snapshot of it
     * for Reset and failure recovery. The title parses dateTime from its UTC timestamp pattern
     * into the user's date format and locale.
     */
    private fun setData() {
        day = intent.getSerializableExtra(Day::class.java.name) as Day
        Prefs.with(this).save("current_day_slots", day)
        tvTitle.text = Utils.assign(DateUtils.instance.parseDateAs(day!!.dateTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Dependencies.getDateFormat(this), Dependencies.getLocale(this)))
        val slots = day!!.slots
        editAvailabilityAdapter = EditAvailabilityAdapter(this@EditScheduleActivity, slots)
        recyclerView.adapter = editAvailabilityAdapter


        // A blocked day opens with the overlay and the "mark available" hint showing, the switch
        // off with a grey track, and the repeat row hidden.
        if (day!!.isDayBlocked) {
            tvMarkAvailable.visibility = View.VISIBLE
            imgPointingArrow.visibility = View.VISIBLE
            tvConfirmUnAvailable.visibility = View.GONE
            tvFullDayAvailability.text = Restring.getString(this@EditScheduleActivity,R.string.unavailable)
            rlOverlay.visibility = View.VISIBLE
            switchAvailability.isChecked = false
            switchAvailability.trackDrawable.setColorFilter(ContextCompat.getColor(this, R.color.separator), PorterDuff.Mode.SRC_IN)


            rlRepeat.visibility = View.GONE
        } else {
            tvFullDayAvailability.text = Restring.getString(this@EditScheduleActivity,R.string.available)
        }
        // The listener is attached only after the switch has been set, so setting it above does
        // not trigger onCheckedChanged.
        switchAvailability.setOnCheckedChangeListener(this)
    }

    /**
     * Keeps the slot list and the hour column scrolled together: each scroll view copies its
     * position to the other. View.scrollTo only reports a change when the position actually moves,
     * so the two do not keep calling each other.
     */
    private fun setupScrollingSystem() {
        scrollViewForCalender = findViewById(R.id.scrollViewForCalander)
        hoursScrollView = findViewById(R.id.hoursScrollView)
        scrollViewForCalender.setOnScrollChangedListener(object : ScrollViewForCalender.OnScrollChangedListener {
            override fun onScrollChanged(who: ScrollViewForCalender, l: Int, t: Int, oldl: Int, oldt: Int) {
                hoursScrollView.scrollTo(l, t)
            }
        })
        hoursScrollView.setOnScrollChangedListener { who: ScrollView, l: Int, t: Int, oldl: Int, oldt: Int -> scrollViewForCalender.scrollTo(l, t) }
    }

    override fun onClick(view: View) {
        if (view.id == iBack) {
            performBackAction()
        } else if (view.id == iReset) {
            // Restores the slots from the snapshot saved in setData, or from the one refreshed
            // after a successful full-day change.
            val day = Prefs.with(this).getObject("current_day_slots", Day::class.java)
            editAvailabilityAdapter!!.reset(day!!.slots)
            setResetSaveVisibility(false)
            if (!switchAvailability.isChecked) {
                // Changing the switch here calls onCheckedChanged with true. That hides the
                // overlay, and on a blocked day it also calls makeAvailableForFullDay.
                switchAvailability.isChecked = true
            }
            // Clears the repeat choice so the next save copies nothing to other dates.
            jsonArrayRepeat = null
            repeatDialog = null
            tvRepeat.text = Restring.getString(this@EditScheduleActivity,R.string.repeat_this_day_on)

            AppManager.getInstance().logFirebaseEvent("sched_available_reset")
        } else if (view.id == iSave) {
            AppManager.getInstance().logFirebaseEvent("sched_available_save")
            performSaveAction()
        } else if (view.id == iSetRepeat) {
            if (repeatDialog == null) {
                repeatDialog = RepeatAvailabilityDialog.Builder(this@EditScheduleActivity)
                        .setCalendar(day!!.dateTime)
                        .listener(object : RepeatAvailabilityDialog.Listener {
                            // backpack carries the weekly flag, the chosen dates and a summary
                            // text. If no dates are chosen, the default label comes back and the
                            // Reset/Save bar is left as it was.
                            override fun performPositiveAction(purpose: Int, backpack: Bundle) {
                                everyWeekStatus = backpack.getInt("every_week_status")
                                jsonArrayRepeat = getRepeatJsonArray(backpack.getStringArrayList("repeat_json"))

                                val length = jsonArrayRepeat!!.length()
                                tvRepeat.text = if (length > 0)
                                    backpack.getString("repeat_availability_text")
                                else
                                    Restring.getString(this@EditScheduleActivity,R.string.repeat_this_day_on)
                                if (length > 0)
                                    setResetSaveVisibility(true)
                            }
                        })
                        .build()
            }
            repeatDialog!!.show()

            AppManager.getInstance().logFirebaseEvent("sched_repeat_on")
        }
    }

    /**
     * Wraps each date string as an object keyed "local_date_time". For example, ["d1","d2"] gives
     * [{"local_date_time":"d1"},{"local_date_time":"d2"}]. It expects a non-null list.
     */
    private fun getRepeatJsonArray(alRepeat: ArrayList<String>?): JSONArray {
        val array = JSONArray()
        for(repeat in alRepeat!!) {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("local_date_time", repeat)
                array.put(jsonObject)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return array
    }

    /**
     * Builds the request from every slot that is not busy, because busy slots are skipped and
     * never sent. When the switch is off the whole day is being marked unavailable: every sent
     * slot gets status 1 whatever was edited, and the repeat dates are dropped.
     */
    private fun performSaveAction() {
        val jsonArray = JSONArray()
        val isMarkFullDayUnavailable = !switchAvailability.isChecked
        for (slot in day!!.slots) {
            var availableStatus = slot.availableStatus
            if (availableStatus == AvailableStatus.BUSY.status)
                continue
            val slotJson = JSONObject()
            try {
                // A slot left in AVAILABLE_SELECTED is saved as UNAVAILABLE, and one in
                // UNAVAILABLE_SELECTED is saved as AVAILABLE. Each slot object is changed in place
                // as well as in the JSON.
                if (AvailableStatus.getStatusByCode(availableStatus) == AvailableStatus.AVAILABLE_SELECTED) {
                    availableStatus = AvailableStatus.UNAVAILABLE.status
                    slot.availableStatus = AvailableStatus.UNAVAILABLE.status
                } else if (AvailableStatus.getStatusByCode(availableStatus) == AvailableStatus.UNAVAILABLE_SELECTED) {
                    availableStatus = AvailableStatus.AVAILABLE.status
                    slot.availableStatus = AvailableStatus.AVAILABLE.status
                }
                slotJson.put("slot_timming", slot.slotTimming)
                slotJson.put("available_status", if (isMarkFullDayUnavailable) 1 else availableStatus)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            jsonArray.put(slotJson)
        }
        if (isMarkFullDayUnavailable) jsonArrayRepeat = null
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this@EditScheduleActivity))
                .add("local_date_time", day!!.dateTime)
                .add("calendar_information_json", jsonArray)
                .add("copy_to_date_json", jsonArrayRepeat)
                .add("every_week_status", everyWeekStatus)
                .build()
        RestClient.getApiInterface(this@EditScheduleActivity).setDayAvailability(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this@EditScheduleActivity, true, true) {
                    override fun success(commonResponse: CommonResponse) {
                        // For the AVAILABILITY_STATUS_CHANGED code, the day takes its edit and
                        // view permissions from the response body, and the screen closes only
                        // after the user dismisses the message.
                        if (Codes.StatusCode.get(commonResponse.status.toInt()) == Codes.StatusCode.AVAIBALITY_STATUS_CHANGED) {
                            isAvailabilityChanged = true
                            try {
                                val universalPojo = commonResponse.toResponseModel(UniversalPojo::class.java) as UniversalPojo
                                day!!.isAvailableStatusChanged = true
                                day!!.isEdit = universalPojo.fleetCalendarEditStatus == 1
                                day!!.isView = universalPojo.fleetCalendarViewStatus == 1
                                AlertDialog.Builder(this@EditScheduleActivity)
                                        .message(commonResponse.message)
                                        .listener(object : AlertDialog.Listener {
                                            override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                                                performBackAction()
                                            }
                                        })
                                        .build().show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            // Any other success code closes the screen straight away. Repeat dates
                            // make the caller reload. Marking the day unavailable updates the
                            // local slots to match the request. Otherwise the day is unblocked.
                            isAvailabilityChanged = true
                            if (jsonArrayRepeat != null && jsonArrayRepeat!!.length() > 0)
                                reloadAvailability = true
                            else if (isMarkFullDayUnavailable) {
                                day!!.run {
                                    for (slot in slots) {
                                        // Busy slots keep their status. Every other slot gets the
                                        // same code 1 that the request sent.
                                        if(slot.availableStatus != AvailableStatus.getStatus(AvailableStatus.BUSY)){
                                            slot.availableStatus = 1
                                        }
                                    }
                                    // The day is marked blocked only if it has no busy slots.
                                    setIsDayBlocked(if (!isBusyOnThatDay!!) 1 else 0)

                                    AppManager.getInstance().logFirebaseEvent("sched_unavailable")
                                }
                            } else day!!.run {
                                setIsDayBlocked(0)
                            }
                            performBackAction()
                        }
                    }

                    // Turning the switch back on calls onCheckedChanged, which brings the controls
                    // back to the available state.
                    override fun failure(error: APIError<*>?) {
                        switchAvailability.isChecked = true
                    }
                })
    }

    /**
     * Puts the Day and the reload flag in the result only after a successful save. Otherwise the
     * activity closes without setting a result.
     */
    fun performBackAction() {
        if (isAvailabilityChanged) {
            val intent = Intent()
            val bundle = Bundle()
            bundle.putSerializable(Day::class.java.name, day)
            bundle.putBoolean("reload_availability", reloadAvailability)
            intent.putExtras(bundle)
            setResult(Activity.RESULT_OK, intent)
        }
        Transition.exit(this)
    }

    /**
     * System back goes through the same path as the back button, so any change is still returned.
     */
    override fun onBackPressed() {
        performBackAction()
    }

    fun setResetSaveVisibility(isChanged: Boolean) {
        llResetSave!!.visibility = if (isChanged) View.VISIBLE else View.GONE
    }

    /**
     * This also runs when code sets isChecked, for example in Reset, in the dialog cancel, and
     * after request failures. The track turns green when on and grey when off.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        if(isChecked){
            switchAvailability.trackDrawable.setColorFilter(ContextCompat.getColor(this@EditScheduleActivity, R.color.green), PorterDuff.Mode.SRC_IN)
        } else {
            switchAvailability.trackDrawable.setColorFilter(ContextCompat.getColor(this@EditScheduleActivity, R.color.separator), PorterDuff.Mode.SRC_IN)
        }
        if (isBusyOnThatDay == null) {
            // Starts each pass at false and stops at the first busy slot. The result is cached in
            // isBusyOnThatDay for all later toggles.
            for (slot in day!!.slots) {
                isBusyOnThatDay = false
                if (slot.availableStatus == AvailableStatus.getStatus(AvailableStatus.BUSY)) {
                    isBusyOnThatDay = true
                    break
                }
            }
        }
        tvFullDayAvailability.text = Restring.getString(this@EditScheduleActivity,if (isChecked) R.string.available else R.string.unavailable)
        // Turning the day off while it has busy slots stops here and shows the confirm dialog. The
        // overlay and other controls change only after the user answers.
        if (!isChecked && isBusyOnThatDay!!) {
            showMessage()
            return
        }
        rlOverlay.visibility = if (isChecked) View.GONE else View.VISIBLE
        tvConfirmUnAvailable.visibility = View.VISIBLE
        tvMarkAvailable.visibility = View.GONE
        imgPointingArrow.visibility = View.GONE
        // Turning the day off shows the Reset/Save bar so the user can confirm the unavailability.
        // Turning it on hides the bar and shows the repeat row.
        setResetSaveVisibility(!isChecked)
        rlRepeat.visibility = if (isChecked) View.VISIBLE else View.GONE
        // A blocked day is made available as soon as the switch goes on, with no Save step.
        if (day!!.isDayBlocked && isChecked)
            makeAvailableForFullDay()
    }

    /**
     * In English the message is built from pieces with the task count in the middle. For example,
     * with pieces A, B, s, C and a count of 3, the result is "A B 3s c!", where c is C in lower
     * case. Other languages use one whole string.
     */
    private fun showMessage() {
        val message: String
        if (appManager.isEnglishLanguage(this)) {
            val enterBusyMessage = Restring.getString(this, R.string.unavailable_text)
            val but = Restring.getString(this, R.string.but_you_do_have_few_accepted)
            val callTaskas = appManager.callTaskas(this).toString()
            val s = Restring.getString(this, R.string.s_word)
            val orders = Restring.getString(this, R.string.pending_tasks).lowercase(Locale(AppManager.getInstance().getLanguage(this)))
            message = "$enterBusyMessage $but $callTaskas$s $orders!"
        } else {
            message = Restring.getString(this, R.string.busy_error_message)
        }
        OptionsDialog.Builder(this)
                .message(message)
                .positiveButton(R.string.ok_text)
                .negativeButton(R.string.cancel_text).listener(object : OptionsDialog.Listener {
                    // OK saves with the switch still off, so the whole day goes out as
                    // unavailable. Cancel turns the switch back on.
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        performSaveAction()
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        switchAvailability.isChecked = true
                    }
                })
                .build()
                .show()
    }

    /**
     * Sets every slot, busy ones included, to status 0 both locally and in the request, then sends
     * it at once. The adapter gets a copy of the slot list.
     */
    private fun makeAvailableForFullDay() {
        val jsonArray = JSONArray()
        for (slot in day!!.slots) {
            val slotJson = JSONObject()
            try {
                slotJson.put("slot_timming", slot.slotTimming)
                slot.availableStatus = 0
                slotJson.put("available_status", 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            jsonArray.put(slotJson)
        }
        val slots = ArrayList(day!!.slots)
        editAvailabilityAdapter!!.reset(slots)
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this@EditScheduleActivity))
                .add("local_date_time", day!!.dateTime)
                .add("calendar_information_json", jsonArray)
                .add("copy_to_date_json", jsonArrayRepeat)
                .add("every_week_status", everyWeekStatus)
                .build()
        RestClient.getApiInterface(this@EditScheduleActivity).setDayAvailability(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this@EditScheduleActivity, true, true) {
                    override fun success(commonResponse: CommonResponse) {
                        if (Codes.StatusCode.get(commonResponse.status.toInt()) == Codes.StatusCode.AVAIBALITY_STATUS_CHANGED) {
                            isAvailabilityChanged = true
                            try {
                                val universalPojo = commonResponse.toResponseModel(UniversalPojo::class.java) as UniversalPojo
                                day!!.isAvailableStatusChanged = true
                                day!!.isEdit = universalPojo.fleetCalendarEditStatus == 1
                                day!!.isView = universalPojo.fleetCalendarViewStatus == 1
                                AlertDialog.Builder(this@EditScheduleActivity)
                                        .message(commonResponse.message)
                                        .listener(object : AlertDialog.Listener {
                                            override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                                                performBackAction()
                                            }
                                        })
                                        .build().show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            // After this success the day is unblocked and the snapshot is saved
                            // again, so a later Reset restores the available slots.
                            isAvailabilityChanged = true
                            day!!.setIsDayBlocked(0)
                            Prefs.with(this@EditScheduleActivity).save("current_day_slots", day)
                            editAvailabilityAdapter!!.updateDay()
                        }
                    }

                    // Puts back the snapshot slots and turns the switch off again, which calls
                    // onCheckedChanged with false. The "mark available" hint is then shown again,
                    // and the Reset/Save bar is hidden.
                    override fun failure(error: APIError<*>?) {
                        val day = Prefs.with(this@EditScheduleActivity).getObject("current_day_slots", Day::class.java)
                        editAvailabilityAdapter!!.reset(day!!.slots)
                        switchAvailability.isChecked = false
                        tvMarkAvailable.visibility = View.VISIBLE
                        imgPointingArrow.visibility = View.VISIBLE
                        tvConfirmUnAvailable.visibility = View.GONE
                        setResetSaveVisibility(false)
                    }
                })
    }
}
