/*
 * Drives a screen where the user builds one order out of several task points and submits them in a
 * single request. The FleetInfo layout type sets the flow. Types 1 and 2 go straight to a details
 * form with start and end times. Other types first offer a pickup or delivery choice, and that
 * choice is passed back as 3 or 4 to setLayoutType. Each saved form becomes a TaskCreated in
 * createdTaskList, which the review list shows and which createArray turns into JSON for
 * apiCreateTask. Panels swap through chained animations, with the next panel opened only from the
 * previous one's animation-end callback.
 */
package com.obvalin.activities

import android.animation.Animator
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.maps.model.LatLng
import com.obvalin.R
import com.obvalin.activities.addNewTask.GetAddress
import com.obvalin.adapter.CreatedTasksListAdapter
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.fragment.picker.DatePickerFragment
import com.obvalin.fragment.picker.TimePickerFragment
import com.obvalin.location.LocationUtils
import com.obvalin.metering.utils.MapUtils
import com.obvalin.model.FleetInfo
import com.obvalin.model.Map
import com.obvalin.model.TaskCreated
import com.obvalin.plugin.DividerView
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.apis.ApiCallBack

import java.util.Calendar
import java.util.Locale

import javax.net.ssl.SSLContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as its own click, date-set, time-set and item-selected listener, so picker and click
 * results all land in this one object's fields.
 */
