/*
 * onCreate reads the task from the intent and shows it as a one-leg ride, then loadRide swaps
 * rideTasks for the linked legs from the server or the local cache. showRide and drawMap redraw
 * from rideTasks and agentLatLng whenever either changes. A tap on the status or cancel button
 * goes through startStatusChange, which hands off to an upload that later calls
 * performChangeTaskStatus. sendStatus then posts the status to each open leg in turn, and
 * onStatusChanged ends the flow. isStatusChangeInProgress stays set from the tap until that chain
 * ends, so only one change runs at a time.
 */
package com.obvalin.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants.TaskStatus
import com.obvalin.appdata.Constants.TaskType
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.TextInputDialog
import com.obvalin.location.LocationUtils
import com.obvalin.mapfiles.TouchableMapFragment
import com.obvalin.metering.PathUploadReceiver
import com.obvalin.metering.utils.MapUtils
import com.obvalin.model.Extras
import com.obvalin.model.FleetInfo
import com.obvalin.model.JobEarningsReport
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Prefs
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import org.json.JSONObject
import java.util.Locale

/**
 * A taxi ride: the task opened (vertical 1) and the tasks linked to it by
 * pickup_delivery_relationship. Shows the pickup and the drop, the customer with a call button,
 * and the map with the agent's position from AppManager's location broadcasts. One button takes
 * the ride to its next status: accept, arrived, start ride, end ride; a ride not yet started can
 * be cancelled with a reason. Each change goes to every open task of the ride, pickup first. When
 * the ride ends, the invoice shows if the fleet invoices, else the ride summary.
 */
class TaxiActivity : BaseActivity(), View.OnClickListener, OnMapReadyCallback {

    /**
     * Kept as a field so the click registration in onCreate and the when branch in onClick use the
     * same id.
     */
    private val iBack = com.truckfix.driver.R.id.llBack
    /**
     * appManager.setCurrentTask receives this instance. showLegs merges fresh data into it with
     * absorb instead of replacing it, so every holder of this reference sees the update.
     */
    private lateinit var task: Task
    /**
     * Starts as the opened task alone. showLegs replaces it only with a non-empty list, ordered
     * pickup first. sendStatus, pickup(), drop() and rideStatus() all read from it.
     */
    private val rideTasks = ArrayList<Task>()
    private var isFromNotification = false
    /**
     * Set in startStatusChange and cleared only by endStatusChange, so taps made while a change is
     * on its way are ignored.
     */
    private var isStatusChangeInProgress = false
    /**
     * Filled only when the opened task's own leg reaches SUCCESSFUL. Otherwise it stays null and
     * is passed to the summary as null.
     */
    private var jobEarningsReport: JobEarningsReport? = null
    private var googleMap: GoogleMap? = null
    /**
     * Null until a non-zero last known location or a location broadcast arrives. While it is null,
     * no distance is shown and the camera centres on the target.
     */
    private var agentLatLng: LatLng? = null
    private lateinit var tvStatus: TextView
    private lateinit var tvPickup: TextView
    private lateinit var tvDrop: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvCustomer: TextView
    private lateinit var btnCall: Button
    private lateinit var btnStatus: Button
    private lateinit var btnCancel: Button