class CreateTaskActivity : BaseActivity(), View.OnClickListener,
    DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
    AdapterView.OnItemSelectedListener {
    /**
     * Full class name, used as the log tag and as the fragment tag when the date and time pickers
     * are shown.
     */
    private val TAG: String = CreateTaskActivity::class.java.name

    /**
     * View ids held as fields so onClick can match view.id against them; each is also passed to
     * findViewById when views are looked up or listeners are set.
     */
    private val iPickup = R.id.btnPickup
    private val iDelivery = R.id.btnDelivery
    private val iDelete = R.id.llDelete
    private val iClose = R.id.llClose
    private val iSaveDetails = R.id.btnSaveDetails
    private val iStartDate = R.id.llStartTime
    private val iEndDate = R.id.llEndTime
    private val iAddress = R.id.llAddress
    private val iAddPickupPoint = R.id.llAddPickupPoint
    private val iAddDeliveryPoint = R.id.llAddDeliveryPoint
    private val iCreateOrder = R.id.btnCreateOrder

    private var mLocale: Locale? = null
    private var latlng: LatLng? = null
    /**
     * Start date and time parts in Calendar terms, with a zero-based month. resetDateTime seeds
     * them and the pickers overwrite them; minute holds -1 only until the first resetDateTime.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0
    private var hour: Int = 0
    private var minute = -1
    /**
     * End date and time parts, filled by resetDateTime only for layout types 1 and 2, or by the
     * pickers when isStartDate is false.
     */
    private var endYear: Int = 0
    private var endMonth: Int = 0
    private var endDay: Int = 0
    private var endHour: Int = 0
    private var endMinute = -1
    /**
     * Selects which slot the date and time callbacks write to and which text field setDateTimeText
     * refreshes. It is set by the start and end click branches, and briefly by resetDateTime.
     */
    private var isStartDate: Boolean = false
    private var createdTasksListAdapter: CreatedTasksListAdapter? = null
    /**
     * The only list of tasks for the order. It is handed to CreatedTasksListAdapter by reference
     * and never reassigned, so notifyDataSetChanged sees the adds and removals made here.
     */
    private val createdTaskList: MutableList<TaskCreated> = ArrayList()
    private lateinit var btnPickup: Button
    private lateinit var btnDelivery: Button
    private lateinit var etDescription: MaterialEditText
    private lateinit var metPhone: MaterialEditText
    private lateinit var metEmail: MaterialEditText
    private lateinit var metUserName: MaterialEditText
    private lateinit var metAddress: MaterialEditText
    private lateinit var metDate: MaterialEditText
    private lateinit var llEndDate: LinearLayout
    private lateinit var metEndTime: MaterialEditText
    private lateinit var relTemplateParent: RelativeLayout
    private lateinit var llAddress: LinearLayout
    private lateinit var etTemplate: MaterialEditText
    private lateinit var llCreateUnassignedTask: LinearLayout
    private lateinit var rdBtnAutoAssign: RadioButton
    private lateinit var rdBtnAssignToSelf: RadioButton
    private var fleetInfo: FleetInfo? = null
    /**
     * JSON payloads filled by createArray and read by apiCreateTask. appointments is used for
     * layout types 1 and 2, pickpups and deliveries for every other type.
     */
    var deliveries: JSONArray? = null
    var pickpups: JSONArray? = null
    var appointments: JSONArray? = null
    private lateinit var btnSaveDetails: Button
    private lateinit var llDelete: LinearLayout
    private lateinit var imgClose: ImageView
    private lateinit var tvHeading: TextView
    private lateinit var llPickupDeliveryOptions: LinearLayout
    private lateinit var layoutEnterTaskDetails: View
    private lateinit var layoutReviewDetails: View
    private lateinit var llAddPickupPoint: LinearLayout
    private lateinit var llAddDeliveryPoint: LinearLayout
    private lateinit var tvAddDeliveryPoint: TextView
    private lateinit var taskConnector: DividerView
    /**
     * The task being edited, set by editTask and cleared by notifyAdapter. While it is set,
     * saveDetails updates it in place instead of adding a new entry.
     */
    private var editableTask: TaskCreated? = null
    private var rvTasks: RecyclerView? = null
    /**
     * Start and end as "yyyy-MM-dd HH:mm:ss" strings, written by setDateTimeText or copied from a
     * task in editTask, and stored on each saved task.
     */
    private var startDate: String? = null
    private var endDate: String? = null
    /**
     * Assigned only by initializeTemplates with a non-empty array. The template views stay
     * disabled or hidden until then, which guards the template branch of onClick.
     */
    private lateinit var templatesArray: Array<String>

    /**
     * Views must exist before labels, strings and listeners are set. fleetInfo must be resolved
     * before render, whose delayed block dereferences it with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_task)
        getBundleExtras(savedInstanceState)
        initView()
        setFloatingLabelText()
        setStrings()
        setOnClickListener()
        setAccessControl()
        render()
        // Touches the default SSL socket factory
        val factory = SSLContext.getDefault().socketFactory
        val cipherSuites = factory.defaultCipherSuites
    }

    private fun setOnClickListener() {
        Utils.setOnClickListener(
            this,
            btnPickup,
            btnDelivery,
            findViewById(iClose),
            btnSaveDetails,
            findViewById(iStartDate),
            metDate,
            llEndDate,
            metEndTime,
            llAddress,
            metAddress,
            llAddDeliveryPoint,
            llAddPickupPoint,
            relTemplateParent,
            etTemplate,
            findViewById(iCreateOrder),
            llDelete
        )
    }

    /**
     * Saved state takes priority over the launching intent, so after recreation the FleetInfo
     * written by onSaveInstanceState is used. When neither holds one, the app-wide FleetInfo from
     * appManager is used.
     */
    private fun getBundleExtras(savedInstanceState: Bundle?) {
        val bundle = savedInstanceState ?: intent.extras
        if (bundle != null) {
            fleetInfo = bundle.getParcelable<Parcelable>(FleetInfo::class.java.name) as FleetInfo?
        }
        if (fleetInfo == null) {
            fleetInfo = appManager.fleetInfo
        }
    }

    private fun initView() {
        // When the language is English, the heading is add_new followed by the app's own word for
        // a task; otherwise it is add_new_task. showPickupDeliveryOptions and showReviewTaskLayout
        // rebuild it the same way.
        val appManager = appManager
        val s = if (appManager.isEnglishLanguage(this)) Restring.getString(
            this,
            R.string.add_new
        ) + " " + appManager.callTaskas(this) else Restring.getString(this, R.string.add_new_task)
        tvHeading = findViewById(R.id.tvHeading)
        tvHeading.text = s
        imgClose = findViewById(R.id.imgClose)
        llDelete = findViewById(iDelete)
        llPickupDeliveryOptions = findViewById(R.id.llPickupDeliveryOptions)
        layoutEnterTaskDetails = findViewById(R.id.layoutEnterDetails)
        btnPickup = findViewById(iPickup)
        btnDelivery = findViewById(iDelivery)
        etDescription = findViewById(R.id.metDescription)
        Utils.blockCharacter(etDescription)
        metPhone = findViewById(R.id.metPhone)
        metEmail = findViewById(R.id.metEmail)
        metUserName = findViewById(R.id.metUserName)
        metDate = findViewById(R.id.metDate)
        metEndTime = findViewById(R.id.metEndTime)
        llEndDate = findViewById(iEndDate)
        llAddress = findViewById(iAddress)
        metAddress = findViewById(R.id.metAddress)
        relTemplateParent = findViewById(R.id.relTemplateParent)
        etTemplate = findViewById(R.id.et_template)
        llAddPickupPoint = findViewById(iAddPickupPoint)
        llAddDeliveryPoint = findViewById(iAddDeliveryPoint)
        tvAddDeliveryPoint = findViewById(R.id.tvAddDeliveryPoint)
        taskConnector = findViewById(R.id.taskConnector)
        mLocale = Dependencies.getLocale(this)
        btnSaveDetails = findViewById(iSaveDetails)
        layoutReviewDetails = findViewById(R.id.layoutReviewDetails)
        llCreateUnassignedTask = findViewById(R.id.llCreateUnassignedTask)
        rdBtnAutoAssign = findViewById(R.id.rdBtnAutoAssign)
        rdBtnAssignToSelf = findViewById(R.id.rdBtnAssignToSelf)
    }

    /**
     * The assignment choice is shown only when the user may create unassigned tasks; apiCreateTask
     * checks the same permission before reading the auto-assign button.
     */
    private fun setAccessControl() {
        llCreateUnassignedTask.visibility =
            if (AccessControl.isCreateUnassignedTask(this)) View.VISIBLE else View.GONE
    }

    private fun setStrings() {
        btnPickup.text = Restring.getString(this, R.string.pickup)
        btnDelivery.text = Restring.getString(this, R.string.delivery_text)
        rdBtnAutoAssign.text = Restring.getString(this, R.string.send_to_others)
        rdBtnAssignToSelf.text = Restring.getString(this, R.string.assign_to_self)
        (findViewById<View>(R.id.tvAddAnotherPickup) as TextView).text =
            Restring.getString(this, R.string.add_another_pickup_point)
        (findViewById<View>(iCreateOrder) as Button).text =
            Restring.getString(this, R.string.create_order)
    }

    /**
     * Sets both the floating label and the hint for each field. The address hint is the
     * fetching-address text, which stays until resetAddress or the address screen supplies text.
     * showEnterDetailsUI later relabels the start field for pickup and delivery points.
     */
    private fun setFloatingLabelText() {
        etDescription.setFloatingLabelText(Restring.getString(this, R.string.enter_description))
        metPhone.setFloatingLabelText(Restring.getString(this, R.string.phone))
        metEmail.setFloatingLabelText(Restring.getString(this, R.string.email))
        metUserName.setFloatingLabelText(Restring.getString(this, R.string.name))
        metDate.setFloatingLabelText(Restring.getString(this, R.string.start_time))
        metEndTime.setFloatingLabelText(Restring.getString(this, R.string.end_time))
        metAddress.setFloatingLabelText(Restring.getString(this, R.string.address))
        etTemplate.setFloatingLabelText(Restring.getString(this, R.string.template))
        etDescription.hint = Restring.getString(this, R.string.enter_description)
        metPhone.hint = Restring.getString(this, R.string.phone)
        metEmail.hint = Restring.getString(this, R.string.email)
        metUserName.hint = Restring.getString(this, R.string.name)
        metDate.hint = Restring.getString(this, R.string.start_time)
        metEndTime.hint = Restring.getString(this, R.string.end_time)
        metAddress.hint = Restring.getString(this, R.string.fetching_address)
        etTemplate.hint = Restring.getString(this, R.string.template)
    }

    /**
     * Runs 100 ms after creation through a Handler on the current thread's looper. It finds the
     * task list, then opens the form directly for layout types 1 and 2 or the pickup/delivery
     * choice otherwise, and starts the address lookup, the template request and the default times.
     */
    private fun render() {
        Handler().postDelayed({
            rvTasks = findViewById(R.id.rvTasks)
            rvTasks?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            rvTasks?.isNestedScrollingEnabled = false
            if (fleetInfo!!.layoutType == 1 || fleetInfo!!.layoutType == 2) {
                showEnterDetailsUI(false)
            } else {
                showPickupDeliveryOptions()
            }
            resetAddress()
            apiGetTemplates()
            resetDateTime()
        }, 100)
    }

    private fun resetAddress() {
        // Overwrites latlng with the device's last known position on each call, including after
        // every save through clearUI. A point picked on the map therefore does not carry over to
        // the next task.
        latlng = LocationUtils.getLastLatLng(this)
        // With no known location the lookup is skipped. On failure, the address field keeps its
        // "fetching address" hint.
        val current = latlng ?: return
        MapUtils.getGAPIAddress(this, current, object : ApiCallBack<String> {
            override fun onDataObtained(data: String) {
                metAddress.setText(data)
            }

            override fun onFailure(errorMessage: String?) {}
        })
    }

    /**
     * The start defaults to 15 minutes from now. For layout types 1 and 2 the end defaults to 30
     * minutes after the start. Calendar.add rolls over days, so at 23:50 the start is 00:05 and
     * the end 00:35 on the next day.
     */
    private fun resetDateTime() {
        val c = Calendar.getInstance()
        c.add(Calendar.MINUTE, 15)
        year = c[Calendar.YEAR]
        month = c[Calendar.MONTH]
        day = c[Calendar.DAY_OF_MONTH]
        hour = c[Calendar.HOUR_OF_DAY]
        minute = c[Calendar.MINUTE]
        // isStartDate is flipped around each setDateTimeText call because that method picks the
        // start or end slot from it. When this method returns, it is false for layout types 1 and
        // 2 and true otherwise.
        isStartDate = true
        setDateTimeText()
        if (fleetInfo!!.layoutType == 1 || fleetInfo!!.layoutType == 2) {
            llEndDate.visibility = View.VISIBLE
            c.add(Calendar.MINUTE, 30)
            endYear = c[Calendar.YEAR]
            endMonth = c[Calendar.MONTH]
            endDay = c[Calendar.DAY_OF_MONTH]
            endHour = c[Calendar.HOUR_OF_DAY]
            endMinute = c[Calendar.MINUTE]
            isStartDate = false
            setDateTimeText()
        }
    }

    /**
     * Shows the pickup/delivery choice with a 300 ms bounce. The panel becomes visible when the
     * animation starts, and the heading and close icon are reset once it ends.
     */
    private fun showPickupDeliveryOptions() {
        YoYo.with(Techniques.BounceInUp)
            .duration(300)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    llPickupDeliveryOptions.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    val s =
                        if (appManager.isEnglishLanguage(this@CreateTaskActivity)) Restring.getString(
                            this@CreateTaskActivity,
                            R.string.add_new
                        ) + " " + appManager.callTaskas(this@CreateTaskActivity) else Restring.getString(
                            this@CreateTaskActivity,
                            R.string.add_new_task
                        )
                    tvHeading.text = s
                    imgClose.setBackgroundResource(R.drawable.ic_close_menu)
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            .playOn(llPickupDeliveryOptions)
    }

    /**
     * Clicks are ignored when Utils.isClickable returns false, and the soft keyboard is hidden
     * before any branch runs.
     */
    override fun onClick(view: View) {
        if (!Utils.isClickable()) {
            return
        }
        Utils.hideSoftKeyboard(this, metDate)
        when (view.id) {
            iClose -> {
                performBackAction()
            }
            // llDelete is shown only by editTask and hidden again by notifyAdapter, so this
            // removes the task being edited. notifyAdapter then clears editableTask and refreshes
            // the list.
            iDelete -> {
                createdTaskList.remove(editableTask)
                notifyAdapter()
            }
            iPickup -> {
                openAddNewPointLayout(true)
            }
            iDelivery -> {
                openAddNewPointLayout(false)
            }
            // Both add buttons slide the review panel away and open the form, one for a delivery
            // point and the other for a pickup point.
            iAddDeliveryPoint -> {
                hideReviewTaskLayout(false)
            }
            iAddPickupPoint -> {
                hideReviewTaskLayout(true)
            }
            // Saving happens only after isValidDetails passes, and saveDetails may still refuse
            // because of the date order check.
            iSaveDetails -> {
                if (isValidDetails()) {
                    saveDetails()
                }
            }
            iCreateOrder -> {
                createArray()
            }
            // The start and end fields both open the date picker first. isStartDate is set before
            // it opens so that onDateSet and onTimeSet write to the right slot.
            R.id.metDate,
            iStartDate,
            -> {
                isStartDate = true
                openDatePicker()
            }
            R.id.metEndTime,
            iEndDate,
            -> {
                isStartDate = false
                openDatePicker()
            }
            R.id.relTemplateParent,
            R.id.et_template,
            -> {
                // Request code 537 is matched in onActivityResult, which puts the chosen template
                // into etTemplate.
                val intent = Intent(this, SearchTemplateActivity::class.java)
                startActivityForResult(
                    intent.putExtra("templates_array", templatesArray),
                    537
                )
            }
            R.id.metAddress,
            iAddress,
            -> {
                // The map key check reads the app-wide FleetInfo from AppManager, not this
                // screen's fleetInfo.
                val map: Map? = AppManager.getInstance().fleetInfo.map
                if (map != null && !Utils.isEmpty(map.googleKey)) {
                    val bundle = Bundle()
                    // Coordinates are passed only when a position is known; the current address
                    // text is always passed.
                    if (latlng != null) {
                        bundle.putDouble("obvalin_latitude", latlng!!.latitude)
                        bundle.putDouble("obvalin_longitude", latlng!!.longitude)
                    }
                    bundle.putString("address", Utils.get(metAddress))
                    // Layout types 0 and 3 open the address screen as pickup, 4 as delivery, and
                    // any other type as a plain address. Request code 520 brings the chosen
                    // address and position back to onActivityResult.
                    when (getFleetInfo()!!.layoutType) {
                        0,
                        3,
                        -> {
                            bundle.putString("address_type", "pickup")
                        }
                        4 ->
                            bundle.putString("address_type", "delivery")
                        else -> {
                            bundle.putString("address_type", "address")
                        }
                    }
                    Transition.transitForResult(this, GetAddress::class.java, 520, bundle)
                } else {
                    Utils.snackBar(this, getString(R.string.google_map_key_is_empty))
                }
            }
        }
    }

    /**
     * Slides the review panel out over 500 ms and opens the form only after the animation ends, so
     * the two panels are not shown together.
     */
    private fun hideReviewTaskLayout(isPickUp: Boolean) {
        YoYo.with(Techniques.SlideOutDown).duration(500)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    layoutReviewDetails.visibility = View.GONE
                    showEnterDetailsUI(isPickUp)
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            .playOn(layoutReviewDetails)
    }

    private fun saveDetails() {
        // For layout types 1 and 2 the end must come strictly after the start, so equal times are
        // rejected too. Both strings are parsed by DateUtils.getDate and compared; the local
        // startDate shadows the field of the same name.
        if (getFleetInfo()!!.layoutType == 1 || getFleetInfo()!!.layoutType == 2) {
            val startDate = DateUtils.getInstance().getDate(
                startDate!!, this
            )
            if (startDate >= DateUtils.getInstance().getDate(
                    endDate!!, this
                )
            ) {
                val msg = Restring.getString(this, R.string.invalid_end_date)
                Utils.snackBar(this, msg, metDate, 2)
                return
            }
        }
        // When editing, the same TaskCreated object that already sits in createdTaskList is
        // overwritten, so its list position and linking status stay as they were.
        val taskCreated = this.editableTask ?: TaskCreated()
        taskCreated.address = metAddress.text.toString()
        taskCreated.name = metUserName.text.toString()
        taskCreated.latlng = latlng
        taskCreated.phone = metPhone.text.toString()
        taskCreated.templateName = etTemplate.text.toString()
        taskCreated.description = etDescription.text.toString()
        // setTaskType receives the current layout type. In pickup/delivery flows,
        // showEnterDetailsUI has just passed 3 or 4 to setLayoutType.
        taskCreated.setTaskType(getFleetInfo()!!.layoutType)
        taskCreated.date = startDate
        taskCreated.endDate = endDate
        taskCreated.email = metEmail.text.toString()
        // Linking status is set only for new tasks. The first task in an empty list is marked
        // FIRST_TASK, and a delivery is marked LAST_TASK once the scan has counted two pickups
        // already in the list. For [pickup, pickup], a new delivery reaches the count on the
        // second item and becomes LAST_TASK. For [pickup, delivery] the count stays at 1 and no
        // status is set.
        if (this.editableTask == null) {
            val type = taskCreated.getTaskType()
            var pickupCount = 0
            if (createdTaskList.isEmpty()) {
                taskCreated.linkedLineStatus = Constants.TASK_LINKING_STATUS.FIRST_TASK.status
            }
            for (t in createdTaskList) {
                if (t.getTaskType() === Constants.TaskType.PICK_UP) {
                    pickupCount++
                }
                if (pickupCount >= 2 && type === Constants.TaskType.DELIVERY) {
                    taskCreated.linkedLineStatus = Constants.TASK_LINKING_STATUS.LAST_TASK.status
                    break
                }
            }
            createdTaskList.add(taskCreated)
        }
        notifyAdapter()
    }

    /**
     * Clears the edit state, then sets the add buttons from the type of the last task in the list.
     * After a pickup, both add buttons show. After a delivery only the delivery button shows, and
     * it is hidden as well once the list holds two or more pickups. Appointment and workforce
     * types show only the delivery button, with the add-another-appointment text.
     */
    private fun notifyAdapter() {
        editableTask = null
        if (createdTaskList.isNotEmpty()) {
            val type = createdTaskList[createdTaskList.size - 1].getTaskType()
            var pickupCount = 0
            when (type) {
                Constants.TaskType.PICK_UP -> {
                    llAddDeliveryPoint.visibility = View.VISIBLE
                    llAddPickupPoint.visibility = View.VISIBLE
                    tvAddDeliveryPoint.text =
                        Restring.getString(this, R.string.add_delivery_point)
                }
                Constants.TaskType.DELIVERY -> {
                    llAddPickupPoint.visibility = View.GONE
                    llAddDeliveryPoint.visibility = View.VISIBLE
                    tvAddDeliveryPoint.text =
                        Restring.getString(this, R.string.add_another_delivery_point)
                    for (t in createdTaskList) {
                        if (t.getTaskType() === Constants.TaskType.PICK_UP) {
                            pickupCount++
                        }
                        if (pickupCount >= 2) {
                            llAddDeliveryPoint.visibility = View.GONE
                            break
                        }
                    }
                }
                Constants.TaskType.APPOINTMENT -> {
                    llAddDeliveryPoint.visibility = View.VISIBLE
                    llAddPickupPoint.visibility = View.GONE
                    tvAddDeliveryPoint.text =
                        Restring.getString(this, R.string.add_another_appointment)
                }
                Constants.TaskType.MOBILE_WORKFORCE -> {
                    llAddDeliveryPoint.visibility = View.VISIBLE
                    llAddPickupPoint.visibility = View.GONE
                    tvAddDeliveryPoint.text =
                        Restring.getString(this, R.string.add_another_appointment)
                }
                else -> {
                }
            }
        }
        // The adapter is built on the first call. rvTasks is found only inside render's delayed
        // block, so setAdapter relies on that block having run.
        if (createdTasksListAdapter == null) {
            setAdapter()
        } else {
            createdTasksListAdapter!!.notifyDataSetChanged()
        }
        Log.i("createdTaskList", "" + createdTaskList)
        // An empty list sends the user back to the starting panel; otherwise the review panel
        // follows once the form has slid out.
        hideEnterDetailsUI(createdTaskList.isEmpty())
        clearUI()
        llDelete.visibility = View.GONE
    }

    /**
     * Empties the text fields and puts the dates back to their defaults. The address field is not
     * emptied here; resetAddress refills it from the last known location when there is one.
     */
    private fun clearUI() {
        etDescription.setText("")
        metPhone.setText("")
        metUserName.setText("")
        metEmail.setText("")
        etTemplate.setText("")
        resetDateTime()
        resetAddress()

    }

    /**
     * Checks the phone, email and address fields in that order and stops at the first failure,
     * setting an error on that field and focusing it. Phone and email are optional, but the
     * address is required.
     */
    private fun isValidDetails(): Boolean {
        // Everything except digits and dots is stripped before the check, so "(12) 345-678" is
        // checked as "12345678". Input with no digits or dots counts as empty and passes.
        val phone = Utils.get(metPhone).replace("[^\\d.]".toRegex(), "")
        if (phone.isNotEmpty()) {
            var validStatus = false
            // An exception from the phone check is logged and treated as an invalid number.
            try {
                validStatus = Utils.isValidPhoneNumber(phone)
            } catch (e: Exception) {
                Log.e(TAG, "Validating Phone Number: $e")
            }
            if (!validStatus) {
                Utils.setErrorOn(metPhone, Restring.getString(this, R.string.invalid_phone_number))
                metPhone.requestFocus()
                return false
            }
        }
        if (metEmail.text.toString().isNotEmpty()) {
            if (!Utils.isEmailValid(metEmail.text.toString())) {
                metEmail.error = Restring.getString(this, R.string.invalid_email)
                metEmail.requestFocus()
                return false
            }
        }
        if (metAddress.text.toString().isEmpty()) {
            metAddress.error = Restring.getString(this, R.string.required)
            metAddress.requestFocus()
            return false
        }
        return true
    }

    /**
     * Layout types 1 and 2 produce only the appointments array, with start_time and end_time.
     * Other types split tasks into pickups and deliveries with a single time field, and every type
     * other than PICK_UP goes to deliveries. Coordinates are written as strings, or as empty
     * strings when a task has no position.
     */
    private fun createArray() {
        try {
            if (getFleetInfo()!!.layoutType == 1 || getFleetInfo()!!.layoutType == 2) {
                appointments = JSONArray()
                for (taskCreated in createdTaskList) {
                    val appointmentObj = JSONObject()
                    appointmentObj.put("address", taskCreated.address)
                    appointmentObj.put("name", taskCreated.name)
                    appointmentObj.put(
                        "latitude",
                        if (taskCreated.latlng != null) taskCreated.latlng!!.latitude.toString() + "" else ""
                    )
                    appointmentObj.put(
                        "longitude",
                        if (taskCreated.latlng != null) taskCreated.latlng!!.longitude.toString() + "" else ""
                    )
                    appointmentObj.put("phone", taskCreated.phone)
                    appointmentObj.put("template_name", taskCreated.templateName)
                    appointmentObj.put("description", taskCreated.description)
                    appointmentObj.put("start_time", taskCreated.date)
                    appointmentObj.put("end_time", taskCreated.endDate)
                    appointmentObj.put("email", taskCreated.email)
                    appointments!!.put(appointmentObj)
                }
            } else {
                pickpups = JSONArray()
                deliveries = JSONArray()
                for (taskCreated in createdTaskList) {
                    val taskObj = JSONObject()
                    taskObj.put("address", taskCreated.address)
                    taskObj.put("name", taskCreated.name)
                    taskObj.put(
                        "latitude",
                        if (taskCreated.latlng != null) taskCreated.latlng!!.latitude.toString() + "" else ""
                    )
                    taskObj.put(
                        "longitude",
                        if (taskCreated.latlng != null) taskCreated.latlng!!.longitude.toString() + "" else ""
                    )
                    taskObj.put("phone", taskCreated.phone)
                    taskObj.put("template_name", taskCreated.templateName)
                    taskObj.put("description", taskCreated.description)
                    taskObj.put("time", taskCreated.date)
                    taskObj.put("email", taskCreated.email)
                    if (taskCreated.getTaskType() === Constants.TaskType.PICK_UP) {
                        pickpups!!.put(taskObj)
                    } else {
                        deliveries!!.put(taskObj)
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        apiCreateTask()
    }

    private fun apiCreateTask() {
        var layoutType = fleetInfo!!.layoutType
        // Pickup (3) and delivery (4) points are sent as layout type 0
        if (layoutType == 3 || layoutType == 4) {
            layoutType = 0
        }
        val params = CommonParams.Builder()
            .add("pickups", pickpups)
            .add("deliveries", deliveries)
            .add("appointments", appointments)
            .add("access_token", Dependencies.getAccessToken(this))
            .add("fleet_id", getFleetInfo()!!.fleet_id)
            .add("layout_type", layoutType)

        // auto_assign is sent only when the user holds the unassigned-task permission and picked
        // the auto-assign option; otherwise the key is left out.
        if (AccessControl.isCreateUnassignedTask(this)) {
            if (rdBtnAutoAssign.isChecked) {
                params.add("auto_assign", 1)
            }
        }

        // The response is handled asynchronously by CreateTaskResolver, which receives this
        // activity.
        RestClient.getApiInterface(this).createTask(params.build().map)
            .enqueue(CreateTaskResolver(this))
    }

    /**
     * Slides the pickup/delivery choice out in 200 ms and opens the form for the chosen type once
     * it has gone.
     */
    private fun openAddNewPointLayout(isPickUp: Boolean) {
        YoYo.with(Techniques.SlideOutDown).duration(200)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    llPickupDeliveryOptions.visibility = View.GONE
                    showEnterDetailsUI(isPickUp)
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            .playOn(llPickupDeliveryOptions)
    }

    /**
     * Sets the heading and save label for the layout type, using edit wording when editableTask is
     * set. It then swaps the close icon for a back arrow and bounces the form in over 500 ms.
     */
    private fun showEnterDetailsUI(isPickUp: Boolean) {
        // 1: appointment, 2: field workforce, otherwise pickup/delivery
        when (getFleetInfo()!!.layoutType) {
            2 -> {
                tvHeading.text = Restring.getString(
                    this,
                    if (editableTask != null) R.string.edit_fos else R.string.add_fos
                )
                btnSaveDetails.text = Restring.getString(this, R.string.save_fos)
            }
            1 -> {
                tvHeading.text = Restring.getString(
                    this,
                    if (editableTask != null) R.string.edit_appointment else R.string.add_appointment
                )
                btnSaveDetails.text = Restring.getString(this, R.string.save_appointment)
            }
            else -> {
                tvHeading.text = Restring.getString(
                    this, if (editableTask != null) {
                        if (isPickUp) R.string.edit_pickup_point else R.string.edit_delivery_point
                    } else {
                        if (isPickUp) R.string.add_pickup_point else R.string.add_delivery_point
                    }
                )
                btnSaveDetails.text = Restring.getString(
                    this,
                    if (isPickUp) R.string.save_pickup_point else R.string.save_delivery_point
                )
                // For pickup and delivery points, the start field is relabelled as pickup-before
                // or deliver-before.
                metDate.setFloatingLabelText(
                    Restring.getString(
                        this,
                        if (isPickUp) R.string.pickup_before else R.string.deliver_before
                    )
                )
                // Passes 3 or 4 to setLayoutType on the screen's FleetInfo. Later layoutType
                // checks in saveDetails, createArray and apiCreateTask read that same object
                // whenever this.fleetInfo is set.
                getFleetInfo()?.setLayoutType(if (isPickUp) "3" else "4")
            }
        }
        imgClose.setBackgroundResource(R.drawable.back)
        YoYo.with(Techniques.BounceInUp).duration(500)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    layoutEnterTaskDetails.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            .playOn(layoutEnterTaskDetails)
    }

    /**
     * Slides the form out over 500 ms. With isBack true, the starting panel returns: the form for
     * types 1 and 2, or the pickup/delivery choice otherwise. With isBack false, the review list
     * is shown.
     */
    private fun hideEnterDetailsUI(isBack: Boolean) {
        YoYo.with(Techniques.SlideOutDown).duration(500)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    layoutEnterTaskDetails.visibility = View.GONE
                    if (isBack) {
                        if (fleetInfo!!.layoutType == 1 || fleetInfo!!.layoutType == 2) {
                            showEnterDetailsUI(false)
                        } else {
                            showPickupDeliveryOptions()
                        }
                    } else {
                        showReviewTaskLayout()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            .playOn(layoutEnterTaskDetails)
    }

    /**
     * Resets the heading and close icon, then bounces the review panel in. The connector line
     * between tasks is hidden for layout types 1 and 2.
     */
    private fun showReviewTaskLayout() {
        val appManager = appManager
        val s = if (appManager.isEnglishLanguage(this)) Restring.getString(
            this,
            R.string.add_new
        ) + " " + appManager.callTaskas(this) else Restring.getString(this, R.string.add_new_task)
        tvHeading.text = s
        imgClose.setBackgroundResource(R.drawable.ic_close_menu)
        YoYo.with(Techniques.BounceInUp).duration(500)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    layoutReviewDetails.visibility = View.VISIBLE
                    taskConnector.visibility =
                        if (fleetInfo!!.layoutType == 1 || fleetInfo!!.layoutType == 2) View.GONE else View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            .playOn(layoutReviewDetails)
    }

    /**
     * Sets year, month, day, hour and minute on a fresh Calendar through Kotlin's indexed set, so
     * the seconds keep the current clock value. The result is stored as a "yyyy-MM-dd HH:mm:ss"
     * string and shown in the user's date and time format.
     */
    private fun setDateTimeText() {
        val c = Calendar.getInstance()
        if (isStartDate) {
            c[year, month, day, hour] = minute
            startDate = DateUtils.getInstance()
                .getFormattedDate(c.time, "yyyy-MM-dd HH:mm:ss")
            metDate.setText(
                DateUtils.getInstance()
                    .parseDateAs(startDate!!, "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(this), mLocale!!)
            )
        } else {
            c[endYear, endMonth, endDay, endHour] = endMinute
            endDate = DateUtils.getInstance()
                .getFormattedDate(c.time, "yyyy-MM-dd HH:mm:ss")
            metEndTime.setText(
                DateUtils.getInstance().parseDateAs(
                    endDate!!, "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(this),
                    mLocale!!
                )
            )
        }
    }

    /**
     * Returns this.fleetInfo when it is set. Otherwise it reads the launching intent's extra, or
     * the app-wide value when there are no extras, without storing the result.
     */
    private fun getFleetInfo(): FleetInfo? {
        var fleetInfo = this.fleetInfo
        if (fleetInfo == null) {
            fleetInfo =
                if (intent.extras != null) intent.extras!!.getParcelable<Parcelable>(FleetInfo::class.java.name) as FleetInfo? else AppManager.getInstance()
                    .fleetInfo
        }
        return fleetInfo
    }

    /**
     * Passes the current time as the minimum date. The day, month and year are preset from the
     * chosen slot only when all three are positive; onDateSet then chains to the time picker.
     */
    private fun openDatePicker() {
        val dialog = DatePickerFragment()
        dialog.setListener(this)
        dialog.setMinDate(System.currentTimeMillis())
        if (isStartDate) {
            if (year > 0 && month > 0 && day > 0) {
                dialog.setDay(day)
                dialog.setMonth(month)
                dialog.setYear(year)
            }
        } else {
            if (endYear > 0 && endMonth > 0 && endDay > 0) {
                dialog.setDay(endDay)
                dialog.setMonth(endMonth)
                dialog.setYear(endYear)
            }
        }
        dialog.show(supportFragmentManager, TAG)
    }

    /**
     * The 24-hour setting comes from Dependencies, and the hour and minute are preset only when
     * both are positive.
     */
    private fun showTimePicker() {
        val dialog = TimePickerFragment()
        dialog.is24Format = Dependencies.is24HourFormat(this)
        dialog.listener = this
        if (isStartDate) {
            if (hour > 0 && minute > 0) {
                dialog.hour = hour
                dialog.minute = minute
            }
        } else {
            if (endHour > 0 && endMinute > 0) {
                dialog.hour = endHour
                dialog.minute = endMinute
            }
        }
        dialog.show(supportFragmentManager, TAG)
    }

    /**
     * Stores the date in the slot chosen by isStartDate, and the time picker follows only while
     * the picker view is still shown. The text fields are not updated until onTimeSet.
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        setDateVariables(year, month, dayOfMonth)
        if (view.isShown) {
            showTimePicker()
        }
    }

    /**
     * The log lines print each stored start date part next to the current clock's value. The
     * chosen time is then stored, and the field for the current slot is refreshed.
     */
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        val c = Calendar.getInstance()
        Log.i("Year", "==" + year + "===" + c[Calendar.YEAR])
        Log.i("month", "==" + month + "===" + c[Calendar.MONTH])
        Log.i("day", "==" + day + "===" + c[Calendar.DAY_OF_MONTH])
        Log.i("hour", "==" + hourOfDay + "===" + c[Calendar.HOUR])
        Log.i("minute", "==" + minute + "===" + c[Calendar.MINUTE])
        setTimeVariables(hourOfDay, minute)
        setDateTimeText()
    }

    /**
     * Writes to the start fields when isStartDate is true and to the end fields otherwise;
     * setTimeVariables follows the same rule.
     */
    private fun setDateVariables(year: Int, month: Int, dayOfMonth: Int) {
        if (isStartDate) {
            this.year = year
            this.month = month
            day = dayOfMonth
        } else {
            endYear = year
            endMonth = month
            endDay = dayOfMonth
        }
    }

    private fun setTimeVariables(hourOfDay: Int, minute: Int) {
        if (isStartDate) {
            hour = hourOfDay
            this.minute = minute
        } else {
            endHour = hourOfDay
            endMinute = minute
        }
    }

    /**
     * Only RESULT_OK results are read, and data must then be non-null. Code 537 fills the
     * template. Code 520 fills the address and replaces latlng with the picked position, which
     * becomes null if that extra is absent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e(TAG, "onActivityResult: $requestCode")
        if (resultCode == RESULT_OK) {
            val extras = data!!.extras
            when (requestCode) {
                537 -> {
                    if (extras != null) {
                        etTemplate.setText(extras.getString("selected_template"))
                    }
                }
                520 -> {
                    if (extras != null) {
                        metAddress.setText(extras.getString("selected_address"))
                        latlng = extras.getParcelable("selected_latlng")
                    }
                }
            }
        }
    }

    /**
     * Sets the template text from templatesArray at the selected position.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        etTemplate.setText(templatesArray[position])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * The template inputs are disabled until the response arrives. Layout types 3 and 4 are sent
     * as 0, as in apiCreateTask, and GetTemplatesResolver handles the response.
     */
    private fun apiGetTemplates() {
        relTemplateParent.isEnabled = false
        etTemplate.isEnabled = false
        var layoutType = fleetInfo!!.layoutType
        if (layoutType == 3 || layoutType == 4) {
            layoutType = 0
        }
        Log.i(TAG, "getFleet_id(): " + fleetInfo!!.fleet_id)
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("fleet_id", fleetInfo!!.fleet_id)
            .add("layout_type", layoutType)
            .build()

        RestClient.getApiInterface(this).getTemplates(params.map)
            .enqueue(GetTemplatesResolver(this))
    }

    /**
     * Enables and shows the template row only for a non-empty array. For null or empty input the
     * row is hidden and stays disabled.
     */
    fun initializeTemplates(templates: Array<String>?) {
        if (templates != null && templates.isNotEmpty()) {
            relTemplateParent.visibility = View.VISIBLE
            relTemplateParent.isEnabled = true
            etTemplate.isEnabled = true
            templatesArray = templates
        } else {
            relTemplateParent.visibility = View.GONE
        }
    }

    /**
     * Back goes through the same logic as the close button.
     */
    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * From the form, an empty list exits at once and a non-empty one returns to the review list.
     * From any other panel a confirmation dialog is shown first, and only its positive action
     * exits.
     */
    private fun performBackAction() {
        if (layoutEnterTaskDetails.visibility == View.VISIBLE) {
            if (createdTaskList.isEmpty()) {
                exit()
            } else {
                hideEnterDetailsUI(false)
            }
        } else {
            // The message replaces the lowercase task_en word with the lowercase custom task word,
            // matching case exactly.
            OptionsDialog.Builder(this)
                .message(
                    Restring.getString(
                        this,
                        R.string.are_you_sure_you_want_to_delete
                    ).replace(
                        Restring.getString(this, R.string.task_en).lowercase(Locale.getDefault()),
                        AppManager.getInstance().callTaskas(this).lowercase(Locale.getDefault()),
                        false
                    )
                )
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        exit()
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
                })
                .build()
                .show()
        }
    }

    /**
     * Finishes with RESULT_OK and an intent holding an empty bundle, whether or not any task was
     * created.
     */
    private fun exit() {
        val bundle = Bundle()
        val intent = Intent()
        intent.putExtras(bundle)
        setResult(RESULT_OK, intent)
        Transition.exit(this)
    }

    /**
     * Any exception while building or attaching the adapter is caught and shown as a parse-problem
     * snackbar. This includes rvTasks still being null.
     */
    private fun setAdapter() {
        try {
            createdTasksListAdapter = CreatedTasksListAdapter(this, createdTaskList)
            rvTasks!!.adapter = createdTasksListAdapter
        } catch (pe: Exception) {
            pe.printStackTrace()
            Utils.snackBar(
                this, Restring.getString(this, R.string.parse_problem),
                findViewById(R.id.rlParent), 0
            )
        }
    }

    /**
     * Loads a task into the form for editing and starts the review-to-form transition, filling the
     * fields right away while the animation runs. The stored date strings and position are copied,
     * but the numeric date parts used to preset the pickers are not.
     */
    fun editTask(task: TaskCreated) {
        editableTask = task
        startDate = task.date; endDate = task.endDate; latlng = task.latlng
        val isPickUp = task.getTaskType() === Constants.TaskType.PICK_UP
        hideReviewTaskLayout(isPickUp)
        etDescription.setText(task.description)
        metPhone.setText(task.phone)
        metUserName.setText(task.name)
        metEmail.setText(task.email)
        // The start string must be non-null; a null end is skipped. An empty string leaves the
        // previous field text as it was.
        if (task.date!!.isNotEmpty()) {
            metDate.setText(
                DateUtils.getInstance().parseDateAs(
                    task.date!!, "yyyy-MM-dd HH:mm:ss",
                    Dependencies.getDateAndTimeFormat(
                        this
                    ), mLocale!!
                )
            )
        }
        metAddress.setText(task.address)
        if (task.endDate?.isNotEmpty() == true) {
            metEndTime.setText(
                DateUtils.getInstance().parseDateAs(
                    task.endDate!!, "yyyy-MM-dd HH:mm:ss",
                    Dependencies.getDateAndTimeFormat(
                        this
                    ), mLocale!!
                )
            )
        }
        etTemplate.setText(task.templateName)
        // The delete button is shown only while a task is being edited.
        llDelete.visibility = View.VISIBLE
    }

    /**
     * Saves the current FleetInfo so that getBundleExtras restores it ahead of the intent after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(
            FleetInfo::class.java.name,
            fleetInfo
        )
        super.onSaveInstanceState(outState)
    }
}