    /** Each point added to the agent's path moves the agent on the map and the distance left. */
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast that lacks either extra gets 0.0 for that coordinate.
            agentLatLng = LatLng(intent.getDoubleExtra(AppManager.EXTRA_LATITUDE, 0.0),
                    intent.getDoubleExtra(AppManager.EXTRA_LONGITUDE, 0.0))
            showDistance()
            drawMap()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_taxi)
        // The task must be in the extras under the Task class name; without it the !! throws and
        // the screen never opens.
        task = intent.extras!!.getParcelable(Task::class.java.name)!!
        isFromNotification = intent.getBooleanExtra("is_from_notification", false)
        // Until loadRide answers, the ride is this task alone, so drop() finds a leg only if this
        // task is a delivery.
        rideTasks.add(task)
        appManager.setCurrentTask(task)

        tvStatus = findViewById(R.id.tvTaxiStatus)
        tvPickup = findViewById(R.id.tvTaxiPickup)
        tvDrop = findViewById(R.id.tvTaxiDrop)
        tvDistance = findViewById(R.id.tvTaxiDistance)
        tvCustomer = findViewById(R.id.tvTaxiCustomer)
        btnCall = findViewById(R.id.btnCallCustomer)
        btnStatus = findViewById(R.id.btnTaxiStatus)
        btnCancel = findViewById(R.id.btnCancelRide)
        findViewById<TextView>(R.id.tvTitle).text = appManager.callTaskas(this) + " " + task.job_id
        btnCall.text = Restring.getString(this, R.string.taxi_call_customer)
        btnCancel.text = Restring.getString(this, TaskStatus.CANCELED.taxiResourceId)
        Utils.setOnClickListener(this, findViewById(iBack), btnCall, btnStatus, btnCancel)

        val lastLatLng = LocationUtils.getLastLatLng(this)
        // A 0,0 result counts as no fix. agentLatLng then stays null, and drawMap aims the camera
        // at the target.
        if (lastLatLng.latitude != 0.0 || lastLatLng.longitude != 0.0) agentLatLng = lastLatLng
        (supportFragmentManager.findFragmentById(R.id.taxiMap) as TouchableMapFragment).getMapAsync(this)
        // Registered here and removed in onDestroy. Broadcasts that arrive before the map is ready
        // still update the distance, because drawMap returns early without a map.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(locationReceiver, IntentFilter(AppManager.ACTION_TASK_LOCATION_UPDATE))
        // Shows the opened task at once; loadRide redraws when the linked legs arrive.
        showRide()
        loadRide()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver)
        super.onDestroy()
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        drawMap()
    }

    override fun onClick(view: View) {
        when (view.id) {
            iBack -> goBack()
            R.id.btnCallCustomer -> Utils.openCallDialer(this, task.phoneNumber)
            // true means the next status from nextStatus(); cancelling goes through the reason
            // dialog and passes false.
            R.id.btnTaxiStatus -> startStatusChange(true, null)
            R.id.btnCancelRide -> askCancelReason()
        }
    }

    override fun onBackPressed() {
        goBack()
    }

    /** The ride's tasks as the server holds them now (a leg holding unsynced work, or every leg when offline with caching on, as the device keeps it): the linked ones, or the task alone; then [then] runs, also after a failure. */
    fun loadRide(then: () -> Unit = {}) {
        val relation = task.pickupDeliveryRelationship
        val builder = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", task.job_id)
        // With no relationship there are no linked legs to fetch, so only this task is asked for.
        val call = if (relation.isNullOrEmpty()) {
            RestClient.getApiInterface(this).getTaskById(builder.build().map)
        } else {
            builder.add("pickup_delivery_relationship", relation)
            RestClient.getApiInterface(this).getRelatedTask(builder.build().map)
        }
        call.enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(response: CommonResponse) {
                // A response with no task array leaves the current legs unchanged; then runs
                // either way.
                response.toResponseModel(Array<Task>::class.java)?.let { showLegs(it.asList()) }
                then()
            }

            override fun failure(error: APIError<*>) {
                // Offline with caching on, the legs the device keeps (as the task screen reads them).
                if (!relation.isNullOrEmpty() && appManager.isCachingRequiredForTask(this@TaxiActivity, error.statusCode)) {
                    RealmOperations.getRelatedTask(this@TaxiActivity, task)?.let { showLegs(it) }
                }
                then()
            }
        })
    }

    private fun showLegs(tasks: List<Task>) {
        // Keeps the opened task plus any taxi legs, and swaps each for its pending local copy when
        // one exists. Pickups are sorted first; sortedBy is stable, so the order is otherwise
        // kept. For example, server legs [delivery D, pickup P, non-taxi X] become [P, D]. The
        // opened task's entry is merged into task itself.
        val ride = tasks.filter { it.job_id == task.job_id || it.isTaxiTask }
                .map { RealmOperations.getPendingTaskViaId(this, it.job_id) ?: it }
                .sortedBy { if (it.taskType == TaskType.PICK_UP) 0 else 1 }
                .map { if (it.job_id == task.job_id) task.apply { absorb(it) } else it }
        // An empty result keeps the previous ride rather than blanking the screen.
        if (ride.isEmpty()) return
        rideTasks.clear()
        rideTasks.addAll(ride)
        showRide()
        drawMap()
    }

    /**
     * Falls back to the first leg that is not a delivery; if every leg is a delivery, there is no
     * pickup.
     */
    private fun pickup(): Task? = rideTasks.firstOrNull { it.taskType == TaskType.PICK_UP }
            ?: rideTasks.firstOrNull { it.taskType != TaskType.DELIVERY }

    private fun drop(): Task? = rideTasks.firstOrNull { it.taskType == TaskType.DELIVERY }

    /** The ride's status: its furthest open leg's (a leg may have moved alone on its task screen), else the task's. */
    private fun rideStatus(): TaskStatus = rideTasks.filter { !it.isCompleted }.map { it.taskStatus }
            .maxByOrNull { RIDE_STEPS.indexOf(it) } ?: task.taskStatus

    /** Where the agent heads: the pickup until the ride starts, then the drop. */
    private fun target(): Task? =
            if (rideStatus() == TaskStatus.STARTED) drop() ?: pickup() else pickup() ?: drop()

    /** The status the positive button takes the ride to, or null when the ride is over. */
    private fun nextStatus(): TaskStatus? = when (rideStatus()) {
        TaskStatus.ASSIGNED -> TaskStatus.ACCEPTED
        TaskStatus.ACCEPTED -> TaskStatus.ARRIVED
        TaskStatus.ARRIVED -> TaskStatus.STARTED
        TaskStatus.STARTED -> TaskStatus.SUCCESSFUL
        else -> null
    }

    private fun showRide() {
        tvStatus.text = Restring.getString(this, rideStatus().passiveResourceId)
        tvPickup.text = Restring.getString(this, R.string.pickup_address) + ": " + (pickup()?.jobAddress ?: "")
        tvDrop.text = Restring.getString(this, R.string.delivery_address) + ": " + (drop()?.jobAddress ?: "")
        tvCustomer.text = task.customerName
        btnCall.visibility = if (task.phoneNumber.isNullOrEmpty()) View.GONE else View.VISIBLE
        val next = nextStatus()
        btnStatus.visibility = if (next == null) View.GONE else View.VISIBLE
        if (next != null) btnStatus.text = Restring.getString(this, next.taxiResourceId)
        // A next status of SUCCESSFUL means the ride has started, and a started ride can no longer
        // be cancelled.
        btnCancel.visibility = if (next == null || next == TaskStatus.SUCCESSFUL) View.GONE else View.VISIBLE
        showDistance()
    }

    private fun showDistance() {
        val from = agentLatLng
        val to = target()?.latLng
        if (from == null || to == null) {
            tvDistance.text = ""
            return
        }
        // Metres to kilometres. For example, 3218.688 m gives 3.218688 km, shown as 3.22, or as
        // 2.00 when the fleet's unit is exactly "MILE" (divided by 1.609344).
        val km = MapUtils.distanceInMeters(from, to) / 1000
        val isMile = appManager.getFleetInfo(this)?.isDistanceIn() == "MILE"
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device language.
        tvDistance.text = String.format(Locale.ENGLISH, "%.2f", if (isMile) km / 1.609344 else km) + " " +
                Restring.getString(this, if (isMile) R.string.miles_away else R.string.km_away)
    }

    private fun drawMap() {
        val map = googleMap ?: return
        // Cleared first because this runs on every location broadcast; otherwise the markers would
        // pile up.
        map.clear()
        for (leg in rideTasks) {
            // Legs with no coordinates get no marker.
            val latLng = leg.latLng ?: continue
            map.addMarker(MarkerOptions().position(latLng).title(leg.jobAddress)
                    .icon(BitmapDescriptorFactory.fromResource(leg.markerIcon)))
        }
        agentLatLng?.let { map.addMarker(MarkerOptions().position(it).title(Restring.getString(this, R.string.taxi_you_are_here))) }
        (agentLatLng ?: target()?.latLng)?.let { map.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 15f)) }
    }

    private fun askCancelReason() {
        TextInputDialog.Builder(this)
                .hint(Restring.getString(this, R.string.add_a_reason_text))
                .positiveButton(Restring.getString(this, R.string.submit))
                .negativeButton(Restring.getString(this, R.string.discard_text))
                .listener(object : TextInputDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        // The typed reason is read from the dialog's bundle under
                        // TextInputDialog.MESSAGE and goes out as a cancellation.
                        startStatusChange(false, backpack!!.getString(TextInputDialog.MESSAGE))
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
                }).build().show()
    }

    /**
     * Before a status change the agent's path goes up (or, with offline caching, the pending
     * changes); that upload then calls performChangeTaskStatus. An upload already running would
     * not call back, so then the change goes at once.
     */
    private fun startStatusChange(isPositive: Boolean, reason: String?) {
        // Both guards return without feedback from this method; a second tap during a change does
        // nothing.
        if (isStatusChangeInProgress || !checkInternet()) return
        isStatusChangeInProgress = true
        showLoading()
        // Checked in this order: pending cached changes first, then an upload already in flight,
        // then a fresh path upload.
        when {
            appManager.isCachingEnable(this) -> RealmOperations.syncPendingTask(this, isPositive, reason)
            Prefs.with(this).getBoolean("hit_in_progress", false) -> performChangeTaskStatus(isPositive, reason, false)
            else -> PathUploadReceiver.retrievePaths(this, isPositive, reason)
        }
    }

    /**
     * Sends the next status (isPositive) or the cancellation with its reason. isError: the upload
     * before it failed (the path did not reach the server, or changes are still pending), and
     * then nothing is sent.
     */
    fun performChangeTaskStatus(isPositive: Boolean, reason: String?, isError: Boolean) {
        // The status is worked out now, not at tap time. If the ride moved in the meantime, the
        // button's new target is sent. If the ride is over, nothing is sent and the loading ends.
        val status = if (isPositive) nextStatus() else TaskStatus.CANCELED
        if (isError || status == null) {
            endStatusChange()
            if (isError) Utils.snackBar(this, R.string.some_error_occurred)
            return
        }
        // Only open legs are sent. filter keeps the pickup-first order from showLegs, so the
        // pickup moves before the drop.
        sendStatus(rideTasks.filter { !it.isCompleted }, status, reason)
    }

    /**
     * One request at a time, and the next leg starts only after the previous one succeeds. If a
     * later leg fails, the earlier legs keep their new status, and showRide shows the furthest
     * open one.
     */
    private fun sendStatus(legs: List<Task>, status: TaskStatus, reason: String?) {
        // The end of the chain: every leg has been sent, or there were none open.
        if (legs.isEmpty()) {
            onStatusChanged(status)
            return
        }
        val leg = legs[0]
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", leg.job_id)
                .add("job_status", status.value)
                .add("reason", reason)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .add("version", "v2")
                .build()
        RestClient.getApiInterface(this).changeJobStatus(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, false, true) {
            override fun success(response: CommonResponse) {
                val code = Codes.StatusCode[response.status]
                // Any code other than ACTION_COMPLETE stops the chain, and the remaining legs are
                // not sent.
                if (code != Codes.StatusCode.ACTION_COMPLETE) {
                    endStatusChange()
                    Utils.snackBar(this@TaxiActivity, response.message)
                    if (code == Codes.StatusCode.TASK_DELETED) goBack()
                    return
                }
                // The new status is written onto the leg and its local copy, so rideStatus and
                // isCompleted reflect it before the next redraw.
                leg.job_status = "" + status.value
                RealmOperations.updateTaskIfExist(this@TaxiActivity, leg)
                // Only the opened task's response carries the report used by the ride summary.
                if (status == TaskStatus.SUCCESSFUL && leg.job_id == task.job_id) {
                    jobEarningsReport = response.toResponseModel(JobEarningsReport::class.java)
                }
                sendStatus(legs.drop(1), status, reason)
            }

            override fun failure(error: APIError<*>) {
                endStatusChange()
                showRide()
            }
        })
    }

    private fun endStatusChange() {
        isStatusChangeInProgress = false
        hideLoading()
    }

    private fun onStatusChanged(status: TaskStatus) {
        endStatusChange()
        // Runs for every finished change, before the screen moves on, so the home data matches the
        // new status.
        appManager.refreshHomeData(this, "home_refresh_taxi_status_$status", 0)
        when (status) {
            TaskStatus.SUCCESSFUL -> showRideEnd()
            TaskStatus.CANCELED -> goBack()
            else -> {
                showRide()
                drawMap()
            }
        }
    }

    /** The invoice when the fleet invoices and the server has one, else the ride summary. */
    private fun showRideEnd() {
        // Anything but exactly 1, including missing fleet info, goes straight to the summary.
        if (appManager.getFleetInfo(this)?.invoicingModuleStatus != 1) {
            openRideSummary()
            return
        }
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", task.job_id)
                .build()
        RestClient.getApiInterface(this).getInvoice(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, false) {
            override fun success(response: CommonResponse) {
                val extras = response.toResponseModel(Extras::class.java)
                // With no invoice HTML, or on failure, the summary opens instead, so an ended ride
                // always leads to one of the two screens.
                if (extras?.invoice_html == null) {
                    openRideSummary()
                    return
                }
                val bundle = Bundle()
                bundle.putParcelable(Extras::class.java.name, extras)
                Transition.transit(this@TaxiActivity, RideCompletedWebView::class.java, bundle)
            }

            override fun failure(error: APIError<*>) {
                openRideSummary()
            }
        })
    }

    private fun openRideSummary() {
        val bundle = Bundle()
        // May be null when the opened task's completion response had no report.
        bundle.putParcelable(JobEarningsReport::class.java.name, jobEarningsReport)
        bundle.putParcelable(FleetInfo::class.java.name, appManager.getFleetInfo(this))
        bundle.putBoolean("is_taxi_task", true)
        bundle.putString("job_id", task.job_id)
        Transition.transit(this, TaskEarningDetailsActivity::class.java, bundle)
    }

    /** Opened at login there is no screen below, so back leads home; else back to the list. */
    private fun goBack() {
        if (isFromNotification) {
            val bundle = Bundle()
            bundle.putParcelable(FleetInfo::class.java.name, Dependencies.getFleetInfo(this))
            Transition.transit(this, HomeActivity::class.java, true, bundle)
        } else {
            setResult(RESULT_OK)
            Transition.exit(this, true)
        }
    }

    /** A chat push: when it is about a task of this ride (its transaction_id), its text shows here. */
    fun checkTransactionIDExist(response: JSONObject) {
        val transactionId = response.optString("transaction_id")
        // Pushes about tasks outside this ride are ignored.
        if (rideTasks.none { it.job_id == transactionId }) return
        // Posted to the UI thread so the snackbar can be shown whatever thread calls this.
        runOnUiThread { Utils.snackBar(this, response.optString("title") + ": " + response.optString("new_message")) }
    }

    companion object {
        /** A ride's statuses in the order it goes through them. */
        private val RIDE_STEPS = listOf(TaskStatus.ASSIGNED, TaskStatus.ACCEPTED, TaskStatus.ARRIVED, TaskStatus.STARTED)
    }
}
